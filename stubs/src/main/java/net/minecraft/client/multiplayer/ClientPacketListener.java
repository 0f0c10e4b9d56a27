// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: the connection: the player list, and chat and commands sent to a settable receiver.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class ClientPacketListener {
    /** The player list, by player id. */
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Everything sent, in order: chat lines as typed, commands with a leading slash. */
    public final List<String> sent = new ArrayList<>();
    /** The server side: receives each chat line. */
    public Consumer<String> chatReceiver;
    /** The server side: receives each command, without the slash. */
    public Consumer<String> commandReceiver;

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void sendChat(String message) {
        sent.add(message);
        if (chatReceiver != null) chatReceiver.accept(message);
    }

    public void sendCommand(String command) {
        sent.add("/" + command);
        if (commandReceiver != null) commandReceiver.accept(command);
    }
}
