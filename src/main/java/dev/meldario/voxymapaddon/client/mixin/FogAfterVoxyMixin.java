/*
 * Hands the fog data built by setupFog to VoxyRenderGate's restore step once the call returns.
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
 * Priority 2000, above FogBeforeVoxyMixin's 500 and the Mixin default of 1000, orders this return
 * callback among the others on setupFog.
 */
@Mixin(value = FogRenderer.class, priority = 2000, remap = false)
public abstract class FogAfterVoxyMixin {
    @Inject(method = "setupFog", at = @At("RETURN"), remap = false, require = 0)
    private void voxymapaddon$restoreGameFog(CallbackInfoReturnable<FogData> cir) {
        VoxyRenderGate.restoreFog(cir.getReturnValue());
    }
}
