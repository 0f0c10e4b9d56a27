/*
 * Stops the voxymap route HUD from drawing by cancelling its per-frame extract call whenever that
 * class is present.
 */
package dev.meldario.voxymapaddon.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.voxymap.client.nav.RouteHud", remap = false)
public abstract class LtsRouteHudMixin {
    /**
     * The descriptor pins the exact two-argument overload. If it does not match, require = 0
     * leaves the HUD untouched instead of failing the load.
     */
    @Inject(method = "extract(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/Minecraft;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute0(GuiGraphicsExtractor g, Minecraft mc, CallbackInfo ci) {
        ci.cancel();
    }
}
