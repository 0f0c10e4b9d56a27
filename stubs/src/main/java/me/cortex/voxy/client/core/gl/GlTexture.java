// Stand-in for me.cortex.voxy.client.core.gl.GlTexture: a GL texture handle.
package me.cortex.voxy.client.core.gl;

public class GlTexture {
    public final int id;

    public GlTexture(int id) {
        this.id = id;
    }
}
