package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.FocusCompositor;

import me.cortex.voxy.client.core.NormalRenderPipeline;
import me.cortex.voxy.client.core.gl.GlTexture;
import me.cortex.voxy.client.core.rendering.Viewport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Voxy → VoxyMap focus occluders.
 *
 * <p>At the start of {@code NormalRenderPipeline.finish()}, hands Voxy's colour/SSAO texture to
 * {@link FocusCompositor} so the map's focus pass can be composited into it.</p>
 */
@Mixin(value = NormalRenderPipeline.class, remap = false)
public abstract class VoxyNormalPipelineFocusMixin {
    @Shadow private GlTexture colourSSAOTex;

    /**
     * Injects at the head, so the compositor receives the texture before any of finish's own work.
     * require = 0 makes the hook optional: if finish can't be matched, nothing is injected and
     * loading still succeeds.
     */
    @Inject(
            method = "finish", require = 0,
            at = @At("HEAD")
    )
    private void voxymapaddon$focusOccluders(final Viewport<?> viewport, final int srcFB, final int screenFB,
                                            final int width, final int height, final CallbackInfo ci) {
        // Nothing is composited while the field is null; the compositor gets only the raw GL
        // texture id.
        if (this.colourSSAOTex != null) FocusCompositor.compositeVoxy(this.colourSSAOTex.id);
    }
}
