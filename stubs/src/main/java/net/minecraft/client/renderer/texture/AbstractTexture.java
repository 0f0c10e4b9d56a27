// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: a texture the texture manager can hold.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        return textureView;
    }

    /** Drops the texture: the manager and the code no longer draw with it. */
    @Override
    public void close() {
        textureView = null;
    }
}
