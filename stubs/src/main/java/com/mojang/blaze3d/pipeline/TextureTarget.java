// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget: an offscreen render target made at a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(label);
        resize(width, height);
    }
}
