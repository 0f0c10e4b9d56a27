// Stand-in for me.cortex.voxy.client.core.RenderProperties: the depth conventions of the renderer
// (clear depth, 0..1 or -1..1 clip depth).
package me.cortex.voxy.client.core;

public record RenderProperties(float clearDepth, boolean isZero2One) {
    /** The properties in use; OpenGL's defaults unless set. */
    public static volatile RenderProperties current = new RenderProperties(1.0f, false);

    public static RenderProperties getRenderProperties() {
        return current;
    }
}
