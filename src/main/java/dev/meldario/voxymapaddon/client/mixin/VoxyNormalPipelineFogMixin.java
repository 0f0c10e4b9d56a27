package dev.meldario.voxymapaddon.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import me.cortex.voxy.client.core.NormalRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While the map is up and fog suppression is active, zero the fog terms in Voxy's final blit.
 *
 * <p>The fog colour (uniform 5) and fog parameters (uniform 6) set in
 * {@code NormalRenderPipeline.finish()} are rewritten: the colour's alpha and the parameters'
 * first component become zero. Outside the map nothing is changed.</p>
 */
@Mixin(value = NormalRenderPipeline.class, remap = false)
public abstract class VoxyNormalPipelineFogMixin {
    /**
     * This wraps every glUniform4f call in finish, not only the fog ones. The location checks
     * below are what limit the change, and require = 0 keeps the hook optional.
     */
    @WrapOperation(
            method = "finish", require = 0,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL30C;glUniform4f(IFFFF)V")
    )
    private void voxymapaddon$noFogOnMap(final int location, float x, final float y, final float z, float w,
                                         final Operation<Void> original) {
        // Both conditions must hold. Otherwise every argument passes through untouched.
        if (VoxyMapCameraController.isActive() && VoxyMapSettings.fogSuppressionActive()) {
            if (location == 5) w = 0f;       // fog colour alpha
            else if (location == 6) x = 0f;  // fog parameters .x
        }
        // The original call always runs, so uniforms other than 5 and 6 are set exactly as Voxy
        // intended. Only x or w may differ.
        original.call(location, x, y, z, w);
    }
}
