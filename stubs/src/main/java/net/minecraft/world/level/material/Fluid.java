// Stand-in for net.minecraft.world.level.material.Fluid: a fluid kind (water, lava or none) and its block.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public class Fluid {
    private final Supplier<Block> block;
    private final FluidState defaultState;

    /** The block is looked up late, since fluid blocks are built from their fluid. */
    public Fluid(Supplier<Block> block, boolean empty) {
        this.block = block;
        this.defaultState = new FluidState(this, empty);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /** Whether the other fluid is this same kind. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    Block block() {
        return block.get();
    }
}
