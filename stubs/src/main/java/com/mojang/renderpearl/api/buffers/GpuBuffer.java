// Stand-in for com.mojang.renderpearl.api.buffers.GpuBuffer: a GPU buffer of a given size, holding no data here.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    /** A view of length bytes from offset; the range must lie inside the buffer. */
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside buffer of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }
}
