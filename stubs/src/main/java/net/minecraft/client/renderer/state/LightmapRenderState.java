// Stand-in for net.minecraft.client.renderer.state.LightmapRenderState: the values the lightmap is computed from.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float skyFactor;
    public Vector3f skyLightColor = new Vector3f(1.0f, 1.0f, 1.0f);
    public Vector3f ambientColor = new Vector3f();
}
