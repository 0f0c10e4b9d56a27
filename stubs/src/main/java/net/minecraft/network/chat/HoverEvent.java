// Stand-in for net.minecraft.network.chat.HoverEvent: what hovering styled chat text shows (kept as data).
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
