// Stand-in for net.minecraft.world.level.block.IceBlock: ice.
package net.minecraft.world.level.block;

/**
 * No melting here, unlike Minecraft's ice.
 */
public class IceBlock extends Block {
    public IceBlock(Properties properties) {
        super(properties);
    }
}
