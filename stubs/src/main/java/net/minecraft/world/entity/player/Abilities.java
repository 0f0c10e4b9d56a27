// Stand-in for net.minecraft.world.entity.player.Abilities: a player's movement abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
