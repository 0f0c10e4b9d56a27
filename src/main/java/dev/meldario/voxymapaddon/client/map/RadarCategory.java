/*
 * Lists the radar categories, each carrying a default visibility, a mob flag and an ARGB colour;
 * defaults collects the categories shown by default.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum RadarCategory {
    /**
     * Colours are ARGB with a full 0xFF alpha byte.
     */
    HOSTILE(true, true, 0xFFFF_5555),
    NEUTRAL(true, true, 0xFFFF_C94D),
    PASSIVE(true, true, 0xFF7C_FC6E),
    ITEMS(false, false, 0xFFE9_F2FF),
    PLAYERS(true, false, 0xFFFF_62D4);

    /**
     * Holds four of the five categories; PLAYERS is not in this list.
     */
    public static final List<RadarCategory> MARKER_DRAW_ORDER =
            List.of(ITEMS, PASSIVE, NEUTRAL, HOSTILE);

    private final boolean defaultShown;
    private final boolean mob;
    private final int color;

    RadarCategory(boolean defaultShown, boolean mob, int color) {
        this.defaultShown = defaultShown;
        this.mob = mob;
        this.color = color;
    }

    public boolean mob() {
        return mob;
    }

    public int color() {
        return color;
    }

    /**
     * Returns a new mutable EnumSet holding HOSTILE, NEUTRAL, PASSIVE and PLAYERS; ITEMS starts
     * hidden.
     */
    public static Set<RadarCategory> defaults() {
        EnumSet<RadarCategory> shown = EnumSet.noneOf(RadarCategory.class);
        for (RadarCategory category : values()) {
            if (category.defaultShown) shown.add(category);
        }
        return shown;
    }
}
