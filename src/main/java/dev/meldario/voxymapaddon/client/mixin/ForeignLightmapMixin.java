/*
 * Hooks both ends of lightmap extraction: first it raises the extractor's needsUpdate flag when
 * DimensionBackdrop reports a lighting change, then it lets DimensionBackdrop adjust the finished
 * state.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.DimensionBackdrop;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces a lightmap recompute when the backdrop's lighting changes and applies
 * the foreign dimension's light to the extracted state.
 */
@Mixin(LightmapRenderStateExtractor.class)
public abstract class ForeignLightmapMixin {
    @Shadow private boolean needsUpdate;

    /**
     * At HEAD, the flag is set before the extractor's own body runs in this call.
     */
    @Inject(method = "extract", at = @At("HEAD"), require = 0)
    private void voxymapaddon$recomputeOnSwitch(LightmapRenderState state,
                    float deltaTicks, CallbackInfo ci) {
        if (DimensionBackdrop.lightChanged()) {
            needsUpdate = true;
        }
    }

    /**
     * At RETURN the extractor has already filled the state, so applyLight's changes come last.
     */
    @Inject(method = "extract", at = @At("RETURN"), require = 0)
    private void voxymapaddon$foreignLight(LightmapRenderState state,
                    float deltaTicks, CallbackInfo ci) {
        DimensionBackdrop.applyLight(state);
    }
}
