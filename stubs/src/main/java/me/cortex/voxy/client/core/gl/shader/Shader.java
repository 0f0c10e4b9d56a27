// Stand-in for me.cortex.voxy.client.core.gl.shader.Shader: a GL shader program handle.
package me.cortex.voxy.client.core.gl.shader;

public class Shader {
    private final int id;

    public Shader(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
