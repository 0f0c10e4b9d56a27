// Stand-in for com.mojang.renderpearl.api.textures.GpuSampler: a clamp-to-edge sampler with its filter.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter) {
}
