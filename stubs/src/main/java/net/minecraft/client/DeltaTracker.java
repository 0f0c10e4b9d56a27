// Stand-in for net.minecraft.client.DeltaTracker: the fraction of the current tick that has passed, set by the game loop.
package net.minecraft.client;

public class DeltaTracker {
    /** Partial tick (0..1) of the frame being drawn. */
    public float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        return partialTick;
    }
}
