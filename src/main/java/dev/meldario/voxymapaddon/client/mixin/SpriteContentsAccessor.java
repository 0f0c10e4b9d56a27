/*
 * Exposes SpriteContents' private originalImage field through a generated getter, so map colouring
 * can read sprite pixels.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to sprite pixels for map colouring. */
@Mixin(value = SpriteContents.class, remap = false)
public interface SpriteContentsAccessor {
    /**
     * Hands back the field's own image reference, so its pixels are only usable until the sprite
     * is closed.
     */
    @Accessor(value = "originalImage", remap = false)
    NativeImage getVoxymapOriginalImage();
}
