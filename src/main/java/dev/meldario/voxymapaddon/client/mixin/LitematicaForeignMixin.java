/*
 * Stops Litematica's schematic world rendering while the map shows a foreign 3D view, counting
 * each skipped call in a shared atomic counter. @Pseudo lets the mixin target Litematica by name,
 * and require = 0 makes every listed method optional.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.MapViewState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "fi.dy.masa.litematica.render.LitematicaRenderer", remap = false)
public abstract class LitematicaForeignMixin {
    @Inject(method = {
            "renderBoxes",
            "renderSchematicOverlays",
            "piecewiseDrawBlockLayerGroup",
            "piecewiseRenderEntities",
            "renderSchematicVerifierMismatches",
            "renderSchematicRebuildTargetingOverlay"
    }, at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$hideInForeignView(CallbackInfo ci) {
        // Outside the foreign 3D view Litematica draws normally. Inside it, each call bumps
        // litematicaHidden before the method is skipped.
        if (!MapViewState.foreign3D) return;
        MapViewState.litematicaHidden.incrementAndGet();
        ci.cancel();
    }
}
