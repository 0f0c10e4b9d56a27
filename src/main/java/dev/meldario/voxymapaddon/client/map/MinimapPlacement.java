package dev.meldario.voxymapaddon.client.map;

/**
 * Where the minimap sits on screen: one of the corner presets or a free position, plus the fraction of free screen
 * space its top-left corner keeps in that free position. The geometry helpers here are pure {@code int}/{@code double}.
 */
public final class MinimapPlacement {
    /** The fixed outer margin, in pixels, whenever the minimap sits against a corner. */
    public static final int MARGIN = 8;

    /** The fixed snap reach, in pixels, around each magnetic line on the free-placement axes. */
    public static final int SNAP_DISTANCE = 6;

    /**
     * Night floor of the brightness adjustment: at full sky darkening the map is multiplied by this much brightness, so
     * it stays readable instead of vanishing.
     */
    static final double MIN_NIGHT_BRIGHTNESS = 0.55D;

    /** Sky darkening saturates at eleven steps. */
    static final int MAX_SKY_DARKEN = 11;

    private MinimapPlacement() {
    }

    /** A resolved position: the top-left corner, where the info strip sits, and the label alignment that follows. */
    public record Placement(int x, int y, boolean infoAbove, boolean anchorRight) {
    }

    /** A snap guide: where the position was pulled to and the exact coordinate the matching line sits at (for drawing). */
    public record Snap(int position, int guide) {
        /** No axis snapped. */
        public static final int NONE = Integer.MIN_VALUE;

        public boolean snapped() {
            return guide != NONE;
        }
    }

    /**
     * Resolves the minimap's top-left corner for one frame, from the live GUI size, the map's pixel size and the info
     * strip's pixel height.
     *
     * @param topOffset how far the top-right corner moves down; the other presets ignore it.
     */
    public static Placement place(int guiWidth, int guiHeight, int size, int infoHeight,
            VoxyMapSettings.MinimapCorner corner, double fractionX, double fractionY, int topOffset) {
        int x;
        int y;
        switch (corner) {
            case TOP_RIGHT -> {
                // With a GUI width of 480 and size 128, x = 480 - 8 - 128 = 344.
                x = guiWidth - MARGIN - size;
                y = MARGIN + topOffset;
            }
            case BOTTOM_RIGHT -> {
                x = guiWidth - MARGIN - size;
                // The info height is subtracted so the strip still fits below the map above the
                // margin.
                y = guiHeight - MARGIN - size - infoHeight;
            }
            case CUSTOM -> {
                // The fraction spans the free space between the margins. With width 480 and size
                // 128 the free space is 336, so 0.5 gives x = 8 + 168 = 176.
                x = MARGIN + (int) Math.round(clamp01(fractionX) * freeSpace(guiWidth, size));
                y = MARGIN + (int) Math.round(clamp01(fractionY) * freeSpace(guiHeight, size));
            }
            // Top-left and any other preset pin to the margins.
            default -> {
                x = MARGIN;
                y = MARGIN;
            }
        }
        // The info strip goes under the map, flipping above only when there is no room underneath but room above.
        boolean infoAbove = infoHeight > 0 && y + size + infoHeight > guiHeight - MARGIN / 4
                && y - infoHeight >= 0;
        // Labels anchor right when the map's centre lies right of the screen's centre.
        boolean anchorRight = x + size / 2 > guiWidth / 2;
        return new Placement(x, y, infoAbove, anchorRight);
    }

    /** The free screen space on one axis between the two margins. */
    public static int freeSpace(int guiExtent, int size) {
        // Clamped at zero when the map is wider than the space, so fraction() never divides by
        // zero or a negative.
        return Math.max(0, guiExtent - 2 * MARGIN - size);
    }

    /**
     * The fraction of free space a custom position sits at, clamped to [0, 1]; 0 when there is no free space.
     */
    public static double fraction(int position, int guiExtent, int size) {
        int free = freeSpace(guiExtent, size);
        // The inverse of the CUSTOM case in place(). Position 176 with width 480 and size 128
        // gives 168 / 336 = 0.5.
        return free == 0 ? 0.0D : clamp01((double) (position - MARGIN) / free);
    }

    /**
     * Snaps one axis of a free-placement drag against the two fixed margins and the window centre. On a tie the edge
     * wins over the centre.
     */
    public static Snap snap(int position, int guiExtent, int size) {
        int min = MARGIN;
        int max = guiExtent - MARGIN - size;
        // This position centres the map. Its guide is the screen centre itself, not this value.
        int centre = (guiExtent - size) / 2;

        int best = position;
        int guide = Snap.NONE;
        // One more than the reach, so any in-range target beats it. Because the comparison is
        // strict, the earlier target keeps a tie, and the edges are listed before the centre.
        int bestDistance = SNAP_DISTANCE + 1;
        // Each pair is {snapped position, guide coordinate}. The right edge's guide is the map's
        // right side, max + size.
        int[][] targets = {
                {min, min},
                {max, max + size},
                {centre, guiExtent / 2}
        };
        for (int[] target : targets) {
            int distance = Math.abs(position - target[0]);
            if (distance <= SNAP_DISTANCE && distance < bestDistance) {
                best = target[0];
                guide = target[1];
                bestDistance = distance;
            }
        }
        return new Snap(best, guide);
    }

    /**
     * Brightness multiplier keeping the map readable at night: a linear ramp from 1.0 at no darkening to
     * {@link #MIN_NIGHT_BRIGHTNESS} at {@link #MAX_SKY_DARKEN}.
     */
    public static double nightBrightness(int skyDarken) {
        // skyDarken is clamped to 0-11. For example, 4 gives 1 - (4/11) × 0.45 ≈ 0.836, and 11 or
        // more gives 0.55.
        double darkness = Math.max(0, Math.min(MAX_SKY_DARKEN, skyDarken)) / (double) MAX_SKY_DARKEN;
        return 1.0D - darkness * (1.0D - MIN_NIGHT_BRIGHTNESS);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
