package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.ui.Ui;

/**
 * ARGB colour arithmetic for the minimap tiles, overlays and block colours.
 */
final class MapColorMath {
    /** Share of the water colour over a floor one block down; deeper water covers more of it. */
    private static final double SHALLOW_WATER = 0.45;
    /** Fraction of the floor that still shows through each further block of water. */
    private static final double FLOOR_KEPT_PER_BLOCK = 0.85;
    /** Brightness change per block a column stands above its north and west neighbours. */
    private static final double SLOPE_STEP = 0.06;
    /** Largest brightness change from slopes. */
    private static final double SLOPE_LIMIT = 0.24;
    /** At or below this alpha a pixel is too faint to count, as in {@link BlockTone}. */
    private static final int SAMPLE_ALPHA_FLOOR = 10;

    private MapColorMath() {
    }

    /** Blends channel by channel from {@code from} towards {@code to}; see {@link Ui#mix}. */
    static int lerp(int from, int to, double t) {
        return Ui.mix(from, to, (float) t);
    }

    /** Scales red, green and blue by {@code factor}, capped at 255; alpha is kept. */
    static int scale(int argb, double factor) {
        return argb & 0xFF000000
                | scaled(argb >> 16, factor) << 16
                | scaled(argb >> 8, factor) << 8
                | scaled(argb, factor);
    }

    private static int scaled(int channel, double factor) {
        return (int) Math.min(255, Math.round((channel & 0xFF) * factor));
    }

    /**
     * The water colour's share over the floor for {@code depth} blocks of water: 0.45 at one block,
     * about 0.71 at five and nearly 1 at 24.
     */
    static double waterOpacity(int depth) {
        return 1.0 - (1.0 - SHALLOW_WATER) * Math.pow(FLOOR_KEPT_PER_BLOCK, depth - 1);
    }

    /**
     * Relief brightness: 1 on flat ground, brighter when the column stands above its north and west
     * neighbours, darker below them. One block up from both gives 1.12, as the legacy slopes of
     * {@link TerrainTone} do.
     */
    static double slopeFactor(int height, int northHeight, int westHeight) {
        int rise = (height - northHeight) + (height - westHeight);
        return 1.0 + Math.clamp(rise * SLOPE_STEP, -SLOPE_LIMIT, SLOPE_LIMIT);
    }

    /**
     * Opaque ARGB from hue, saturation and value in 0..1; the hue wraps. The same conversion as
     * {@code PlayerHeadPalette.hsbToRgb}.
     */
    static int hsv(float hue, float saturation, float value) {
        float h = (hue - (float) Math.floor(hue)) * 6f;
        return 0xFF000000 | hsvChannel(h, 5, saturation, value) << 16
                | hsvChannel(h, 3, saturation, value) << 8 | hsvChannel(h, 1, saturation, value);
    }

    /** One channel of {@link #hsv}: {@code offset} 5, 3 and 1 give red, green and blue. */
    private static int hsvChannel(float h, int offset, float saturation, float value) {
        float k = (offset + h) % 6f;
        float c = value - value * saturation * Math.max(0f, Math.min(Math.min(k, 4f - k), 1f));
        return (int) (c * 255f + 0.5f);
    }

    /**
     * {@code argb} multiplied by {@code tint} channel by channel, keeping the alpha of {@code argb},
     * as {@code TerrainTone.biomeTinted} tints.
     */
    static int multiply(int argb, int tint) {
        return argb & 0xFF000000
                | tinted(argb >> 16, tint >> 16) << 16
                | tinted(argb >> 8, tint >> 8) << 8
                | tinted(argb, tint);
    }

    private static int tinted(int channel, int tint) {
        return (channel & 0xFF) * (tint & 0xFF) / 255;
    }

    /**
     * The opaque ARGB mean of NativeImage's ABGR pixels (red in the low byte) that are not nearly
     * transparent, or 0 when none count or they average to black (the caller then falls back to
     * another colour).
     */
    static int averageArgb(int[] pixels) {
        long red = 0;
        long green = 0;
        long blue = 0;
        int taken = 0;
        for (int pixel : pixels) {
            if (pixel >>> 24 <= SAMPLE_ALPHA_FLOOR) {
                continue;
            }
            red += pixel & 0xFF;
            green += (pixel >> 8) & 0xFF;
            blue += (pixel >> 16) & 0xFF;
            taken++;
        }
        if (taken == 0) {
            return 0;
        }
        int rgb = (int) (red / taken) << 16 | (int) (green / taken) << 8 | (int) (blue / taken);
        return rgb == 0 ? 0 : 0xFF000000 | rgb;
    }
}
