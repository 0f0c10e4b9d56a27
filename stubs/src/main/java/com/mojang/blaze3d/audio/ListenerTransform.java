// Stand-in for com.mojang.blaze3d.audio.ListenerTransform: where the sound listener is and which way it faces.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
}
