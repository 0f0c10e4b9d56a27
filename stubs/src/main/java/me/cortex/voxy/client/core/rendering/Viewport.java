// Stand-in for me.cortex.voxy.client.core.rendering.Viewport: one view to render (matrices,
// camera position, size, depth conventions).
package me.cortex.voxy.client.core.rendering;

import me.cortex.voxy.client.core.RenderProperties;

import org.joml.Matrix4f;

public abstract class Viewport<A extends Viewport<A>> {
    public final Matrix4f projection = new Matrix4f();
    public final Matrix4f modelView = new Matrix4f();
    public double cameraX;
    public double cameraY;
    public double cameraZ;
    public int width;
    public int height;
    public RenderProperties properties = RenderProperties.getRenderProperties();
}
