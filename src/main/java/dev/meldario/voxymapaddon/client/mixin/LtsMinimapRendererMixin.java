/*
 * Silences the voxymap minimap renderer when it is present. Its HUD extraction and its
 * block-change bookkeeping are both cancelled at entry.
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
@Mixin(targets = "com.voxymap.client.map.MinimapRenderer", remap = false)
public abstract class LtsMinimapRendererMixin {
    /**
     * Cancelling extract at HEAD means the minimap adds nothing to the GUI on any frame.
     */
    @Inject(method = "extract(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/Minecraft;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute0(GuiGraphicsExtractor g, Minecraft mc, CallbackInfo ci) {
        ci.cancel();
    }

    /**
     * blockChanged and markDirty share one handler because both take the same int pair; cancelling
     * them stops the minimap from tracking these updates.
     */
    @Inject(method = {"blockChanged(II)V", "markDirty(II)V"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lts$mute1(int x, int z, CallbackInfo ci) {
        ci.cancel();
    }
}
