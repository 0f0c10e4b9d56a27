// Stand-in for com.mojang.renderpearl.api.textures.GpuTextureView: a view of one texture, as drawing calls take it.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
