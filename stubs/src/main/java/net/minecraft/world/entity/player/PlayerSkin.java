// Stand-in for net.minecraft.world.entity.player.PlayerSkin: a player's skin textures (only the body here).
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
