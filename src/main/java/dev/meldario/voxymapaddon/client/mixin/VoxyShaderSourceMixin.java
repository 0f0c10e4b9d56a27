package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyShaderPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every shader source Voxy loads through {@link VoxyShaderPatcher}, which patches the LOD
 * quad shaders and leaves the others as they are.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.gl.shader.ShaderLoader", remap = false)
public abstract class VoxyShaderSourceMixin {
    @Inject(method = "parse", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void voxymapaddon$patchSource(String resource, CallbackInfoReturnable<String> cir) {
        cir.setReturnValue(VoxyShaderPatcher.patchSafely(resource, cir.getReturnValue()));
    }
}
