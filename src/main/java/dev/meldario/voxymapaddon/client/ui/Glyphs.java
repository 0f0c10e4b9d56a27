/*
 * Draws isometric cubes by filling three quadrilateral faces, each rasterized by `polygon` into
 * one-pixel-high `fill` rows, and tinted from the accent's top, left and right colors with a
 * shared alpha. `group` builds its glyphs from several `cube` calls, with offsets and sizes scaled
 * from `s`, so every glyph is a mix of the same three face colors.
 */
package dev.meldario.voxymapaddon.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Glyphs: an isometric cube drawn as three lit faces, and small multi-cube glyphs per group index.
 * Colored through {@link Ui.Accent}.
 */
public final class Glyphs {
    private Glyphs() {}

    /** An isometric cube centered at ({@code cx},{@code cy}). */
    public static void cube(GuiGraphicsExtractor g, float cx, float cy, float s, Ui.Accent accent, float alpha) {
        // The six outline points form a hexagon with edge length s: 0.866 approximates cos 30°, so
        // side points sit s·0.866 across and s/2 up or down. For s = 10 the top is (cx, cy−10) and
        // the right-top point is (cx+8.66, cy−5).
        float h = s * 0.5f;
        float tx = cx, ty = cy - s;
        float rtx = cx + s * 0.866f, rty = cy - h;
        float rbx = cx + s * 0.866f, rby = cy + h;
        float bx = cx, by = cy + s;
        float lbx = cx - s * 0.866f, lby = cy + h;
        float ltx = cx - s * 0.866f, lty = cy - h;

        // All three faces meet at the center (cx, cy), so they tile the hexagon and only share
        // edges.
        polygon(g, new float[]{tx, rtx, cx, ltx}, new float[]{ty, rty, cy, lty}, Ui.withAlpha(accent.top(), alpha));
        polygon(g, new float[]{ltx, cx, bx, lbx}, new float[]{lty, cy, by, lby}, Ui.withAlpha(accent.left(), alpha));
        polygon(g, new float[]{cx, rtx, rbx, bx}, new float[]{cy, rty, rby, by}, Ui.withAlpha(accent.right(), alpha));
    }

    /** A cube arrangement per group index; unknown groups get a single dimmed cube. */
    public static void group(GuiGraphicsExtractor g, int group, float cx, float cy, float s, Ui.Accent accent, float alpha) {
        // u is the offset unit for cube placement; each case also shrinks the cube size below s so
        // the cubes fit around the center.
        float u = s * 0.55f;
        switch (group) {
            case 0 -> cube(g, cx, cy, s * 0.92f, accent, alpha);
            case 1 -> {
                cube(g, cx, cy + u * 0.55f, s * 0.62f, accent, alpha);
                cube(g, cx, cy - u * 0.7f, s * 0.62f, accent, alpha);
            }
            case 2 -> {
                cube(g, cx - u * 0.8f, cy + u * 0.45f, s * 0.55f, accent, alpha);
                cube(g, cx + u * 0.8f, cy + u * 0.45f, s * 0.55f, accent, alpha);
                cube(g, cx, cy - u * 0.65f, s * 0.55f, accent, alpha);
            }
            case 3 -> {
                cube(g, cx - u * 0.75f, cy + u * 0.4f, s * 0.6f, accent, alpha);
                cube(g, cx + u * 0.75f, cy - u * 0.2f, s * 0.6f, accent, alpha);
            }
            case 4 -> {
                cube(g, cx - u * 0.6f, cy - u * 0.5f, s * 0.5f, accent, alpha);
                cube(g, cx - u * 0.6f, cy + u * 0.5f, s * 0.5f, accent, alpha);
                cube(g, cx + u * 0.7f, cy + u * 0.5f, s * 0.5f, accent, alpha);
            }
            case 5 -> {
                cube(g, cx, cy - u * 0.9f, s * 0.48f, accent, alpha);
                cube(g, cx - u * 0.85f, cy + u * 0.6f, s * 0.48f, accent, alpha);
                cube(g, cx + u * 0.85f, cy + u * 0.6f, s * 0.48f, accent, alpha);
            }
            case 6 -> {
                cube(g, cx - u * 0.7f, cy - u * 0.4f, s * 0.5f, accent, alpha);
                cube(g, cx + u * 0.7f, cy - u * 0.4f, s * 0.5f, accent, alpha);
                cube(g, cx, cy + u * 0.7f, s * 0.5f, accent, alpha);
            }
            case 7 -> {
                cube(g, cx - u * 0.8f, cy + u * 0.2f, s * 0.55f, accent, alpha);
                // The second cube is drawn at 55% of the alpha so it reads as fainter than the
                // first.
                cube(g, cx + u * 0.8f, cy - u * 0.2f, s * 0.55f, accent, alpha * 0.55f);
            }
            // Any index outside 0–7, negative ones included, lands here.
            default -> cube(g, cx, cy, s * 0.8f, accent, alpha * 0.8f);
        }
    }

    /** A filled convex polygon via scanline (vertices in order, either winding). */
    private static void polygon(GuiGraphicsExtractor g, float[] xs, float[] ys, int color) {
        // The scan covers rows floor(minY) up to ceil(maxY) exclusive and samples each row at its
        // pixel center y + 0.5.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float y : ys) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        int y0 = (int) Math.floor(minY);
        int y1 = (int) Math.ceil(maxY);
        int n = xs.length;
        for (int y = y0; y < y1; y++) {
            float cy = y + 0.5f;
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ay = ys[i];
                float by = ys[j];
                // An edge counts only when it straddles the sample line, half-open at the lower
                // end, so a vertex lying exactly on the line is not counted twice. Horizontal
                // edges never pass, which keeps the division below from being by zero.
                if ((ay <= cy && by > cy) || (by <= cy && ay > cy)) {
                    float t = (cy - ay) / (by - ay);
                    float x = xs[i] + (xs[j] - xs[i]) * t;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // With no crossings left and right keep their sentinel values and the row is skipped;
            // rounding can also collapse a very narrow span to nothing.
            if (right > left) {
                int l = Math.round(left);
                int r = Math.round(right);
                if (r > l) {
                    g.fill(l, y, r, y + 1, color);
                }
            }
        }
    }
}
