// Stand-in for net.minecraft.client.renderer.block.FluidStateModelSet: the fluid models, by fluid (water and lava, as loaded at start).
package net.minecraft.client.renderer.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class FluidStateModelSet {
    public final Map<Fluid, FluidModel> models = new IdentityHashMap<>();

    /** The game's two fluids: water is translucent and takes its biome's water colour, lava is solid and untinted. */
    public FluidStateModelSet() {
        models.put(Fluids.WATER, new FluidModel(ChunkSectionLayer.TRANSLUCENT,
                (state, level, pos) -> BiomeColors.getAverageWaterColor(level, pos)));
        models.put(Fluids.LAVA, new FluidModel(ChunkSectionLayer.SOLID, null));
    }

    /** The model of the state's fluid, or null when none is registered. */
    public FluidModel get(FluidState state) {
        return models.get(state.getType());
    }
}
