// Stand-in for net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents: chat and game messages received.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

import java.time.Instant;

public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, receptionTimestamp) -> {
        for (Chat listener : listeners) listener.onReceiveChat(message, signedMessage, sender, params, receptionTimestamp);
    });
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> {
        for (Game listener : listeners) listener.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {
    }

    /** A player chat line. The signed message, sender profile and chat type are not modelled here (null). */
    @FunctionalInterface
    public interface Chat {
        void onReceiveChat(Component message, Object signedMessage, Object sender, Object params, Instant receptionTimestamp);
    }

    /** A system message; {@code overlay} is true for the action bar. */
    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
