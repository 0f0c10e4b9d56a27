// Stand-in for net.minecraft.client.player.RemotePlayer: another player of the world, as this client sees it.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(String name, UUID uuid) {
        super(name, uuid);
    }
}
