// Stand-in for net.minecraft.network.chat.ClickEvent: what clicking styled chat text does (kept as data).
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs {@code command} (with its leading slash) as if typed. */
    record RunCommand(String command) implements ClickEvent {
    }
}
