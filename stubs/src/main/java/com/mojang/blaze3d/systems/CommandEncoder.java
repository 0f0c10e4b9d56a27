// Stand-in for com.mojang.blaze3d.systems.CommandEncoder: records GPU commands; here they do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.GpuTexture;

import org.joml.Vector4fc;

public class CommandEncoder {
    /** Clearing has nothing to clear: the textures hold no pixels. */
    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
    }
}
