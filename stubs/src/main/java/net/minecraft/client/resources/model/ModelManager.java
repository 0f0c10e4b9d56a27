// Stand-in for net.minecraft.client.resources.model.ModelManager: the loaded block and fluid model sets.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

public class ModelManager {
    /** Replaced with a new set object when models reload. */
    public BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    public FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModelSet;
    }
}
