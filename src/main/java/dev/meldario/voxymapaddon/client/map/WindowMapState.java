package dev.meldario.voxymapaddon.client.map;

/**
 * Dependency-free holder for the window map's in-progress flag.
 */
public final class WindowMapState {

    /** Set by WindowMapRenderer while a window frame is being drawn. */
    static volatile boolean rendering;

    private WindowMapState() {
    }

    /**
     * Whether a frame of the window map is in progress.
     */
    public static boolean rendering() {
        // Volatile read, so a reader on another thread sees the latest value the renderer wrote.
        return rendering;
    }
}
