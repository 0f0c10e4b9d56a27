/*
 * Stops the particle engine from extracting particles into the render state while the VoxyMap
 * camera is active, so the map view draws no particles.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the map camera is active, particle extraction is skipped and the render state is left
 * empty.
 */
@Mixin(value = ParticleEngine.class, remap = false)
public abstract class ParticleEngineMixin {
    @Inject(method = "extract", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$skipParticlesOnMap(
            ParticlesRenderState state, Frustum frustum, Camera camera,
            float partialTick, CallbackInfo ci) {
        if (VoxyMapCameraController.isActive()) {
            // Cleared before cancelling, so particles extracted on an earlier frame are not drawn
            // again from a stale state.
            state.reset();
            // Skips the rest of extract, including its frustum and camera work.
            ci.cancel();
        }
    }
}
