/*
 * Draws the map screen's dimension button and, when toggled, a dropdown of `MapWorlds` entries,
 * with the choice handed back through `Host`. Each frame `render` must run before `renderList`: it
 * ticks the `Fx` clock, refreshes the style, clears the hit list and stores the bar position the
 * menu is placed from. `renderList` then draws the menu and adds row hits only once it is mostly
 * open. Input methods use the hit rectangles and layout fields from the last frame, and
 * `animValue` lags behind `open` so the menu can animate closed.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.map.MapWorlds;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * The map screen's dimension picker: a cube-glyph row showing the viewed level. Click opens a menu below
 * it listing every known level with its status and the current pick marked; selecting routes through the
 * host.
 */
public final class MapDimensionBar {
    private static final int ROW_H = 22;
    private static final int GAP = 4;
    private static final int DIM_W = 118;
    private static final int LIST_MIN_W = 220;
    private static final int ITEM_H = 18;
    private static final int LIST_ROWS = 10;
    private static final float OPEN_ANIM_MS = 190f;
    private static final int FOREIGN_RED = 0xFFFF3B30;

    public interface Host {
        /** The level the view is currently following. */
        MapWorlds.Entry viewedEntry();

        /** Switch the view to {@code entry}. */
        void viewDimension(MapWorlds.Entry entry);
    }

    /**
     * A half-open rectangle: a point on the right or bottom edge is outside.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable click) {
        boolean contains(double x, double y) {
            return x >= this.x0 && x < this.x1 && y >= this.y0 && y < this.y1;
        }
    }

    private final Host host;
    private final Fx fx = new Fx();
    private UiStyle st = UiStyles.current();
    /**
     * Rebuilt every frame; the bar's toggle is added first and menu rows after it.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * open is the requested state; animValue is the open animation's progress, which reaches 0
     * only after closing finishes.
     */
    private boolean open;
    private float animValue;
    /**
     * Index of the first visible menu row; reset to 0 whenever the menu is toggled.
     */
    private int scroll;

    // Layout snapshot (of the last frame) for the two-pass contains/click/scroll dance.
    private int bx;
    /**
     * Bar rectangle (bx..bh) and menu rectangle (lx..lh) from the last frame; lw and lh drop to 0
     * once the menu is fully hidden.
     */
    private int by;
    private int bw;
    private int bh;
    private int lx;
    private int ly;
    private int lw;
    private int lh;

    public MapDimensionBar(Host host) {
        this.host = host;
    }

    /**
     * Resolves a translation key to its display string.
     */
    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    public boolean isOpen() {
        return this.open;
    }

    public void close() {
        this.open = false;
    }

    /** Bar row plus the visible menu's panel. */
    public boolean contains(double x, double y) {
        // The menu panel counts while it is still animating closed, not just while open.
        boolean row = x >= this.bx && x < this.bx + this.bw && y >= this.by && y < this.by + this.bh;
        boolean list = isVisible()
                && x >= this.lx && x < this.lx + this.lw && y >= this.ly && y < this.ly + this.lh;
        return row || list;
    }

    public boolean mouseClicked(double x, double y) {
        // Hits are tested newest first, so menu rows, added after the bar toggle, take priority
        // where they overlap.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            Hit h = this.hits.get(i);
            if (h.contains(x, y)) {
                h.click().run();
                this.st.click();
                return true;
            }
        }
        // While the menu is open every click is consumed: outside the panel it closes the menu;
        // inside it, on padding rather than a row, nothing else happens.
        if (this.open) {
            if (!(x >= this.lx && x < this.lx + this.lw && y >= this.ly && y < this.ly + this.lh)) {
                this.open = false;
            }
            return true;
        }
        return contains(x, y);
    }

    public boolean scrolled(double x, double y, double dy) {
        // Scrolling works only when the menu is nearly fully open and the pointer is over the
        // panel. Positive dy moves up one row. The limit is size − LIST_ROWS, so 14 entries allow
        // scroll 0–4.
        if (this.open && this.animValue > 0.98f
                && x >= this.lx && x < this.lx + this.lw && y >= this.ly && y < this.ly + this.lh) {
            int max = Math.max(0, MapWorlds.list().size() - LIST_ROWS);
            this.scroll = Math.max(0, Math.min(max, this.scroll + (dy > 0 ? -1 : 1)));
            return true;
        }
        return false;
    }

    /** Accent per known level; other levels read as grey. */
    private static Ui.Accent accentOf(net.minecraft.resources.Identifier dim) {
        // Overworld, Nether and End get fixed accents; any other dimension id gets gray.
        if (dim.equals(net.minecraft.world.level.Level.OVERWORLD.identifier())) return Ui.GREEN;
        if (dim.equals(net.minecraft.world.level.Level.NETHER.identifier())) return Ui.RED;
        if (dim.equals(net.minecraft.world.level.Level.END.identifier())) return Ui.PURPLE;
        return Ui.GRAY;
    }

    /** An 8-px cube-ish glyph at ({@code x}, {@code y}). */
    private static void glyph(GuiGraphicsExtractor g, int x, int y, Ui.Accent ac, float alpha) {
        // The three fills overlap on purpose: the full square takes the right-face color, the left
        // half is repainted with the left color, then the top two rows with the top color.
        g.fill(x, y, x + 8, y + 8, Ui.withAlpha(ac.right(), alpha));
        g.fill(x, y, x + 4, y + 8, Ui.withAlpha(ac.left(), alpha));
        g.fill(x, y, x + 8, y + 2, Ui.withAlpha(ac.top(), alpha));
    }

    private static String ellipsize(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) {
            return s;
        }
        String dots = "…";
        int end = s.length();
        // Drops one character at a time until the prefix plus ellipsis fits, measuring the width
        // each pass; if nothing fits, only the ellipsis is returned.
        while (end > 0 && font.width(s.substring(0, end) + dots) > maxW) {
            end--;
        }
        return s.substring(0, end) + dots;
    }

    /**
     * Frame pass 1 — the bar row. Draws at ({@code x}, {@code y}); returns the y of whatever should stack
     * below it.
     */
    public int render(GuiGraphicsExtractor g, int mx, int my, int x, int y, float alpha) {
        // The `Fx` clock is ticked here only, so `renderList`'s glide and row eases use the delta
        // measured in this call.
        this.fx.frame();
        this.st = UiStyles.current();
        this.hits.clear();
        Font font = Minecraft.getInstance().font;
        MapWorlds.Entry viewed = this.host.viewedEntry();
        // Label source falls back from the host's viewed entry, to the current `MapWorlds` entry,
        // to the client level's dimension, and finally to the overworld.
        MapWorlds.Entry shown = viewed != null ? viewed : MapWorlds.currentEntry();
        net.minecraft.resources.Identifier dim = shown != null ? shown.key().dimension()
                : Minecraft.getInstance().level != null
                        ? Minecraft.getInstance().level.dimension().identifier()
                        : net.minecraft.world.level.Level.OVERWORLD.identifier();
        String label = shown != null ? shown.label()
                : MapWorlds.dimensionName(dim);
        if (shown != null && !shown.detail().isEmpty()) {
            label = label + " · " + shown.detail();
        }
        this.bx = x;
        this.by = y;
        // The highlight stays lit while the menu is open, not just on hover.
        boolean over = mx >= x && mx < x + DIM_W && my >= y && my < y + ROW_H;
        float hv = this.st.ease(this.fx, "dim-h", over || this.open ? 1f : 0f, Ui.HOVER_MS);
        // Ease a dashed outline in while the view shows a level the player isn't standing in.
        boolean foreign = viewed != null && !viewed.current();
        float fo = this.st.ease(this.fx, "dim-foreign", foreign ? 1f : 0f, 260f);
        boolean van = this.st.vanilla();
        // The vanilla style draws an unlabelled button; the glyph, label and arrow are drawn over
        // it below.
        if (van) {
            this.st.labelButton(g, font, x, y, DIM_W, ROW_H, "", hv, true, alpha);
        } else {
            this.st.button(g, x, y, DIM_W, ROW_H, hv, 0f, true, alpha);
        }
        if (fo > 0.01f) {
            dashedOutline(g, x, y, DIM_W, ROW_H, 4, Ui.withAlpha(FOREIGN_RED, alpha * fo));
        }
        glyph(g, x + 7, y + 7, accentOf(dim), alpha);
        String arrow = van ? (this.open ? "^" : "v") : (this.open ? "▴" : "▾");
        int textX = x + 20;
        // Room left for the label after the 20-px glyph inset, the arrow and 8 px of padding; with
        // a 5-px arrow that is 118 − 20 − 5 − 8 = 85 px.
        int textW = DIM_W - 20 - font.width(arrow) - 8;
        this.st.text(g, font, ellipsize(font, label, textW), textX, y + 7,
                this.st.color(UiStyle.Role.TEXT), alpha);
        this.st.text(g, font, arrow, x + DIM_W - font.width(arrow) - 6, y + 7,
                this.st.labelColor(hv, 0f, true), alpha);
        // Toggles the menu and starts it at the top; opening also calls `MapWorlds.refresh()`
        // before the list is read.
        this.hits.add(new Hit(x, y, x + DIM_W, y + ROW_H, () -> {
            this.open = !this.open;
            this.scroll = 0;
            if (this.open) MapWorlds.refresh();
        }));
        int right = x + DIM_W;
        // bw always equals DIM_W, since right is x + DIM_W.
        this.bw = right - x;
        this.bh = ROW_H;
        return y + ROW_H;
    }

    /** The menu's open-animation value; instant in the vanilla style. */
    private float anim() {
        // Without the glide the vanilla menu appears and disappears in one frame; otherwise it
        // moves linearly from 0 to 1 over OPEN_ANIM_MS.
        if (this.st.vanilla()) return this.open ? 1f : 0f;
        return this.fx.glide("open", this.open ? 1f : 0f, OPEN_ANIM_MS, 0f);
    }

    /** Whether the level menu (or its closing animation) still draws. */
    public boolean isVisible() {
        return this.open || this.animValue > 0f;
    }

    /** Draws {@code color} along the outline in 3-px dashes every 5 px, leaving {@code r} px clear at the corners. */
    public static void dashedOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        int step = 5;
        // Dashes start r px in from each corner and repeat every 5 px; each dash is cut at the far
        // inset. For w = 118 and r = 4 the top edge gets dashes starting at x+4, x+9, … below
        // x+114.
        for (int px = x + r; px < x + w - r; px += step) {
            int e = Math.min(px + 3, x + w - r);
            g.fill(px, y, e, y + 1, color);
            g.fill(px, y + h - 1, e, y + h, color);
        }
        for (int py = y + r; py < y + h - r; py += step) {
            int e = Math.min(py + 3, y + h - r);
            g.fill(x, py, x + 1, e, color);
            g.fill(x + w - 1, py, x + w, e, color);
        }
    }

    /**
     * Frame pass 2 — the menu, drawn below the bar's bottom edge; call after the rest so it draws on top.
     */
    public void renderList(GuiGraphicsExtractor g, int mx, int my, float alpha) {
        // Stored so `isVisible`, `contains` and `scrolled` see this frame's animation state.
        this.animValue = anim();
        if (this.animValue <= 0f && !this.open) {
            this.lh = 0;
            this.lw = 0;
            return;
        }
        // The eased value scales both the panel height and its alpha, so the menu grows and fades
        // together.
        float a = Math.max(0f, Math.min(1f, this.animValue));
        float ea = Fx.inOut(a);
        alpha *= ea;
        Font font = Minecraft.getInstance().font;
        List<MapWorlds.Entry> entries = MapWorlds.list();
        int x = this.bx;
        // The panel sits 2 px below the bar's bottom edge, aligned with its left edge.
        int y = this.by + ROW_H + 2;
        int w = 0;
        for (MapWorlds.Entry e : entries) {
            // Width is the widest label plus note plus 40 px of padding, clamped to 220–320 px.
            w = Math.max(w, font.width(rowText(e)) + font.width(rowNote(e)) + 40);
        }
        w = Math.max(LIST_MIN_W, Math.min(320, w));
        // At least one row is kept so the empty "scanning" message has room; at most LIST_ROWS are
        // shown.
        int rows = Math.min(LIST_ROWS, Math.max(1, entries.size()));
        boolean van = this.st.vanilla();
        int off = van ? 4 : 3;
        // Full height is rows plus top and bottom padding, e.g. 10 rows in the non-vanilla style
        // give 10·18 + 3·2 = 186 px.
        int fullH = rows * ITEM_H + off * 2;
        int h = Math.max(4, Math.round(fullH * ea));
        // A closing menu is never settled, so rows stop taking hover and clicks as soon as the
        // close begins.
        boolean settled = this.open && a > 0.6f;
        this.lx = x;
        this.ly = y;
        this.lw = w;
        this.lh = h;
        // Grow + fade: the card animates its bounds (clipping the rows) while the content only
        // hit-tests once close to settled — a half-open list never eats clicks.
        int in = van ? 4 : 0;
        if (van) {
            this.st.popup(g, x, y, w, h, alpha);
        } else {
            this.st.card(g, x, y, w, h, alpha);
        }
        // Clips rows to the panel's current animated height, inset 4 px in the vanilla style to
        // stay inside its frame.
        g.enableScissor(x + in, y + in, x + w - in, y + h - in);
        if (entries.isEmpty()) {
            this.st.text(g, font, t("screen.voxymapaddon.dimension.scanning"), x + 8, y + off + 5,
                    this.st.color(UiStyle.Role.MUTED), alpha);
            g.disableScissor();
            return;
        }
        MapWorlds.Entry viewed = this.host.viewedEntry();
        // Clamps the stored scroll in case the list has shrunk since it was last scrolled.
        int first = Math.min(this.scroll, Math.max(0, entries.size() - rows));
        // Only the vanilla style narrows the rows to make room for its scrollbar.
        int sb = van && entries.size() > rows ? this.st.scrollbarWidth() + 2 : 0;
        int rx = x + (van ? 4 : 2);
        int rw = w - (van ? 8 : 4) - sb;
        for (int i = 0; i < rows && first + i < entries.size(); i++) {
            MapWorlds.Entry e = entries.get(first + i);
            int ry = y + off + i * ITEM_H;
            // When the host has no viewed entry, the level the player is in is marked as selected.
            boolean selected = viewed == null ? e.current() : e.key().equals(viewed.key());
            boolean over = settled && mx >= rx && mx < rx + rw && my >= ry && my < ry + ITEM_H;
            // Hover state is kept per entry key, so each row fades on its own.
            float hv = this.st.ease(this.fx, "row" + e.key(), over ? 1f : 0f, Ui.HOVER_MS);
            if (selected) {
                if (van) {
                    this.st.rowSelected(g, rx, ry, rw, ITEM_H, alpha);
                } else {
                    this.st.chip(g, rx, ry, rw, ITEM_H, 1f, 0f, alpha);
                }
            } else {
                this.st.rowHover(g, rx, ry, rw, ITEM_H, hv, alpha);
            }
            glyph(g, rx + 6, ry + 5, accentOf(e.key().dimension()),
                    alpha * (e.hasData() ? 1f : 0.5f));
            int color = this.st.color(e.hasData() ? UiStyle.Role.TEXT : UiStyle.Role.FAINT);
            this.st.text(g, font, rowText(e), rx + 20, ry + 5, color, alpha);
            String note = rowNote(e);
            if (!note.isEmpty()) {
                this.st.text(g, font, note, rx + rw - font.width(note) - 6, ry + 5,
                        this.st.color(e.current() ? UiStyle.Role.ACCENT : UiStyle.Role.FAINT), alpha);
            }
            // Only hit-testable once mostly open.
            if (settled) {
                // Closes the menu before handing the entry to the host.
                this.hits.add(new Hit(rx, ry, rx + rw, ry + ITEM_H, () -> {
                    this.open = false;
                    this.host.viewDimension(e);
                }));
            }
        }
        // Thumb height and position scale with the visible share of the list. With 20 entries, 10
        // rows and a 180-px track, the thumb is 90 px tall; at first = 5 it sits 90·5/10 = 45 px
        // down.
        if (entries.size() > rows) {
            int trackH = fullH - off * 2;
            int thumbH = Math.max(8, trackH * rows / entries.size());
            int thumbY = y + off + (trackH - thumbH) * first / Math.max(1, entries.size() - rows);
            if (van) {
                this.st.scrollbar(g, x + w - 4 - this.st.scrollbarWidth(),
                        y + off, y + off + trackH, thumbY, thumbH, alpha);
            } else {
                g.fill(x + w - 3, thumbY, x + w - 2, thumbY + thumbH, Ui.withAlpha(0x50FFFFFF, alpha));
            }
        }
        g.disableScissor();
    }

    private String rowText(MapWorlds.Entry e) {
        // Label with its detail appended after a middle dot when the detail is present, matching
        // the bar's label.
        return e.detail().isEmpty() ? e.label() : e.label() + " · " + e.detail();
    }

    private String rowNote(MapWorlds.Entry e) {
        // The current level is noted as here; other levels get a note only when they have no map
        // data.
        if (e.current()) {
            return t("screen.voxymapaddon.dimension.here");
        }
        return e.hasData() ? "" : t("screen.voxymapaddon.dimension.no_map");
    }
}
