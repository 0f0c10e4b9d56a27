// Stand-in for net.minecraft.client.gui.Hud: the in-game overlay: hidden or shown, its chat and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    /** True while the HUD is hidden (F1). */
    public boolean hidden;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public boolean isHidden() {
        return hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar; animateColor cycles its colour in the game. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
