/*
 * Moves the sound listener to the camera entity's eyes while the map camera is active, by
 * replacing the listener transform that updateSource stores.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.mojang.blaze3d.audio.ListenerTransform;

import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** While the map camera is active, sounds are heard from the camera entity instead. */
@Mixin(value = SoundEngine.class, remap = false)
public abstract class SoundEngineMixin {
    /**
     * STORE with ordinal = 0 selects the first ListenerTransform local at the moment it is
     * assigned, so the rest of updateSource uses the replacement.
     */
    @ModifyVariable(method = "updateSource", at = @At("STORE"), ordinal = 0,
            remap = false, require = 0)
    private ListenerTransform voxymapaddon$listenFromThePlayerOnTheMap(ListenerTransform transform) {
        if (!VoxyMapCameraController.isActive()) {
            return transform;
        }
        // With no camera entity, the original transform is kept.
        Entity entity = Minecraft.getInstance().getCameraEntity();
        // Partial tick 1.0F takes the view and up vectors at their current-tick values, without
        // interpolating.
        return entity == null ? transform : new ListenerTransform(
                entity.getEyePosition(), entity.getViewVector(1.0F), entity.getUpVector(1.0F));
    }
}
