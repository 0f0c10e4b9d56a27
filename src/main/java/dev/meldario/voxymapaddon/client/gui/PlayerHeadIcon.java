package dev.meldario.voxymapaddon.client.gui;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;

/** Player heads on the maps, from the skins the player list holds. */
public final class PlayerHeadIcon {
    private PlayerHeadIcon() {
    }

    /** The player's skin texture; null while the player list does not know the player yet. */
    public static Identifier resolveSkinTexture(Minecraft mc, UUID uuid) {
        ClientPacketListener connection = mc == null ? null : mc.getConnection();
        PlayerInfo info = connection == null || uuid == null ? null : connection.getPlayerInfo(uuid);
        return info == null ? null : info.getSkin().body().texturePath();
    }

    /** The face with its hat layer, size x size at (x, y), tinted by the ARGB colour. */
    public static void draw(GuiGraphicsExtractor g, Identifier skin, int x, int y, int size, int color) {
        PlayerFaceRenderer.draw(g, skin, x, y, size, true, false, color);
    }
}
