// Stand-in for net.minecraft.client.gui.components.ChatComponent: the chat lines shown on the HUD, oldest first.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /** A message received from the server (chat or system). */
    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
