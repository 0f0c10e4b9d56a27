/*
 * Forces the voxymap settings class, when present, to report no lighting override, no weather
 * override and no fog suppression. Callers of these three methods therefore never see an active
 * map override from it. The return types are Object because the override types belong to that
 * external class and are not referenced here.
 */
package dev.meldario.voxymapaddon.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.voxymap.client.map.VoxyMapSettings", remap = false)
public abstract class LtsSettingsMixin {
    /**
     * Returning null at HEAD skips the original body, so callers always receive null from this
     * method.
     */
    @Inject(method = "activeMapLightingOverride()Lcom/voxymap/client/map/VoxyMapSettings$TimeOfDay;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute0(CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(null);
    }

    @Inject(method = "activeMapWeatherOverride()Lcom/voxymap/client/map/VoxyMapSettings$MapWeather;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute1(CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(null);
    }

    /**
     * fogSuppressionActive on this class always reports false.
     */
    @Inject(method = "fogSuppressionActive()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute2(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }
}
