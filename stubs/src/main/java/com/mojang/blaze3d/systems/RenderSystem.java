// Stand-in for com.mojang.blaze3d.systems.RenderSystem: the render thread, the (non-OpenGL) device and the sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static volatile Thread renderThread;
    private static volatile GpuDevice device;

    private RenderSystem() {
    }

    /** Called once by the client's start: the calling thread becomes the render thread and the device is made. */
    public static void initRenderer() {
        renderThread = Thread.currentThread();
        if (device == null) device = new GpuDevice();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** The device, or null before initRenderer. */
    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static GpuDevice getDevice() {
        GpuDevice current = device;
        if (current == null) throw new IllegalStateException("No GPU device: RenderSystem.initRenderer has not run");
        return current;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
