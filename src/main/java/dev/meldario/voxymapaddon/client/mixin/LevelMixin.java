/*
 * Overrides time-of-day and weather queries on client-side levels while the map settings report an
 * active lighting or weather override. Two private helpers fetch the override and return null for
 * any level that is not a ClientLevel. Each HEAD injection either cancels the method with the
 * override's value or, on null, lets the method run unchanged. Levels that are not client levels
 * therefore keep their own darkness, clock and weather.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Level.class, remap = false)
public abstract class LevelMixin {
    /**
     * The cast to Object is needed because the mixin class is not a ClientLevel at compile time.
     * Null here means no weather override applies.
     */
    private VoxyMapSettings.MapWeather voxymapaddon$mapWeather() {
        return (Object)this instanceof ClientLevel ? VoxyMapSettings.activeMapWeatherOverride() : null;
    }
    /**
     * Same client-only check for the lighting override; null means the lighting queries below run
     * unchanged.
     */
    private VoxyMapSettings.TimeOfDay voxymapaddon$activeTimeOfDayOverride() {
        return (Object)this instanceof ClientLevel ? VoxyMapSettings.activeMapLightingOverride() : null;
    }
    /**
     * Darkness, sky darken and clock time are all answered from one TimeOfDay mode, so the three
     * stay consistent with each other while an override is active.
     */
    @Inject(method = "isDarkOutside", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$overrideMapDarkness(CallbackInfoReturnable<Boolean> cir) {
        var mode = voxymapaddon$activeTimeOfDayOverride();
        if (mode != null) cir.setReturnValue(mode.isDark());
    }
    @Inject(method = "getSkyDarken", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$overrideMapSkyDarken(CallbackInfoReturnable<Integer> cir) {
        var mode = voxymapaddon$activeTimeOfDayOverride();
        if (mode != null) cir.setReturnValue(mode.skyDarken());
    }
    /**
     * One handler covers both clock getters, so the overworld and default clocks report the same
     * fixed tick count.
     */
    @Inject(method = {"getOverworldClockTime", "getDefaultClockTime"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$overrideMapClockTime(CallbackInfoReturnable<Long> cir) {
        var mode = voxymapaddon$activeTimeOfDayOverride();
        if (mode != null) cir.setReturnValue(mode.clockTicks());
    }
    /**
     * The partial-tick delta is ignored: the override's rain value is returned as-is for every
     * frame fraction.
     */
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$clearRainForMap(float delta, CallbackInfoReturnable<Float> cir) {
        var weather = voxymapaddon$mapWeather();
        if (weather != null) cir.setReturnValue(weather.rain());
    }
    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$clearThunderForMap(float delta, CallbackInfoReturnable<Float> cir) {
        var weather = voxymapaddon$mapWeather();
        if (weather != null) cir.setReturnValue(weather.thunder());
    }
    /**
     * Raining is derived from the override's rain level with a 0.2 threshold; for example, rain
     * 0.0 reports not raining and rain 0.5 reports raining.
     */
    @Inject(method = "isRaining", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$clearRainingStateForMap(CallbackInfoReturnable<Boolean> cir) {
        var weather = voxymapaddon$mapWeather();
        if (weather != null) cir.setReturnValue(weather.rain() > 0.2F);
    }
    /**
     * Thundering needs a level strictly above 0.9, so a thunder value of exactly 0.9 reports false
     * while 1.0 reports true.
     */
    @Inject(method = "isThundering", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void voxymapaddon$clearThunderingStateForMap(CallbackInfoReturnable<Boolean> cir) {
        var weather = voxymapaddon$mapWeather();
        if (weather != null) cir.setReturnValue(weather.thunder() > 0.9F);
    }
}
