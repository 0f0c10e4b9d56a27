/*
 * Applies the same foreign-3D suppression to Litematica's overlay renderer and render handler.
 * Skipped calls go into the litematicaHidden counter shared with the schematic renderer hook.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.MapViewState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "fi.dy.masa.litematica.render.OverlayRenderer",
        "fi.dy.masa.litematica.event.RenderHandler"
}, remap = false)
public abstract class LitematicaOverlayForeignMixin {
    // A name missing from one of the two target classes is skipped because require is 0, so one
    // list can cover both classes.
    @Inject(method = {
            "renderBoxes",
            "renderSchematicVerifierMismatches",
            "renderSchematicRebuildTargetingOverlay",
            "onRenderWorldLast"
    }, at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$hideInForeignView(CallbackInfo ci) {
        // The flag check and counter bump match the renderer hook, so litematicaHidden totals
        // hidden calls across both mixins.
        if (!MapViewState.foreign3D) return;
        MapViewState.litematicaHidden.incrementAndGet();
        ci.cancel();
    }
}
