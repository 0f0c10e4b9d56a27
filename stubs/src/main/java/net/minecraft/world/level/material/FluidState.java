// Stand-in for net.minecraft.world.level.material.FluidState: the fluid in a block (a still source here).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean empty;

    FluidState(Fluid type, boolean empty) {
        this.type = type;
        this.empty = empty;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** The block this fluid forms on its own (water, lava, or air for no fluid). */
    public BlockState createLegacyBlock() {
        return type.block().defaultBlockState();
    }
}
