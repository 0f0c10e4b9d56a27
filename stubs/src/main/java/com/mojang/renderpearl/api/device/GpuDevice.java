// Stand-in for com.mojang.renderpearl.api.device.GpuDevice: the graphics device, whose backend is not OpenGL.
package com.mojang.renderpearl.api.device;

import com.mojang.blaze3d.systems.CommandEncoder;

public class GpuDevice {
    /** No real GPU backs this device, so its backend is neither OpenGL nor Vulkan. */
    private final DeviceInfo info = new DeviceInfo("Stand-in (no GPU)");

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
