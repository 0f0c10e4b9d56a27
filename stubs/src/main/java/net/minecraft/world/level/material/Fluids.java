// Stand-in for net.minecraft.world.level.material.Fluids: the fluid kinds.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

/**
 * Lacks Minecraft's flowing water and flowing lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(() -> Blocks.AIR, true);
    public static final Fluid WATER = new Fluid(() -> Blocks.WATER, false);
    public static final Fluid LAVA = new Fluid(() -> Blocks.LAVA, false);

    private Fluids() {
    }
}
