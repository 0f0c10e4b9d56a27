/*
 * Wipes, at the end of each HUD render-state extraction, everything the HUD has just collected,
 * but only when the map screenshot logic says so. The wipe happens after extraction and before
 * drawing, so the frame is drawn without the interface. The screenshot logic is told on every
 * frame whether the map is open.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.MapScreenshot;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears the extracted GUI render state when the map screenshot logic asks for it.
 */
@Mixin(value = Gui.class, remap = false)
public abstract class GuiMixin {
    /**
     * Shadows the GUI's own render-state holder, so a reset here drops every element gathered
     * during this frame's extraction.
     */
    @Shadow(remap = false)
    private GuiRenderState guiRenderState;

    /**
     * require = 0 lets the game load when this signature is absent; the interface then simply
     * stays in the frame.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/client/DeltaTracker;ZZ)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    private void voxymapaddon$dropInterfaceForMapScreenshot(DeltaTracker deltaTracker, boolean renderGui, boolean renderScreen, CallbackInfo ci) {
        // afterGuiExtracted receives the map-open flag and decides per frame; the state is reset
        // only when it returns true.
        if (MapScreenshot.afterGuiExtracted(MapScreenshot.isMapOpen(Minecraft.getInstance()))) guiRenderState.reset();
    }
}
