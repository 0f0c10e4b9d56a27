package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.MapRenderSettingsGuard;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets MapRenderSettingsGuard save the player's own cloud setting and keep clouds off on the map
 * once saving is done.
 */
@Mixin(value = Options.class, remap = false)
public abstract class OptionsMixin {
    /**
     * Runs before Options writes its values, so the guard can put the player's cloud setting back
     * first.
     */
    @Inject(method = "save", at = @At("HEAD"), remap = false, require = 0)
    private void voxymapaddon$saveTheRealCloudSetting(CallbackInfo ci) {
        MapRenderSettingsGuard.beforeOptionsSave((Options) (Object) this);
    }

    /**
     * Runs only on a normal return. If save throws, this is skipped.
     */
    @Inject(method = "save", at = @At("RETURN"), remap = false, require = 0)
    private void voxymapaddon$keepCloudsOffOnTheMap(CallbackInfo ci) {
        MapRenderSettingsGuard.afterOptionsSave((Options) (Object) this);
    }
}
