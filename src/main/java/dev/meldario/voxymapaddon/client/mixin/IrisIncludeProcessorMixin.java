/*
 * Intercepts each include file Iris resolves for a shader pack and, for sources the fog patcher
 * claims, may replace the returned lines with a patched copy. The lines are joined with newlines
 * and patched as one string. They are split back into an immutable list only when the text
 * actually changed.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.google.common.collect.ImmutableList;

import dev.meldario.voxymapaddon.client.map.ShaderPackFogPatcher;

import java.util.Arrays;

import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.include.IncludeProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IncludeProcessor.class, remap = false)
public abstract class IrisIncludeProcessorMixin {
    @Inject(method = "getIncludedFile", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$removeMapFog(AbsolutePackPath path, CallbackInfoReturnable<ImmutableList<String>> cir) {
        var lines = cir.getReturnValue();
        String source = path.getPathString();
        // Null results and paths the patcher does not handle pass through untouched.
        if (lines == null || !ShaderPackFogPatcher.handles(source)) return;
        String joined = String.join("\n", lines);
        String patched = ShaderPackFogPatcher.patchSafely(source, joined);
        // A split limit of -1 keeps trailing empty strings, so text ending in a newline keeps its
        // final empty line. An unchanged result leaves the original list in place.
        if (!patched.equals(joined)) cir.setReturnValue(ImmutableList.copyOf(Arrays.asList(patched.split("\n", -1))));
    }
}
