/*
 * Turns both save hooks of the voxymap render-settings guard into no-ops by cancelling them at
 * entry, when that class is present.
 */
package dev.meldario.voxymapaddon.client.mixin;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.voxymap.client.map.MapRenderSettingsGuard", remap = false)
public abstract class LtsMapRenderSettingsGuardMixin {
    /**
     * The before-save and after-save hooks are cancelled together, so neither half of the pair
     * runs around an options save.
     */
    @Inject(method = {
            "beforeOptionsSave(Lnet/minecraft/client/Options;)V",
            "afterOptionsSave(Lnet/minecraft/client/Options;)V"
    }, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute0(Options options, CallbackInfo ci) {
        ci.cancel();
    }
}
