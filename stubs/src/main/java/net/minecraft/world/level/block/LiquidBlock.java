// Stand-in for net.minecraft.world.level.block.LiquidBlock: the block form of a fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.fluid(fluid));
    }
}
