// Stand-in for net.minecraft.client.renderer.LightmapRenderStateExtractor: marks the lightmap for recomputation each tick.
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
    private boolean needsUpdate = true;

    /** Light can change every tick, so the next extraction recomputes the lightmap. */
    public void tick() {
        needsUpdate = true;
    }
}
