package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

/** Whether the radar draws player heads or dots. */
public final class MinimapHeads {
    private MinimapHeads() {
    }

    /**
     * Tab held, or whatever key is bound to the player list.
     */
    public static boolean isTabDown(Minecraft minecraft) {
        return InputConstants.isKeyDown(43)
                || (minecraft != null && minecraft.options != null && minecraft.options.keyPlayerList.isDown());
    }

    /** Whether radar icons are drawn as heads right now. */
    public static boolean shown(Minecraft minecraft) {
        return switch (VoxyMapSettings.radarIcons()) {
            case HEADS -> true;
            case DOTS -> false;
            case HEADS_ON_TAB -> isTabDown(minecraft);
        };
    }
}
