/*
 * Points the voxymap Mod Menu entry at this addon's configuration screen by answering its factory
 * request with the addon's own factory.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;

import dev.meldario.voxymapaddon.client.compat.VoxyMapModMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.voxymap.client.compat.VoxyMapModMenu", remap = false)
public abstract class LtsVoxyMapModMenuMixin {
    @Inject(method = "getModConfigScreenFactory()Lcom/terraformersmc/modmenu/api/ConfigScreenFactory;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void lts$mute0(CallbackInfoReturnable<ConfigScreenFactory<?>> cir) {
        // A new VoxyMapModMenu is created on each call, and its factory is returned before the
        // original body runs.
        cir.setReturnValue(new VoxyMapModMenu().getModConfigScreenFactory());
    }
}
