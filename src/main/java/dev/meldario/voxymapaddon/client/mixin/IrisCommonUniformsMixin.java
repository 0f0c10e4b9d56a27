/*
 * Adds a per-frame float uniform named voxymapMapView to Iris's general common uniforms. Shader
 * packs can then read whether the map camera is showing a fog-suppressed view. The value comes
 * from a supplier read each frame, so it follows the current camera and settings with no state
 * kept here.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CommonUniforms.class, remap = false)
public abstract class IrisCommonUniformsMixin {
    /**
     * Injected at RETURN so the uniform is added after Iris has registered its own general
     * uniforms.
     */
    @Inject(method = "generalCommonUniforms", at = @At("RETURN"), remap = false, require = 0)
    private static void voxymapaddon$addMapViewUniform(UniformHolder uniforms, FrameUpdateNotifier notifier, PackDirectives directives, CallbackInfo ci) {
        // Gives 1.0 only when the map camera is active and fog suppression is on. With either one
        // off, it gives 0.0.
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "voxymapMapView", () -> VoxyMapCameraController.isActive() && VoxyMapSettings.fogSuppressionActive() ? 1.0F : 0.0F);
    }
}
