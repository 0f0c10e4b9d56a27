/*
 * Keeps fog out of the map view in one of two ways, chosen by the smooth-horizon setting: with it
 * off, getBuffer is short-circuited to an empty fog buffer; with it on, setupFog's distances are
 * pushed far out. Both paths need the map camera active and fog suppression on. Separately,
 * setupFog's colour is replaced whenever a foreign dimension colour is reported.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.meldario.voxymapaddon.client.map.DimensionBackdrop;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FogRenderer.class, remap = false)
public abstract class FogRendererMixin {

    /**
     * The renderer's private empty fog buffer, sliced to one fog UBO's size below.
     */
    @Shadow(remap = false)
    private GpuBuffer emptyBuffer;

    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void voxymapaddon$disableFogInMap(FogRenderer.FogMode fogMode,
                                              CallbackInfoReturnable<GpuBufferSlice> cir) {
        if (VoxyMapCameraController.isActive()
                && VoxyMapSettings.fogSuppressionActive()
                && !VoxyMapSettings.smoothHorizon()) {
            // Hand out the renderer's empty fog buffer so no fog is applied.
            cir.setReturnValue(emptyBuffer.slice(0L, FogRenderer.FOG_UBO_SIZE));
        }
    }

    @Inject(method = "setupFog", at = @At("RETURN"), remap = false, require = 0)
    private void voxymapaddon$softHorizon(
            CallbackInfoReturnable<FogData> cir) {
        // Tint the fog with the foreign dimension's colour while one is shown.
        int foreign = DimensionBackdrop.fogColor();
        // A negative value means no foreign colour; otherwise it is packed 0xRRGGBB, so 0x3366CC
        // gives 0.2, 0.4, 0.8 with alpha forced to 1. This runs before the map-camera check, so it
        // applies outside the map too.
        if (foreign >= 0 && cir.getReturnValue() != null
                && cir.getReturnValue().color != null) {
            cir.getReturnValue().color.set(
                    ((foreign >> 16) & 0xff) / 255.0f,
                    ((foreign >> 8) & 0xff) / 255.0f,
                    (foreign & 0xff) / 255.0f, 1.0f);
        }

        if (!VoxyMapCameraController.isActive()
                || !VoxyMapSettings.fogSuppressionActive()
                || !VoxyMapSettings.smoothHorizon()) {
            return;
        }

        FogData data = cir.getReturnValue();
        if (data == null) {
            return;
        }

        // Push every fog distance far past anything renderable.
        data.renderDistanceStart = 1.0e7f;
        data.environmentalStart = 1.0e7f;
        // Ends sit at twice the starts so each fog band keeps a positive width; cloudEnd is only
        // ever raised, never lowered.
        data.renderDistanceEnd = 2.0e7f;
        data.environmentalEnd = 2.0e7f;
        data.cloudEnd = Math.max(data.cloudEnd, 2.0e7f);
    }
}
