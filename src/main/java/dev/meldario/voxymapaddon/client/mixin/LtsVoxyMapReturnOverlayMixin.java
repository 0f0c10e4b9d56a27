/*
 * Disables the voxymap return overlay when it is present. Its rendering is cancelled and its click
 * handler answers false.
 */
package dev.meldario.voxymapaddon.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.voxymap.client.integration.VoxyMapReturnOverlay", remap = false)
public abstract class LtsVoxyMapReturnOverlayMixin {
    /**
     * The overlay draws nothing for any screen size or tint value.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphicsExtractor;III)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute0(GuiGraphicsExtractor g, int sw, int sh, int tint, CallbackInfo ci) {
        ci.cancel();
    }

    /**
     * click returns a boolean, so the handler must set a return value rather than only cancel. It
     * always answers false, reporting the click as not handled.
     */
    @Inject(method = "click(IDD)Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute1(int button, double mx, double my, CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }
}
