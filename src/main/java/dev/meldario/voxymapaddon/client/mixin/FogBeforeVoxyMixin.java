/*
 * Passes the fog data from setupFog to VoxyRenderGate.rememberFog as it returns; this is the
 * capture half of the pair whose restore half is FogAfterVoxyMixin.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyRenderGate;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 500 sits below the Mixin default of 1000 and the restore hook's 2000.
 */
@Mixin(value = FogRenderer.class, priority = 500, remap = false)
public abstract class FogBeforeVoxyMixin {
    @Inject(method = "setupFog", at = @At("RETURN"), remap = false, require = 0)
    private void voxymapaddon$rememberGameFog(CallbackInfoReturnable<FogData> cir) {
        VoxyRenderGate.rememberFog(cir.getReturnValue());
    }
}
