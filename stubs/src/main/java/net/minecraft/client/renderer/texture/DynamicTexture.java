// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: a texture made from a NativeImage the code paints.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean calloc) {
        this(label, new NativeImage(width, height, calloc));
    }

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.textureView = new GpuTextureView(new GpuTexture(label.get()));
    }

    /** The pixels stay in the image: there is no GPU copy to update. */
    public void upload() {
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
