package dev.meldario.voxymapaddon.client.map;

import java.util.EnumSet;
import java.util.Set;

/**
 * The lines the minimap can show in its info strip.
 */
public enum MinimapInfoLine {
    /** The feet position as three integers. */
    COORDINATES(true),
    /** The same position in the counterpart dimension: Overworld blocks in the Nether, Nether blocks in the Overworld. */
    NETHER_COORDINATES(false),
    /** The biome's display name. */
    BIOME(true),
    /** Block and sky light at feet level. */
    LIGHT(false),
    /** The day number and the 24-hour wall clock, from the overworld clock time. */
    TIME(false),
    /** The chunk coordinate plus the position inside it. */
    CHUNK(false),
    /** The facing direction with its world axis and compass bearing. */
    FACING(false);

    /**
     * Decides only membership in defaults(), not order or visibility at runtime.
     */
    private final boolean defaultShown;

    MinimapInfoLine(boolean defaultShown) {
        this.defaultShown = defaultShown;
    }

    /** The lines a fresh config starts with: coordinates and biome. */
    public static Set<MinimapInfoLine> defaults() {
        // Each call returns a new mutable set, so callers can edit it without touching another
        // copy. An EnumSet iterates in declaration order, so reordering the constants reorders it.
        EnumSet<MinimapInfoLine> shown = EnumSet.noneOf(MinimapInfoLine.class);
        for (MinimapInfoLine line : values()) {
            if (line.defaultShown) {
                shown.add(line);
            }
        }
        return shown;
    }
}
