// Stand-in for com.mojang.renderpearl.api.GpuFormat: the pixel formats a texture can have.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM,
    D32_FLOAT
}
