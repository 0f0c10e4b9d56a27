// Stand-in for net.minecraft.client.gui.Hud: the in-game overlay: hidden or shown, its chat and the action-bar message, shown for three seconds.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    /** Ticks an action-bar message stays up. */
    private static final int OVERLAY_TICKS = 60;
    /** True while the HUD is hidden (F1). */
    public boolean hidden;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayTicks;

    public boolean isHidden() {
        return hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar; animateColor cycles its colour in the game. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayTicks = OVERLAY_TICKS;
    }

    /** One client tick: the action-bar message's time runs down. */
    public void tick() {
        if (overlayTicks > 0) overlayTicks--;
    }

    /** Draws the action-bar message centred above the hotbar while its time lasts. */
    public void extract(GuiGraphicsExtractor graphics, Font font) {
        if (overlayMessage != null && overlayTicks > 0) {
            graphics.centeredText(font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
        }
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
