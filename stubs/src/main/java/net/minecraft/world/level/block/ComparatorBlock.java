// Stand-in for net.minecraft.world.level.block.ComparatorBlock: the redstone comparator.
package net.minecraft.world.level.block;

public class ComparatorBlock extends Block {
    public ComparatorBlock(Properties properties) {
        super(properties);
    }
}
