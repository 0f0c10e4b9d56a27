package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.bobby.WorldKey;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.multiplayer.ClientLevel;

/** Mutable map view state. */
public final class MapViewState {
    private MapViewState() {}

    /** 2D view mode. */
    public static boolean twoD = true;
    /** 2D cave layer. */
    public static boolean cave;
    /** Cross-section mode: hides everything above the cut plane. */
    public static boolean layers;
    /** Layered slice Y. MIN_VALUE = no slice. */
    public static int sliceY = Integer.MIN_VALUE;
    /** Slice tracks the player automatically. */
    public static boolean sliceAuto = true;
    /** Level the slice was computed for: a stale slice from another level is ignored. */
    public static Object level;
    /** The 2D world currently loaded under the map renderer. */
    public static WorldKey viewedKey;
    /** The viewed world is a foreign world with 3D data. */
    public static boolean foreign3D;
    public static final AtomicLong litematicaHidden = new AtomicLong();

    public static boolean sliceFor(ClientLevel level) {
        // Identity comparison: a slice set for an earlier level object is ignored, even in the
        // same dimension.
        return sliceY != Integer.MIN_VALUE && MapViewState.level == level;
    }

    /** Slice target: the committed slice when detached and set for this level, otherwise the
     *  player's Y plus an offset. */
    static int effectiveSlice(ClientLevel level, double playerY) {
        // Player at y 64.7 gives 65 in layers mode and 67 otherwise.
        int auto = (int) Math.floor(playerY) + (MapViewState.layers ? 1 : 3);
        // Uses the committed slice only when auto is off and the slice belongs to this level.
        return sliceAuto || !sliceFor(level) ? auto : sliceY;
    }

}
