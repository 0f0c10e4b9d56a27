// Stand-in for com.mojang.renderpearl.api.device.DeviceInfo: what a device reports about itself.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName) {
}
