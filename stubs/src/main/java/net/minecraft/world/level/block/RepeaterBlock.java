// Stand-in for net.minecraft.world.level.block.RepeaterBlock: the redstone repeater.
package net.minecraft.world.level.block;

public class RepeaterBlock extends Block {
    public RepeaterBlock(Properties properties) {
        super(properties);
    }
}
