// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget: a colour and depth texture pair of a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label) {
        this.label = label;
    }

    /** Replaces both textures with new ones of the given size. */
    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label + " / Color");
        colorTextureView = new GpuTextureView(colorTexture);
        depthTexture = new GpuTexture(label + " / Depth");
        depthTextureView = new GpuTextureView(depthTexture);
    }

    /** Drops both textures; a resize makes new ones. */
    public void destroyBuffers() {
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
