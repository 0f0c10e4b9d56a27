package dev.meldario.voxymapaddon.client.nav;

/**
 * What a grid cell IS. The scan derives these codes from the {@link NavBlocks}
 * classification of the surface block.
 */
public final class NavKind {

    /**
     * Must stay 0: NavGrid.empty relies on zeroed arrays meaning "no data", and other code
     * compares against it.
     */
    public static final byte UNKNOWN = 0;  // no data
    public static final byte LAND = 1;     // dry open surface
    public static final byte FOREST = 2;   // surface under a canopy
    public static final byte ROAD = 3;     // rails/paths
    public static final byte WATER = 4;    // water surface
    public static final byte ICE = 5;      // ice
    public static final byte HAZARD = 6;   // cactus, magma, campfire, berry bush, powder snow, fire
    public static final byte BLOCKED = 7;  // lava

    private NavKind() {
    }

    /** True for water and ice cells. */
    public static boolean floats(byte kind) {
        // The two surface kinds that count as water-borne.
        return kind == WATER || kind == ICE;
    }
}
