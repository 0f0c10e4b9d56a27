// Stand-in for net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource: client command feedback to chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    default void sendFeedback(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }

    /** Shown in red. */
    default void sendError(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
