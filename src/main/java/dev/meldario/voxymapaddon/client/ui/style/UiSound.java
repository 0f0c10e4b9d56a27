package dev.meldario.voxymapaddon.client.ui.style;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * UI sounds of the vanilla design.
 */
final class UiSound {
    private UiSound() {
    }

    /** The game's button click, played as a vanilla button plays it. */
    static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
