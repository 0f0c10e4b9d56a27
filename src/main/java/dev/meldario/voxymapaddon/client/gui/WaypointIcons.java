/*
 * Draws a small waypoint marker in the shape chosen in the settings: a dark ring one pixel wider
 * on each side, a filled body, and a string centered on top. A square is filled in one call. Other
 * shapes are built from one horizontal span per row, which rowSpan computes. The text is dark or
 * light depending on how bright the fill color is. The alpha argument scales the outline, the fill
 * and the text alike, so a whole marker can be dimmed.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class WaypointIcons {
    private static final int OUTLINE = 0xEE0A0A12;
    private static final int DARK_TEXT = 0xFF0A0A12;
    private static final int LIGHT_TEXT = 0xFFFFFFFF;
    public static final int OTHER_DIMENSION_ALPHA = 153;

    private WaypointIcons() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int size, int color, String initial) {
        draw(graphics, font, x, y, size, color, initial, 255);
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int size, int color, String initial, int alpha) {
        VoxyMapSettings.WaypointIconShape shape = VoxyMapSettings.waypointIconShape();
        // The outline is painted first and is two pixels larger, so the body painted over it
        // leaves a one-pixel ring visible.
        fillShape(graphics, shape, x - 1, y - 1, size + 2, withAlpha(OUTLINE, alpha));
        fillShape(graphics, shape, x, y, size, withAlpha(0xFF000000 | color, alpha));
        int textWidth = font.width(initial);
        int textX = x + (size - textWidth) / 2 + 1;
        // The +1 nudges the text slightly right and down. Example: size 12 puts the text top at y
        // + (12 - 8) / 2 + 1 = y + 3.
        int textY = y + (size - 8) / 2 + 1;
        graphics.text(font, initial, textX, textY, withAlpha(textColorFor(color), alpha), false);
    }

    public static void drawCentered(GuiGraphicsExtractor graphics, Font font, int centerX, int centerY, int size, int color, String initial) {
        drawCentered(graphics, font, centerX, centerY, size, color, initial, 255);
    }

    public static void drawCentered(GuiGraphicsExtractor graphics, Font font, int centerX, int centerY, int size, int color, String initial, int alpha) {
        // Integer halving rounds down for odd sizes. Example: size 11 centered at x 50 starts at x
        // 45.
        draw(graphics, font, centerX - size / 2, centerY - size / 2, size, color, initial, alpha);
    }

    private static void fillShape(GuiGraphicsExtractor graphics, VoxyMapSettings.WaypointIconShape shape, int x, int y, int size, int argb) {
        if (shape == VoxyMapSettings.WaypointIconShape.SQUARE) {
            graphics.fill(x, y, x + size, y + size, argb);
            return;
        }
        for (int row = 0; row < size; row++) {
            int[] span = rowSpan(shape, size, row);
            graphics.fill(x + span[0], y + row, x + span[1], y + row + 1, argb);
        }
    }

    /**
     * Returns the covered columns of one row as [left, size - left), so every span is symmetric
     * about the middle. Example: CIRCLE, size 8, row 0 has center 4 and offset 3.5, so half =
     * sqrt(16 - 12.25) ≈ 1.94 and left = round(2.06) = 2, giving [2, 6). DIAMOND on the same row
     * gives half = 1 and span [3, 5).
     */
    static int[] rowSpan(VoxyMapSettings.WaypointIconShape shape, int size, int row) {
        double center = size / 2.0d;
        double offset = Math.abs(row + 0.5d - center);
        double half = switch (shape) {
            case SQUARE -> center;
            case CIRCLE -> Math.sqrt(Math.max(0.0d, center * center - offset * offset));
            case DIAMOND -> center - offset + 0.5d;
        };
        int left = (int) Math.round(center - half);
        // Clamping left to at most (size - 1) / 2 keeps each row at least one pixel wide. Size 8
        // allows left up to 3, leaving 2 columns, and size 9 allows up to 4, leaving 1.
        left = Math.max(0, Math.min((size - 1) / 2, left));
        return new int[] {left, size - left};
    }

    static int withAlpha(int argb, int alpha) {
        // Multiplies the color's existing alpha by alpha/255 rather than replacing it. Example:
        // OUTLINE's 238 at alpha 153 becomes 238 * 153 / 255 = 142.
        int scaled = ((argb >>> 24) & 0xFF) * alpha / 255;
        return (scaled << 24) | (argb & 0x00FFFFFF);
    }

    static int textColorFor(int argb) {
        double red = ((argb >>> 16) & 0xFF) / 255.0d;
        double green = ((argb >>> 8) & 0xFF) / 255.0d;
        double blue = (argb & 0xFF) / 255.0d;
        // Relative luminance uses Rec. 709 weights on linearized sRGB channels; the alpha byte is
        // ignored. Pure green gives 0.7152 and gets dark text, while pure blue gives 0.0722 and
        // stays light.
        double luminance = 0.2126d * linear(red) + 0.7152d * linear(green) + 0.0722d * linear(blue);
        return luminance > 0.18d ? DARK_TEXT : LIGHT_TEXT;
    }

    private static double linear(double channel) {
        return channel <= 0.04045d ? channel / 12.92d : Math.pow((channel + 0.055d) / 1.055d, 2.4d);
    }
}
