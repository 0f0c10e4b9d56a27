// Stand-in for net.minecraft.world.Difficulty: the game difficulty.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL
}
