// Stand-in for net.minecraft.client.renderer.state.level.ParticlesRenderState: the particles extracted for a frame (none here).
package net.minecraft.client.renderer.state.level;

public class ParticlesRenderState {
    /** The stand-in spawns no particles, so there is nothing to clear. */
    public void reset() {
    }
}
