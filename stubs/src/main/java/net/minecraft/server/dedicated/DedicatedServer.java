// Stand-in for net.minecraft.server.dedicated.DedicatedServer: a multiplayer server, run in this process; its world, its message of the day, chat to all.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;

/** The client's player is its one player and no operator, so it may run no command. */
public class DedicatedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private final String motd;

    public DedicatedServer(Minecraft minecraft, Path worldFolder, WorldData worldData, WorldOptions options, String motd) {
        super(worldFolder, worldData, options);
        this.minecraft = minecraft;
        this.motd = motd;
    }

    /** What its status answers to a ping, shown in the server list. */
    public String getMotd() {
        return motd;
    }

    /** A chat line from the player comes back to everyone, the player too. */
    public void handleChat(String message) {
        minecraft.getConnection().handleChat(Component.literal("<" + minecraft.player.getName().getString() + "> " + message));
    }

    /** A command (without the slash) from the player, who has no permission for any. */
    public void handleCommand(String command) {
        minecraft.getConnection().handleSystemMessage(
                Component.literal("Unknown or incomplete command: " + command.trim().split("\\s+")[0]).withStyle(ChatFormatting.RED), false);
    }
}
