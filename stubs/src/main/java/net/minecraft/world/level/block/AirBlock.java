// Stand-in for net.minecraft.world.level.block.AirBlock: the air block: nothing there.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock(Properties properties) {
        super(properties);
    }
}
