// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: the connection: the player list, client commands, chat and commands to the server and messages back from it.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    /** The player list, by player id. */
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Everything sent, in order: chat lines as typed, commands with a leading slash. */
    public final List<String> sent = new ArrayList<>();
    /** The server side: receives each chat line. */
    public Consumer<String> chatReceiver;
    /** The server side: receives each command, without the slash. */
    public Consumer<String> commandReceiver;
    /** The client-side commands, collected from the mods when the connection is made. */
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
    };

    public ClientPacketListener() {
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void sendChat(String message) {
        sent.add(message);
        if (chatReceiver != null) chatReceiver.accept(message);
    }

    /** A command whose first word is a client command runs here (errors go to chat in red); others go to the server. */
    public void sendCommand(String command) {
        sent.add("/" + command);
        String first = command.split(" ", 2)[0];
        for (CommandNode<FabricClientCommandSource> node : clientCommands.getRoot().getChildren()) {
            if (!node.getName().equals(first)) continue;
            try {
                clientCommands.execute(command, commandSource);
            } catch (CommandSyntaxException e) {
                commandSource.sendError(Component.literal(e.getMessage()));
            }
            return;
        }
        if (commandReceiver != null) commandReceiver.accept(command);
    }

    /** A player's chat line from the server: the mods' chat listeners hear it, then it shows in chat. */
    public void handleChat(Component message) {
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChat(message, null, null, null, Instant.now());
        Minecraft.getInstance().gui.hud.getChat().addMessage(message);
    }

    /** A system message from the server: in chat, or above the hotbar when {@code overlay}. */
    public void handleSystemMessage(Component message, boolean overlay) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        if (overlay) {
            Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
        } else {
            Minecraft.getInstance().gui.hud.getChat().addMessage(message);
        }
    }
}
