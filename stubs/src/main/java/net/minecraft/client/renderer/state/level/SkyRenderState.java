// Stand-in for net.minecraft.client.renderer.state.level.SkyRenderState: the sky values of a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;

public class SkyRenderState {
    public DimensionType.Skybox skybox;
    public boolean shouldRenderDarkDisc;
    public float starBrightness;
    public Vector3f skyColor = new Vector3f();
    public float endFlashIntensity;
}
