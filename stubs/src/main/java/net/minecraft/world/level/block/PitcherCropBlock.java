// Stand-in for net.minecraft.world.level.block.PitcherCropBlock: the pitcher plant crop.
package net.minecraft.world.level.block;

public class PitcherCropBlock extends Block {
    public PitcherCropBlock(Properties properties) {
        super(properties);
    }
}
