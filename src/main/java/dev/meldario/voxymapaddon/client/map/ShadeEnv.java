/*
 * Immutable bundle of shading parameters: the level, a cave start height, a level count, a
 * lighting flag, single-level brightness, the shadow colour, the cave depth and a cut flag. The
 * short constructor fills in CAVE_DEPTH and false for the last two, and sliced derives a copy for
 * a particular height.
 */
package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.multiplayer.ClientLevel;

public record ShadeEnv(
        ClientLevel level,
        int caveStart,
        int levels,
        boolean lighting,
        float singleLevelBrightness,
        float shadowR, float shadowG, float shadowB,
        int caveDepth,
        boolean cut) {

    public static final int NO_CAVE = Integer.MAX_VALUE;
    public static final int CAVE_DEPTH = 30;

    public ShadeEnv(ClientLevel level, int caveStart, int levels, boolean lighting,
                    float singleLevelBrightness, float shadowR, float shadowG, float shadowB) {
        // Default cave depth of 30, not cut.
        this(level, caveStart, levels, lighting, singleLevelBrightness,
                shadowR, shadowG, shadowB, CAVE_DEPTH, false);
    }

    /**
     * Keeps the level, level count, brightness and shadow colour, and replaces caveStart with y
     * along with the depth, cut and lighting values.
     */
    public ShadeEnv sliced(int y, int depth, boolean cut, boolean lighting) {
        return new ShadeEnv(level, y, levels, lighting, singleLevelBrightness,
                shadowR, shadowG, shadowB, depth, cut);
    }
}
