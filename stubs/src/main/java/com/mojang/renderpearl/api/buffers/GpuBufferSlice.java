// Stand-in for com.mojang.renderpearl.api.buffers.GpuBufferSlice: a byte range of a GPU buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
