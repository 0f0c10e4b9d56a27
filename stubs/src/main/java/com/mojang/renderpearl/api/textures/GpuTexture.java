// Stand-in for com.mojang.renderpearl.api.textures.GpuTexture: a named texture with no GPU memory behind it.
package com.mojang.renderpearl.api.textures;

public class GpuTexture {
    private final String label;

    public GpuTexture(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
