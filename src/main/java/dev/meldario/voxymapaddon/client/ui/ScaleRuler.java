package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A distance ruler: a short scale bar with a tick at each end and a "nice"
 * number above it. The bar length snaps to a 1-2-5 step so the caption reads
 * naturally, labels turn to kilometres from 1000 m, and an approximate scale
 * carries the "≈" prefix.
 */
public final class ScaleRuler {
    /** Target bar length in GUI pixels before snapping to a nice value. */
    private static final int TARGET_PX = 70;

    private ScaleRuler() {
    }

    /** The largest 1-2-5 number at or below {@code value}; 1 for non-positive input. */
    static double nice(double value) {
        if (value <= 0) return 1;
        // Examples: 49 gives mag 10 and n 4.9, so 20; 730 gives mag 100 and n 7.3, so 500.
        double mag = Math.pow(10, Math.floor(Math.log10(value)));
        double n = value / mag;
        double snapped = n >= 5 ? 5 : n >= 2 ? 2 : 1;
        return snapped * mag;
    }

    /** The caption for an already-snapped distance, e.g. "2 km"/"500 m", with a "≈" prefix when approximate. */
    static String label(double blocks, boolean approx) {
        String body = blocks >= 1000
                ? Component.translatable("overlay.voxymapaddon.scale.km", trim(blocks / 1000.0)).getString()
                : Component.translatable("overlay.voxymapaddon.scale.m", trim(blocks)).getString();
        return (approx ? "≈ " : "") + body;
    }

    private static String trim(double v) {
        // Whole values print with no decimals and others with one. Locale.ROOT keeps '.' as the
        // separator in every locale, e.g. 1.5 gives "1.5" and 2.0 gives "2".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Draws the ruler ending at {@code rightX} on {@code bottomY}; {@code approximate}
     * adds the "≈" prefix. Returns the drawn width in pixels, or 0 when
     * {@code blocksPerPixel} is not positive and finite.
     */
    public static int draw(GuiGraphicsExtractor g, int rightX, int bottomY,
                           double blocksPerPixel, boolean approximate, float alpha) {
        if (blocksPerPixel <= 0 || Double.isInfinite(blocksPerPixel)) return 0;
        // Snapping only shrinks the distance, so the bar ends up about 28 to 70 px. Example: 0.7
        // blocks/px gives 49, snapped to 20 blocks, so round(28.57) = 29 px.
        double blocks = nice(blocksPerPixel * TARGET_PX);
        int px = Math.max(8, (int) Math.round(blocks / blocksPerPixel));

        UiStyle st = UiStyles.current();
        Font font = Minecraft.getInstance().font;
        String text = label(blocks, approximate);

        int barLeft = rightX - px;
        // The caption can be wider than the bar. left covers both, so the returned width spans the
        // whole ruler.
        int left = Math.min(barLeft, rightX - font.width(text));
        int color = Ui.withAlpha(st.color(UiStyle.Role.TEXT), alpha);
        int shade = Ui.withAlpha(0xFF000000, alpha * 0.7f);
        int barY = bottomY - 3;

        // Upward end ticks and the bar, over a darker shadow for map legibility.
        g.fill(barLeft - 1, barY - 4, barLeft + 2, barY + 2, shade);
        g.fill(rightX - 2, barY - 4, rightX + 1, barY + 2, shade);
        g.fill(barLeft - 1, barY, rightX + 1, barY + 2, shade);
        // Each colour stroke sits one pixel inside its shadow rect. The ticks rise 3 px above the
        // 1 px bar.
        g.fill(barLeft, barY - 3, barLeft + 1, barY + 1, color);
        g.fill(rightX - 1, barY - 3, rightX, barY + 1, color);
        g.fill(barLeft, barY, rightX, barY + 1, color);

        int tx = rightX - font.width(text);
        // Styled modes put a dark copy of the caption 1 px down and right behind it.
        if (!st.vanilla()) st.text(g, font, text, tx + 1, barY - 13, 0xFF000000, alpha * 0.7f);
        st.text(g, font, text, tx, barY - 14, st.color(UiStyle.Role.TEXT), alpha);
        return rightX - left;
    }
}
