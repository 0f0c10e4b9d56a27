package dev.meldario.voxymapaddon.client.map;

import java.util.Locale;

/// Where a waypoint is shown: everywhere (world, minimap and map), on both maps, on the big map
/// only, or nowhere.
public enum WaypointDisplay {
    EVERYWHERE,
    MAPS,
    BIG_MAP,
    HIDDEN;

    /// Where a waypoint can be drawn.
    public enum Surface {
        WORLD,
        MINIMAP,
        MAP;
    }

    /**
     * WORLD shows only EVERYWHERE. MINIMAP shows EVERYWHERE and MAPS. MAP shows everything except
     * HIDDEN.
     */
    public boolean shows(Surface surface) {
        return switch (surface) {
            case WORLD -> this == EVERYWHERE;
            case MINIMAP -> this == EVERYWHERE || this == MAPS;
            case MAP -> this != HIDDEN;
        };
    }

    /**
     * Cycles in declaration order and wraps from HIDDEN to EVERYWHERE, so reordering the constants
     * changes the cycle.
     */
    public WaypointDisplay next() {
        WaypointDisplay[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * A lowercase key that parse accepts back, also used to build the translation keys.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "screen.voxymapaddon.waypoint.display." + key();
    }

    public String shortTranslationKey() {
        return translationKey() + ".short";
    }

    public String tooltipTranslationKey() {
        return translationKey() + ".tooltip";
    }

    /// Parses a key or enum name, ignoring case and surrounding whitespace; anything else (including null) gives null.
    public static WaypointDisplay parse(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toUpperCase(Locale.ROOT);
        for (WaypointDisplay display : values()) {
            if (display.name().equals(value)) {
                return display;
            }
        }
        return null;
    }
}
