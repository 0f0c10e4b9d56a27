// Stand-in for net.minecraft.client.renderer.block.FluidStateModelSet: the fluid models, by fluid.
package net.minecraft.client.renderer.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    public final Map<Fluid, FluidModel> models = new IdentityHashMap<>();

    /** The model of the state's fluid, or null when none is registered. */
    public FluidModel get(FluidState state) {
        return models.get(state.getType());
    }
}
