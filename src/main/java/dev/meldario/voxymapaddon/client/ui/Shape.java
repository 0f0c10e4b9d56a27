package dev.meldario.voxymapaddon.client.ui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Rounded rectangles and outlines for the mod's UI.
 *
 * <p>Rounded shapes are rendered once into a cached white alpha-mask texture and
 * blitted tinted with the requested colour. When the per-frame mask budget is
 * spent (or the shape is too large), the same geometry is painted directly as
 * horizontal fill runs instead.
 */
public final class Shape {
    /** Kinds for {@link #glass}: only panels get a drop shadow. */
    public static final int KIND_PANEL = 0;
    public static final int KIND_CONTROL = 1;
    public static final int KIND_TOOLTIP = 2;
    /** Exponent of the superellipse corner profile. */
    private static final float N = 4.6F;

    private Shape() {
    }

    /** A solid rounded rectangle filled at {@code color} with corner radius {@code r}. */
    public static void fill(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, int color) {
        if ((color >>> 24) == 0 || w <= 0 || h <= 0) return;
        // The radius is clamped to between 0 and half the shorter side, e.g. w 40, h 10, r 8 gives
        // r 5.
        r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
        raster(g, x, y, w, h, r, 0f, color);
    }

    /** An outline of stroke width {@code width} (at least 1 px) drawn inside the rounded rectangle. */
    public static void stroke(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, float width, int color) {
        if ((color >>> 24) == 0 || w <= 0 || h <= 0) return;
        r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
        raster(g, x, y, w, h, r, Math.max(1f, width), color);
    }

    /** A solid rounded card with a 1 px outline; the outline is skipped when {@code edge} is fully transparent. */
    public static void card(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, int fill, int edge) {
        fill(g, x, y, w, h, r, fill);
        if (edge >>> 24 != 0) stroke(g, x, y, w, h, r, 1f, edge);
    }

    /** A fully-rounded fill: the radius is half the height. */
    public static void pill(GuiGraphicsExtractor g, float x, float y, float w, float h, int color) {
        fill(g, x, y, w, h, h / 2f, color);
    }

    /** The frosted glass slab: a drop shadow (panels only), the tint fill, a 1 px
     * light rim, and a faint white sheen along the top row. */
    public static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int tint, int kind) {
        if (kind == KIND_PANEL) fill(g, x, y + 2, w, h, r, Ui.withAlpha(0xFF000000, 0.35f));
        fill(g, x, y, w, h, r, tint);
        stroke(g, x, y, w, h, r, 1f, Ui.withAlpha(0x40FFFFFF, 0.85f));
        float shine = 0.18f;
        // The sheen covers the top row only, inset one pixel past the corner curve so it stays
        // inside the rim.
        fillRowShape(g, x + 1, y, Math.max(0, w - 2), insetAt(0, r) + 1, Ui.withAlpha(0xFFFFFFFF, shine));
    }

    /** Fills a single row y, inset by {@code inset} on both sides. */
    private static void fillRowShape(GuiGraphicsExtractor g, int x, int y, int w, float inset, int color) {
        int left = x + Math.round(inset);
        int right = x + w - Math.round(inset);
        if (right > left) g.fill(left, y, right, y + 1, color);
    }

    /** Horizontal inset of the corner curve at row dy below the shape top,
     * sampled at the row centre: r at the very corner, 0 from row r on. */
    private static float insetAt(float dy, float r) {
        if (r <= 0 || dy >= r) return 0;
        // Sampled at the row centre. Worked number: r = 4 on row 0 gives t = 0.875 and an inset of
        // about 0.62 px.
        float t = (r - (dy + 0.5f)) / r;
        float reach = (float) Math.pow(1 - Math.pow(Math.min(1, t), N), 1 / N);
        return r - r * reach;
    }

    /** Maximum number of cached mask textures; the least recently used is released past it. */
    private static final int MASK_LIMIT = 192;
    /** How many uncached masks one frame may generate; further misses are painted as fill runs. */
    private static final int MASK_NEW_PER_FRAME = 12;
    /** Mask textures keyed by (w, h, radius, stroke), in access order for LRU eviction. */
    private static final LinkedHashMap<Long, Identifier> MASKS = new LinkedHashMap<>(64, 0.75f, true);
    /** Masks generated during {@link #maskFrame}. */
    private static int masksMade;
    private static long maskFrame = -1;
    private static int maskIds;

    /** Snaps the shape to whole pixels, then blits its cached mask when one is
     * available, otherwise paints its fill runs directly. */
    private static void raster(GuiGraphicsExtractor g, float xf, float yf, float wf, float hf, float r, float stroke, int color) {
        int x = Math.round(xf), y = Math.round(yf);
        // Both edges are rounded on their own, so shapes sharing an edge tile without gaps.
        // Example: x 10.4, w 5.3 gives x 10 and w 6 (right edge 15.7 rounds to 16).
        int w = Math.max(0, Math.round(xf + wf) - x), h = Math.max(0, Math.round(yf + hf) - y);
        if (w <= 0 || h <= 0) return;
        // A stroke of 0 or less means a solid fill (s = 0). Any positive stroke is at least 1 px.
        int ir = Math.round(r), s = stroke <= 0 ? 0 : Math.max(1, Math.round(stroke));
        // Square corners and shapes over 1024 px skip the mask cache and are painted as fill runs.
        if (ir > 0 && w <= 1024 && h <= 1024) {
            Identifier mask = mask(w, h, ir, s);
            if (mask != null) {
                g.blit(RenderPipelines.GUI_TEXTURED, mask, x, y, 0.0f, 0.0f, w, h, w, h, color);
                return;
            }
        }
        // Fully covered runs keep the colour as given. Edge pixels get their coverage as alpha.
        rasterRows((x0, y0, x1, y1, a) -> g.fill(x0, y0, x1, y1, a >= 0.999f ? color : Ui.withAlpha(color, a)), x, y, w, h, ir, s);
    }

    /** The shape as a white texture whose alpha is the coverage, or {@code null}
     * when this frame's generation budget is spent. */
    private static Identifier mask(int w, int h, int ir, int s) {
        // Key layout: w from bit 40, h in bits 24-39, radius in bits 8-19 and stroke in bits 0-7.
        // w and h stay at most 1024 because raster checks that before calling.
        long key = ((long) w << 40) | ((long) h << 24) | ((long) Math.min(ir, 4095) << 8) | Math.min(s, 255);
        Identifier id = MASKS.get(key);
        if (id != null) return id;
        // A new frame time resets the per-frame generation budget.
        long frame = Minecraft.getInstance().getFrameTimeNs();
        if (frame != maskFrame) {
            maskFrame = frame;
            masksMade = 0;
        }
        // Once the budget is spent this returns null, and the caller paints fill runs for this
        // frame. The mask can still be made on a later frame.
        if (masksMade >= MASK_NEW_PER_FRAME) return null;
        masksMade++;
        float[] alpha = new float[w * h];
        // Spans can overlap. Math.max keeps the strongest coverage instead of summing past 1.
        rasterRows((x0, y0, x1, y1, a) -> {
            for (int yy = Math.max(0, y0); yy < Math.min(h, y1); yy++)
                for (int xx = Math.max(0, x0); xx < Math.min(w, x1); xx++)
                    alpha[yy * w + xx] = Math.max(alpha[yy * w + xx], a);
        }, 0, 0, w, h, ir, s);
        DynamicTexture texture = new DynamicTexture(() -> "VoxyMap shape", w, h, false);
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int a = Math.round(alpha[yy * w + xx] * 255f);
                // Every colour channel is white and the coverage sits in the top byte, so the blit
                // colour alone sets the hue.
                texture.getPixels().setPixelABGR(xx, yy, (a << 24) | 0x00FFFFFF);
            }
        }
        texture.upload();
        id = Identifier.fromNamespaceAndPath("voxymapaddon", "shape/" + (maskIds++));
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        textures.register(id, texture);
        MASKS.put(key, id);
        // The map is in access order, so the first entry is the least recently used. Its texture
        // is released before the entry is dropped.
        if (MASKS.size() > MASK_LIMIT) {
            Iterator<Map.Entry<Long, Identifier>> it = MASKS.entrySet().iterator();
            textures.release(it.next().getValue());
            it.remove();
        }
        return id;
    }

    /** The shape's horizontal runs, one (x0, y0, x1, y1, alpha) sink call per span:
     * solid interior runs at full alpha, with partial-alpha pixels at the curved edges. */
    private static void rasterRows(Sink out, int x, int y, int w, int h, int ir, int s) {
        if (ir <= 0) {
            if (s <= 0) out.fill(x, y, x + w, y + h, 1f);
            else {
                out.fill(x, y, x + w, y + s, 1f);
                out.fill(x, y + h - s, x + w, y + h, 1f);
                out.fill(x, y + s, x + s, y + h - s, 1f);
                out.fill(x + w - s, y + s, x + w, y + h - s, 1f);
            }
            return;
        }
        if (s <= 0) {
            // Solid fill: one block between the corner bands, then mirrored curved rows. Example:
            // h 5 and ir 3 give mid0 2, so row 2 is solid and rows 0/4 and 1/3 are curved.
            int mid0 = Math.min(ir, h / 2), mid1 = h - mid0;
            if (mid1 > mid0) out.fill(x, y + mid0, x + w, y + mid1, 1f);
            for (int i = 0; i < mid0; i++) {
                spanRow(out, x, y + i, w, insetAt(i, ir));
                spanRow(out, x, y + h - 1 - i, w, insetAt(i, ir));
            }
        } else {
            // The stroke's inner edge follows the radius shrunk by the stroke width, offset s
            // inward.
            float innerR = Math.max(0f, ir - s);
            int corner = Math.min(ir, h / 2);
            for (int row = 0; row < corner; row++) {
                for (int pass = 0; pass < 2; pass++) {
                    int yy = pass == 0 ? y + row : y + h - 1 - row;
                    float outer = insetAt(row, ir);
                    // Rows within the stroke's top and bottom band are full spans. Below them only
                    // the two edge segments remain.
                    if (row < s) spanRow(out, x, yy, w, outer);
                    else {
                        // The inner inset stays at least one pixel past the outer one, so every
                        // row keeps both edges.
                        float inner = Math.max(outer + 1, s + insetAt(row - s, innerR));
                        edgeRow(out, x, yy, w, outer, inner);
                    }
                }
            }
            if (h - 2 * corner > 0) {
                out.fill(x, y + corner, x + s, y + h - corner, 1f);
                out.fill(x + w - s, y + corner, x + w, y + h - corner, 1f);
            }
        }
    }

    private static void spanRow(Sink out, int x, int y, int w, float inset) {
        // The boundary pixel gets the fractional coverage. Example: inset 0.62 gives whole 1 and
        // partial 0.38 on the pixel just outside the solid span. Coverage of 0.04 or less is
        // skipped.
        int whole = (int) Math.ceil(inset);
        float partial = whole - inset;
        int l = x + whole, rr = x + w - whole;
        if (rr > l) out.fill(l, y, rr, y + 1, 1f);
        if (partial > 0.04f && whole > 0) {
            out.fill(l - 1, y, l, y + 1, partial);
            out.fill(rr, y, rr + 1, y + 1, partial);
        }
    }

    private static void edgeRow(Sink out, int x, int y, int w, float outer, float inner) {
        // Each side segment is at least 1 px wide.
        int o = (int) Math.ceil(outer), i = Math.max(o + 1, Math.round(inner));
        out.fill(x + o, y, x + i, y + 1, 1f);
        out.fill(x + w - i, y, x + w - o, y + 1, 1f);
        float partial = o - outer;
        if (partial > 0.04f && o > 0) {
            out.fill(x + o - 1, y, x + o, y + 1, partial);
            out.fill(x + w - o, y, x + w - o + 1, y + 1, partial);
        }
    }

    private interface Sink {
        void fill(int x0, int y0, int x1, int y1, float alpha);
    }
}
