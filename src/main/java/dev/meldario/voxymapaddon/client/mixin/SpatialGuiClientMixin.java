package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.gui.WindowMapScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells Spatial GUI not to hook the full map screen but to hook the windowed map screen. The
 * target is named by string so Spatial GUI is not a compile-time dependency.
 */
@Pseudo
@Mixin(targets = "org.tastytrash.spatialGUI.client.SpatialGUIClient", remap = false)
public abstract class SpatialGuiClientMixin {
    @Inject(method = "shouldHookScreen", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void voxymapaddon$chooseMapScreens(
            Screen screen, CallbackInfoReturnable<Boolean> cir) {
        // Screens of other types fall through to Spatial GUI's own check.
        if (screen instanceof MapScreen) {
            cir.setReturnValue(false);
        } else if (screen instanceof WindowMapScreen) {
            cir.setReturnValue(true);
        }
    }
}
