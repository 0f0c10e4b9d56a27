// Stand-in for com.mojang.renderpearl.backend.opengl.GlTextureView: an OpenGL texture view and its GL name (never made here: the device is not OpenGL).
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GlTextureView extends GpuTextureView {
    private final int glId;

    public GlTextureView(GpuTexture texture, int glId) {
        super(texture);
        this.glId = glId;
    }

    public int glId() {
        return glId;
    }
}
