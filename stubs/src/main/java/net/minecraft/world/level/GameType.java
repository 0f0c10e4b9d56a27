// Stand-in for net.minecraft.world.level.GameType: the game mode.
package net.minecraft.world.level;

public enum GameType {
    CREATIVE
}
