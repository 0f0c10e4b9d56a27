package dev.meldario.voxymapaddon.client.map;

/** Selectable synthetic 2D-map overlays. */
public enum MapOverlay {
    /** Slime chunks. */
    SLIME_CHUNKS,
    /** Light levels relevant to hostile spawning. */
    SPAWN_LIGHT,
    /** Biome colours. */
    BIOMES
}
