/*
 * Renders a shape-drawing side panel in immediate mode and turns mouse and keyboard input into
 * edits of one ShapeDraft, which the map's pointer tools can also move or resize through
 * mapPointer. Each render lays out a pinned header, then either the editing form or the current
 * world's saved-shape list inside a clipped, eased scroll viewport. While drawing, it records
 * every clickable rectangle with its action as a Hit. mouseClicked searches those hits from
 * last-added to first: sliders and text fields act on press, and other widgets fire from
 * mouseReleased only if the cursor is still inside. Text inputs edit raw strings in a buffer map
 * that are parsed into the draft as typed and refreshed from the draft while unfocused, so input
 * only reaches widgets recorded by the latest render.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.shapes.ShapeDraft;
import dev.meldario.voxymapaddon.client.shapes.ShapeParams;
import dev.meldario.voxymapaddon.client.shapes.ShapeRecord;
import dev.meldario.voxymapaddon.client.shapes.ShapeSampler;
import dev.meldario.voxymapaddon.client.shapes.ShapeStore;
import dev.meldario.voxymapaddon.client.shapes.ShapeType;
import dev.meldario.voxymapaddon.client.shapes.ShareCode;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The shape-draw panel: a shape-type grid, width/height inputs, sliders, colour
 * swatches, a point summary and a "saved shapes" list mode with clear-all.
 * The map tools move or resize the active draft through {@link #mapPointer}.
 */
public final class ShapesPanel {

    /** Side effects the host must provide — the panel renders but doesn't know IO. */
    public interface Host {
        /** The current world id (scopes the saved-shapes list). */
        String worldId();

        /** The player's current Y, for drawShape's Y choice. */
        int playerY();

        /** A chat line (drawn / clear-all / copied / pasted feedback). */
        void message(String text);
    }

    private final Minecraft mc = Minecraft.getInstance();
    private final Host host;
    /**
     * Shared by every ease and spring call; keys built by k keep each widget's entry distinct.
     */
    private final Fx fx = new Fx();

    /**
     * Created on the first open from config and kept across close and reopen, so type, size and
     * colour survive closing; render and the input paths only touch it once open has run.
     */
    private ShapeDraft draft;
    private boolean open;
    /** Form ↔ saved list. */
    private boolean showList;

    /** Text buffers backing the focused inputs (id → raw text). */
    private final Map<String, String> buffers = new HashMap<>();
    /**
     * Id of the text input that owns the keyboard ("w", "h", "x", "z", "name" or "sym"), or null;
     * set by a field's hit on press and cleared by any click, escape/enter or close.
     */
    private String focus;
    /**
     * Id of the slider being dragged ("rot" or "dens"); set on press, followed by mouseDragged and
     * cleared on release.
     */
    private String dragId;
    /** First click per frame wins: topmost rect containing the cursor. */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Panel rectangle from the latest render; contains and the hit tests use it, so before the
     * first render every value is zero and contains is false.
     */
    private int px, py, pw, ph;
    /**
     * Fade factor that c multiplies into every colour; recomputed each render from the caller's
     * alpha and the open animation.
     */
    private float alpha = 1f;
    /** When the panel was opened, for the open animation. */
    private long openedAt;
    /** Clear-all asks for a second click until this time. */
    private long confirmUntil;

    public ShapesPanel(Host host) {
        this.host = host;
    }

    public boolean isOpen() {
        return open;
    }

    public ShapeDraft draft() {
        return draft;
    }

    public int tool() {
        return tool;
    }

    /**
     * Reuses an existing draft and only recentres it. The buffers are cleared and then refilled by
     * syncBuffers on the next render, and scroll jumps to the top without easing.
     */
    public void open(int centerX, int centerZ) {
        this.open = true;
        this.openedAt = System.nanoTime();
        if (draft == null) draft = ShapeDraft.fromConfig(centerX, centerZ);
        else draft.setCenter(centerX, centerZ);
        buffers.clear();
        scrollTarget = 0;
        scroll = 0;
    }

    public void toggle(int centerX, int centerZ) {
        if (open) close();
        else open(centerX, centerZ);
    }

    /**
     * The draft is kept; dropping focus and drag stops keys and drags from still being routed to
     * the panel.
     */
    public void close() {
        open = false;
        focus = null;
        dragId = null;
    }

    /** Whether a screen-space point is over this panel (so the map ignores it). */
    public boolean contains(double mx, double my) {
        // Uses half-open bounds from the last render, so the right and bottom edges belong to
        // whatever lies outside.
        return open && mx >= px && mx < px + pw && my >= py && my < py + ph;
    }

    /** Whether a text field owns the keyboard. */
    public boolean hasFocus() {
        return focus != null;
    }

    // ---- panel-local helpers: strings, styles ----

    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    private static String t(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private static UiStyle st() {
        return UiStyles.current();
    }

    /** Eased value through the active style's motion gate. */
    private float ease(Object key, float target, float ms) {
        return st().ease(fx, key, target, ms);
    }

    /** Spring-eased value (overshoot/settle) through the style's gate. */
    private float spring(Object key, float target, float response, float damping) {
        return st().spring(fx, key, target, response, damping);
    }

    /** Chrome text colour, overridable by vanilla presentation. */
    private static int txt(int aell, int vanilla) {
        return st().vanilla() ? vanilla : aell;
    }

    /** Applies the panel's current (fading) alpha to a colour. */
    private int c(int color) {
        return Ui.withAlpha(color, alpha);
    }

    /**
     * Scales the panel fade by k as well; for example, k = 0.5 at full panel alpha gives half
     * opacity.
     */
    private int c(int color, float k) {
        return Ui.withAlpha(color, alpha * k);
    }

    /** Model key for Fx. */
    private static Object k(Object... parts) {
        // Arrays.asList compares element by element, so a key rebuilt each frame from the same
        // parts, such as k("cell", type), reaches the same entry.
        return Arrays.asList(parts);
    }

    /**
     * Drops characters from the end until the prefix plus an ellipsis fits max pixels, always
     * keeping at least one character, and returns a string that already fits unchanged. Each step
     * re-measures the whole prefix, so the cost grows with how much is cut.
     */
    private String fit(String s, int max) {
        Font f = mc.font;
        if (f.width(s) <= max) return s;
        int n = s.length();
        while (n > 1 && f.width(s.substring(0, n) + "…") > max) n--;
        return s.substring(0, Math.max(1, n)) + "…";
    }

    /** A point received from the map; moves or resizes the draft per the active tool. */
    public boolean mapPointer(int blockX, int blockZ) {
        // Pan returns false so the map keeps the point for its own panning; move and resize
        // consume it.
        if (!open || tool == TOOL_PAN) return false;
        if (tool == TOOL_MOVE) draft.setCenter(blockX, blockZ);
        else draft.setCorner(blockX, blockZ);
        // Mirrors the new centre or size into the unfocused inputs at once rather than on the next
        // render.
        syncBuffers();
        return true;
    }

    /** Push draft values into any unfocused buffer so inputs track tool drags. */
    private void syncBuffers() {
        // A focused buffer is never overwritten, so the text being edited is not replaced by the
        // draft's formatting of it mid-typing.
        if (!"w".equals(focus)) buffers.put("w", ShapeDraft.fmt(draft.width));
        if (!"h".equals(focus)) buffers.put("h", ShapeDraft.fmt(draft.height));
        if (!"x".equals(focus)) buffers.put("x", Integer.toString(draft.centerX));
        if (!"z".equals(focus)) buffers.put("z", Integer.toString(draft.centerZ));
        if (!"name".equals(focus)) buffers.put("name", draft.name);
        if (!"sym".equals(focus)) buffers.put("sym", draft.symbol);
    }

    // ---- rendering ----

    /** The map tools. */
    public static final int TOOL_PAN = 0;

    public static final int TOOL_MOVE = 1;
    public static final int TOOL_SIZE = 2;

    /**
     * Active map tool, one of the three constants above, starting on move; it changes only through
     * the tool selector's hits.
     */
    private int tool = TOOL_MOVE;

    /** Viewport scroll state and the height the panel body wants. */
    private float scroll, scrollTarget, contentHeight;
    /**
     * Vertical bounds of the clipped area from the latest render; mouseClicked ignores hits
     * outside them except the close button.
     */
    private int viewTop, viewBottom;

    /**
     * Render the panel into the given column.
     * Content taller than the viewport scrolls.
     */
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int availableHeight, float alpha) {
        if (!open) return;
        fx.frame();
        boolean vanilla = st().vanilla();
        // cubic ease-out over 240 ms after opening; vanilla skips the animation
        float progress = vanilla ? 1f : Math.min(1f, (System.nanoTime() - openedAt) / 2.4e8f);
        // For example, at 120 ms progress is 0.5, so openEase is 1 − 0.5³ = 0.875 and the panel
        // slides round(0.125 × 12) = 2 px.
        float openEase = 1f - (1f - progress) * (1f - progress) * (1f - progress);
        // The caller's alpha is clamped to 0..1 before the open fade multiplies it.
        this.alpha = Math.max(0f, Math.min(1f, alpha)) * openEase;
        // Hits are rebuilt from scratch each frame, so only widgets drawn this frame can be
        // clicked.
        hits.clear();
        // Refreshes the unfocused inputs before drawing so they show the draft as changed by
        // tools, paste or other fields.
        syncBuffers();

        this.px = x;
        this.pw = w;
        int pad = 12;
        // List mode reserves 60 px for the back/clear row plus 34 px per record, counting at least
        // one row so the empty message fits. For example, 3 records give 162. The form is 318 px
        // plus 37 per row of the shape grid, in the columns drawForm fits to the width.
        int cols = Math.max(4, (w - pad * 2) / 37);
        float content = showList ? 60f + 34f * Math.max(1, ShapeStore.get().forWorld(host.worldId()).size())
                : 318f + 37f * ((ShapeType.values().length + cols - 1) / cols);
        this.contentHeight = content;
        // The height is the content plus 54 px of chrome, capped at availableHeight; when it is
        // capped, the body scrolls.
        this.ph = (int) Math.min(availableHeight, content + 54);
        this.py = y;
        int slide = vanilla ? 0 : Math.round((1f - openEase) * 12);

        g.pose().pushMatrix();
        g.pose().translate(0, -slide);

        // --- header (pinned) ---
        Ui.Accent ac = Ui.PINK_SHAPES;
        if (vanilla) {
            st().bigPanel(g, px, py, pw, ph, this.alpha);
            g.text(mc.font, t("voxymap.shapes.title"), px + pad, py + 15, -1);
            st().headerSeparator(g, px, py + 36, pw, this.alpha);
        } else {
            Shape.glass(g, px, py, pw, ph, 6, c(0xDC121215), Shape.KIND_PANEL);
            Glyphs.cube(g, px + pad + 10, py + 22, 8f, ac, this.alpha);
            g.text(mc.font, Component.literal(t("voxymap.shapes.title")).withStyle(ChatFormatting.BOLD),
                    px + pad + 28, py + 14, c(0xFFE8E8EC));
        }
        // Drawn before the scissor is set, so the close button is never clipped by the viewport.
        closeButton(g, mx, my);

        // --- scrolling viewport ---
        this.viewTop = py + 40;
        this.viewBottom = py + ph - 8;
        float maxScroll = Math.max(0f, content - (viewBottom - viewTop));
        // Clamping here rather than in mouseScrolled lets the wheel push the target past the ends
        // for one frame only; for example, 400 px of content in a 200 px view gives maxScroll 200.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        scroll = ease("scroll", scrollTarget, 90f);

        // Clipping keeps scrolled widgets from drawing over the header; their hits are filtered
        // separately in mouseClicked.
        g.enableScissor(px + 2, viewTop, px + pw - 2, viewBottom);
        // The content origin is the view top minus the scroll, so scrolling 50 px moves every
        // widget up 50 px.
        if (showList) drawList(g, mx, my, (int) (viewTop - scroll), pad);
        else drawForm(g, mx, my, (int) (viewTop - scroll), pad);
        g.disableScissor();

        // vanilla scrollbar
        if (vanilla && maxScroll > 0) {
            int track = viewBottom - viewTop;
            // The thumb is sized to the visible share with an 18 px minimum; a 200 px track over
            // 400 px of content gives 100 px.
            int thumbH = Math.max(18, (int) ((float) track * track / content));
            // The thumb travels the free track in proportion to scroll / maxScroll.
            int thumbY = viewTop + (int) ((track - thumbH) * (scroll / maxScroll));
            st().scrollbar(g, px + pw - st().scrollbarWidth() - 2, viewTop, viewBottom, thumbY, thumbH, this.alpha);
        }

        g.pose().popMatrix();
    }

    /**
     * A 22 px square in the header, 12 px from the right edge; its "close" id is the only hit
     * mouseClicked accepts outside the viewport.
     */
    private void closeButton(GuiGraphicsExtractor g, int mx, int my) {
        int bx = px + pw - 12 - 22, by = py + 10;
        boolean over = mx >= bx && mx < bx + 22 && my >= by && my < by + 22;
        if (st().vanilla()) {
            st().labelButton(g, mc.font, bx, by, 22, 22, "×", over ? 1f : 0f, true, alpha);
            hits.add(new Hit(bx, by, bx + 22, by + 22, "close", this::close));
            return;
        }
        float hv = ease("close", over ? 1f : 0f, Ui.HOVER_MS);
        Shape.fill(g, bx, by, 22, 22, 11, c(Ui.mix(0x10FFFFFF, 0x14FFFFFF, hv)));
        g.centeredText(mc.font, "×", bx + 11, by + 7, c(0xFFE8E8EC));
        hits.add(new Hit(bx, by, bx + 22, by + 22, "close", this::close));
    }

    /**
     * Lays the form out top-down with a running y. The fixed row advances plus the last 26 px
     * button row total 318 px, the constant render uses for its height estimate, so changing a
     * row's advance shifts the scroll range.
     */
    private void drawForm(GuiGraphicsExtractor g, int mx, int my, int y0, int pad) {
        int x = px + pad, w = pw - pad * 2;
        int y = y0;

        // shape-type grid
        ShapeType[] types = ShapeType.values();
        int cell = 34, cols = Math.max(4, w / (cell + 3));
        for (int i = 0; i < types.length; i++) {
            int cx = x + (i % cols) * (cell + 3), cy = y + (i / cols) * (cell + 3);
            shapeCell(g, mx, my, types[i], cx, cy, cell);
        }
        // Advances by the number of grid rows, rounded up, plus a 6 px gap; for example, 10 types
        // in 6 columns make 2 rows, or 74 px.
        y += ((types.length + cols - 1) / cols) * (cell + 3) + 6;

        // width/height inputs + lock toggle
        int half = (w - 40 - 8) / 2;
        label(g, t("voxymap.shapes.width_short"), x, y + 7);
        field(g, mx, my, "w", x + 14, y, half - 14, true, false);
        label(g, t("voxymap.shapes.height_short"), x + half + 6, y + 7);
        field(g, mx, my, "h", x + half + 20, y, half - 14, true, false);
        lock(g, mx, my, x + w - 30, y);
        y += 32;

        // rotation slider
        slider(
                g,
                mx,
                my,
                "rot",
                x,
                y,
                w,
                t("voxymap.shapes.rotation", draft.rotation),
                draft.rotation / 359f,
                Ui.PINK_SHAPES);
        y += 30;

        // density row (count/spacing chip swap)
        densityRow(g, mx, my, x, y, w);
        y += 30;
        colors(g, mx, my, x, y, w);
        y += 32;

        // name + symbol inputs
        int nameW = w - 64;
        field(g, mx, my, "name", x, y, nameW, false, false);
        field(g, mx, my, "sym", x + nameW + 6, y, 58, false, false);
        y += 32;

        // X / Z inputs + center-on-player button
        int cw = (w - 36 - 12) / 2;
        label(g, "X", x, y + 7);
        field(g, mx, my, "x", x + 12, y, cw - 8, true, true);
        label(g, "Z", x + cw + 8, y + 7);
        field(g, mx, my, "z", x + cw + 20, y, cw - 8, true, true);
        // Recentres on the player, then refreshes the unfocused X and Z inputs.
        iconButton(g, mx, my, "player", x + w - 30, y, "@", t("voxymap.shapes.center_player"), () -> {
            draft.centerAtPlayer();
            syncBuffers();
        });
        y += 34;

        // tool selector + live summary
        tools(g, mx, my, x, y, w);
        y += 34;
        // The summary and the capped warning below it are re-read from the draft every frame, so
        // they follow every edit.
        String summary = t("voxymap.shapes.summary.points", draft.pointCount())
                + " · "
                + t("voxymap.shapes.summary.size", ShapeDraft.fmt(draft.width), ShapeDraft.fmt(draft.height));
        // Switches to the warning colour when the draft reports its points capped, and then adds a
        // second line quoting ShapeSampler.MAX_POINTS.
        g.text(
                mc.font,
                fit(summary, w),
                x + 2,
                y,
                c(draft.capped() ? txt(Ui.AMBER.top(), 0xFFFFFF55) : txt(0xFF9A9AA6, 0xFFA0A0A0)));
        if (draft.capped())
            g.text(
                    mc.font,
                    fit(t("voxymap.shapes.map.capped", ShapeSampler.MAX_POINTS), w),
                    x + 2,
                    y + 11,
                    c(txt(Ui.AMBER.top(), 0xFFFFFF55)));
        y += 26;

        // footer buttons
        button(g, mx, my, "draw", x, y, w, 30, t("voxymap.shapes.draw"), Ui.PINK_SHAPES, true, this::drawShape);
        y += 36;
        // Three equal buttons with two 4 px gaps, so each is (w − 8) / 3 wide.
        int third = (w - 8) / 3;
        button(g, mx, my, "copy", x, y, third, 26, "⧉", Ui.PURPLE, false, this::copyCode);
        button(g, mx, my, "paste", x + third + 4, y, third, 26, "⇩", Ui.PURPLE, false, this::pasteCode);
        // The count is re-read from the store every frame, so it follows removals made from the
        // list.
        int listCount = ShapeStore.get().forWorld(host.worldId()).size();
        // Switching modes resets only the target, so the view eases back to the top.
        button(g, mx, my, "list", x + (third + 4) * 2, y, third, 26, "≡ " + listCount, Ui.BLUE, false, () -> {
            showList = true;
            scrollTarget = 0;
        });
    }

    private void drawList(GuiGraphicsExtractor g, int mx, int my, int y0, int pad) {
        int x = px + pad, w = pw - pad * 2;
        int y = y0;
        // back + clear-all
        button(g, mx, my, "back", x, y, 120, 26, t("voxymap.shapes.back"), Ui.PURPLE, false, () -> {
            showList = false;
            scrollTarget = 0;
        });
        // Only records for the host's current world are listed and cleared.
        List<ShapeRecord> records = ShapeStore.get().forWorld(host.worldId());
        // Clear-all takes two clicks. The first opens a 3-second window in which the button shows
        // the confirm text, and a second click inside that window removes everything for the
        // world. After the window closes, the next click starts over.
        boolean confirming = System.currentTimeMillis() < confirmUntil;
        String clear =
                confirming ? t("voxymap.shapes.clear_all.confirm", records.size()) : t("voxymap.shapes.clear_all", records.size());
        // The button fits its label plus 26 px but always leaves 128 px for the back button and
        // the gap.
        int cw = Math.min(w - 128, mc.font.width(clear) + 26);
        button(g, mx, my, "clear", x + w - cw, y, cw, 26, clear, Ui.RED, false, () -> {
            if (System.currentTimeMillis() < confirmUntil) {
                int removed = ShapeStore.get().removeAll(host.worldId());
                confirmUntil = 0;
                host.message(t("voxymap.shapes.cleared", records.size(), removed));
            } else {
                confirmUntil = System.currentTimeMillis() + 3000;
            }
        });
        y += 36;

        // For an empty world only the message is drawn, in the one row render already reserves
        // through max(1, size).
        if (records.isEmpty()) {
            g.text(
                    mc.font,
                    fit(t("voxymap.shapes.list.empty"), w),
                    x + 4,
                    y + 6,
                    c(txt(0xFF787885, 0xFFA0A0A0)));
            return;
        }
        // Rows are 30 px tall and 34 px apart, matching render's per-record estimate.
        for (ShapeRecord r : records) {
            boolean over = mx >= x && mx < x + w && my >= y && my < y + 30;
            float hv = ease(k("rec", r.id), over ? 1f : 0f, Ui.HOVER_MS);
            if (st().vanilla()) {
                g.fill(x, y, x + w, y + 30, c(0xff000000));
                g.outline(x, y, w, 30, c(over ? 0xffffffff : 0xff808080));
            } else {
                Shape.fill(g, x, y, w, 30, 3, c(Ui.mix(0x10FFFFFF, 0x14FFFFFF, hv)));
            }
            g.text(
                    mc.font,
                    fit(r.displayName + " · " + r.waypointIds.size(), w - 90),
                    x + 10,
                    y + 5,
                    c(txt(0xFFE8E8EC, 0xffffffff)));
            g.text(
                    mc.font,
                    fit(
                            t(
                                    "voxymap.shapes.list.entry",
                                    r.waypointIds.size(),
                                    r.centerX,
                                    r.centerZ,
                                    r.shapeType),
                            w - 90),
                    x + 10,
                    y + 17,
                    c(txt(0xFF787885, 0xFFA0A0A0)));
            // Button ids embed r.id so each row's hit and press animation stay distinct.
            button(
                    g,
                    mx,
                    my,
                    "cp" + r.id,
                    x + w - 78,
                    y + 3,
                    24,
                    24,
                    "⧉",
                    Ui.PURPLE,
                    false,
                    () -> {
                        // The share code goes to the clipboard and is also echoed in the chat
                        // message.
                        mc.keyboardHandler.setClipboard(ShareCode.encode(r));
                        host.message(t("voxymap.shapes.copied", ShareCode.encode(r)));
                    });
            button(
                    g,
                    mx,
                    my,
                    "rm" + r.id,
                    x + w - 50,
                    y + 3,
                    46,
                    24,
                    "✕",
                    Ui.RED,
                    false,
                    () -> {
                        // Reports the count the store returns; the row disappears on the next
                        // frame because the records are re-read each render.
                        int removed = ShapeStore.get().remove(r);
                        host.message(t("voxymap.shapes.erased", r.displayName, removed));
                    });
            y += 34;
        }
    }

    private void label(GuiGraphicsExtractor g, String text, int x, int y) {
        g.text(mc.font, text, x, y, c(txt(0xFF9A9AA6, 0xFFA0A0A0)));
    }

    /**
     * Selection and hover are eased per type key, so changing type cross-fades the old and new
     * cells.
     */
    private void shapeCell(GuiGraphicsExtractor g, int mx, int my, ShapeType type, int cx, int cy, int size) {
        boolean sel = type == draft.type;
        boolean over = mx >= cx && mx < cx + size && my >= cy && my < cy + size;
        float hv = ease(k("cell", type), over ? 1f : 0f, Ui.HOVER_MS);
        float on = ease(k("cell-on", type), sel ? 1f : 0f, 260f);
        Ui.Accent ac = Ui.PINK_SHAPES;
        if (st().vanilla()) {
            st().selectedButton(g, mc.font, cx, cy, size, size, "", over ? 1f : 0f, sel, true, alpha);
        } else {
            Shape.fill(g, cx, cy, size, size, 3, c(Ui.mix(0x10FFFFFF, Ui.withAlpha(ac.left(), 0.35f), on)));
            Shape.stroke(
                    g,
                    cx,
                    cy,
                    size,
                    size,
                    3,
                    1,
                    c(Ui.mix(Ui.withAlpha(0xffffffff, 0.1f + 0.2f * hv), ac.top(), on)));
        }
        // the shape's normalised points as a little scatter
        int dot = st().vanilla() ? (sel ? 0xFFFFFF55 : 0xffffffff) : (sel ? ac.top() : (type.isHeart() ? 0xFFE38AA0 : 0xFFD8DEE6));
        // kx leaves a 5 px margin: a 34 px cell gives kx = 12, so a preview point at ±1 lands 12
        // px from the cell centre.
        double kx = (size - 10) / 2.0;
        for (double[] p : dots(type)) {
            int dx = cx + size / 2 + (int) Math.round(p[0] * kx);
            int dy = cy + size / 2 + (int) Math.round(p[1] * kx);
            g.fill(dx, dy, dx + 1, dy + 1, c(dot));
        }
        // A press arms this selection, and on release the draft changes type and the unfocused
        // inputs are refreshed from it.
        hits.add(new Hit(cx, cy, cx + size, cy + size, "cell" + type.id(), () -> {
            draft.selectType(type);
            syncBuffers();
        }));
    }

    /**
     * Preview points per type, filled lazily by dots and shared by every panel; entries are never
     * cleared.
     */
    private static final Map<ShapeType, List<double[]>> DOTS = new EnumMap<>(ShapeType.class);

    /** Normalised sample points for a type (cached; preview via ShapeSampler). */
    private static List<double[]> dots(ShapeType t) {
        // Samples each type once with fixed parameters (1000 units wide, the type's default
        // aspect, COUNT density with 44), then divides by 500, half that width, so the preview
        // does not depend on the draft.
        return DOTS.computeIfAbsent(t, type -> {
            ShapeSampler.Result r = ShapeSampler.sample(new ShapeParams(
                    type,
                    0,
                    0,
                    1000.0,
                    1000.0 * type.defaultAspect(),
                    0.0,
                    ShapeParams.DensityMode.COUNT,
                    44,
                    0.0));
            List<double[]> out = new ArrayList<>();
            for (ShapeSampler.Point p : r.points()) {
                out.add(new double[] {p.x() / 500.0, p.z() / 500.0});
            }
            return out;
        });
    }

    /**
     * Draws a 24 px input that shows its buffer trimmed to fit; the caret sits after the shown
     * text, so on a trimmed value it follows the ellipsis.
     */
    private void field(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            String id,
            int x,
            int y,
            int w,
            boolean numeric,
            boolean allowMinus) {
        boolean focused = id.equals(focus);
        boolean over = mx >= x && mx < x + w && my >= y && my < y + 24;
        float f = ease(k("fld", id), focused ? 1f : 0f, 110f);
        float hv = ease(k("fldh", id), over ? 1f : 0f, Ui.HOVER_MS);
        boolean vanilla = st().vanilla();
        if (vanilla) {
            st().field(g, x, y, w, 24, focused || over ? 1f : 0f, alpha);
        } else {
            Shape.fill(g, x, y, w, 24, 3, c(Ui.mix(0x40000000, 0x66000000, hv)));
            Shape.stroke(
                    g,
                    x,
                    y,
                    w,
                    24,
                    3,
                    1,
                    c(Ui.mix(0x40ffffff, Ui.PINK_SHAPES.top(), f)));
        }
        String value = buffers.getOrDefault(id, "");
        String shown = fit(value, w - 18);
        g.text(mc.font, shown, x + 9, y + 8, c(txt(0xFFE8E8EC, 0xffe0e0e0)));
        // The caret blinks on the wall clock: shown for 500 ms, then hidden for 500 ms.
        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cx = x + 9 + mc.font.width(shown);
            g.fill(cx, y + 6, cx + 1, y + 18, c(txt(Ui.PINK_SHAPES.top(), 0xffffffff)));
        }
        // Runs on press, because mouseClicked runs "f-" hits at once; from then on keyPressed and
        // charTyped route input to this id.
        hits.add(new Hit(x, y, x + w, y + 24, "f-" + id, () -> {
            focus = id;
            fieldNumeric = numeric;
            fieldAllowMinus = allowMinus;
        }));
    }

    /**
     * Toggles the draft's aspect lock; the glyph and tooltip show the current state, and the
     * unfocused inputs are refreshed afterwards.
     */
    private void lock(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        boolean on = draft.lockAspect;
        float k = ease("lock", on ? 1f : 0f, 260f);
        iconButtonState(
                g,
                mx,
                my,
                "lock",
                x,
                y,
                on ? "=" : "≠",
                on ? t("voxymap.shapes.lock.on") : t("voxymap.shapes.lock.off"),
                k,
                () -> {
                    draft.setLockAspect(!draft.lockAspect);
                    syncBuffers();
                });
    }

    private void iconButton(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            String id,
            int x,
            int y,
            String glyph,
            String tip,
            Runnable click) {
        iconButtonState(g, mx, my, id, x, y, glyph, tip, 0f, click);
    }

    /**
     * on blends the fill toward the accent; in vanilla any value above 0.5 draws as selected, so
     * the lock's eased state flips halfway through its transition.
     */
    private void iconButtonState(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            String id,
            int x,
            int y,
            String glyph,
            String tip,
            float on,
            Runnable click) {
        boolean over = mx >= x && mx < x + 26 && my >= y && my < y + 24;
        if (st().vanilla()) {
            st().selectedButton(g, mc.font, x, y, 26, 24, glyph, over ? 1f : 0f, on > 0.5f, true, alpha);
            hits.add(new Hit(x, y, x + 26, y + 24, "ib-" + id, click));
            return;
        }
        float hv = ease(k("ib", id), over ? 1f : 0f, Ui.HOVER_MS);
        Shape.fill(g, x, y, 26, 24, 3, c(Ui.mix(Ui.mix(0x10FFFFFF, 0x14FFFFFF, hv), Ui.withAlpha(Ui.PINK_SHAPES.left(), 0.45f), on)));
        g.centeredText(mc.font, glyph, x + 13, y + 8, c(0xFFE8E8EC));
        hits.add(new Hit(x, y, x + 26, y + 24, "ib-" + id, click));
    }

    private void slider(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            String id,
            int x,
            int y,
            int w,
            String text,
            float value,
            Ui.Accent ac) {
        // The vanilla track is inset 4 px at each side for dragSlider's mapping, while the styled
        // track uses x + 3 and w − 6.
        if (st().vanilla()) {
            boolean dragging = id.equals(dragId);
            boolean overV = mx >= x && mx < x + w && my >= y && my < y + 20;
            st().sliderWithValue(g, mc.font, x, y, w, 20, Math.max(0, Math.min(1, value)), dragging || overV ? 1f : 0f, fit(text, w - 12), alpha);
            sliderBounds.put(id, new int[] {x + 4, w - 8});
            // The press handler maps the mx captured when this frame was drawn; mouseDragged
            // supplies live positions after that.
            hits.add(new Hit(x, y, x + w, y + 20, "sl-" + id, () -> {
                dragId = id;
                dragSlider(id, mx);
            }));
            return;
        }
        g.text(mc.font, fit(text, w), x + 2, y, c(0xFF9A9AA6));
        int ty = y + 16, tw = w - 6;
        boolean drag = id.equals(dragId);
        boolean over = mx >= x && mx < x + w && my >= ty - 6 && my < ty + 12;
        float grow = ease(k("sl", id), drag || over ? 1f : 0f, 140f);
        // The track thickens from 5 to 9 px and the knob radius grows from 7 to 8.5 as grow goes
        // from 0 to 1 on hover or drag.
        float th = 5 + 4 * grow;
        Shape.fill(g, x + 3, ty + 3 - th / 2f, tw, th, th / 2f, c(0x18ffffff));
        // value is clamped to 0..1 before it sizes the fill, so the knob stays on the track.
        float fillW = Math.max(0, Math.min(1, value)) * tw;
        Shape.fill(g, x + 3, ty + 3 - th / 2f, fillW, th, th / 2f, c(ac.left()));
        float tr = 7 + 1.5f * grow;
        Shape.fill(g, x + 3 + fillW - tr, ty + 3 - tr, tr * 2, tr * 2, tr, c(0xFFF4F4FA));
        sliderBounds.put(id, new int[] {x + 3, tw});
        hits.add(new Hit(x, ty - 6, x + w, ty + 14, "sl-" + id, () -> {
            dragId = id;
            dragSlider(id, mx);
        }));
    }

    /**
     * Track left edge and width per slider id, written on each render so dragSlider can turn a
     * mouse x into 0..1; a slider not yet drawn has no entry and is ignored.
     */
    private final Map<String, int[]> sliderBounds = new HashMap<>();

    private void dragSlider(String id, double mouseX) {
        int[] b = sliderBounds.get(id);
        if (b == null) return;
        // For example, with left 100, width 200 and the mouse at 150, v is 0.25 and rotation
        // becomes round(0.25 × 359) = 90.
        float v = (float) Math.max(0, Math.min(1, (mouseX - b[0]) / b[1]));
        switch (id) {
            case "rot" -> draft.setRotation(Math.round(v * 359f));
            case "dens" -> {
                int min = draft.densityMin(), max = draft.densityMax();
                // Maps onto the draft's current min..max; for example, min 4, max 44 and v 0.5
                // give 24.
                draft.setDensityValue(min + Math.round(v * (max - min)));
            }
            default -> {}
        }
    }

    /** Slider drag-follow; false while no slider owns the drag. */
    public boolean mouseDragged(double mx, double my) {
        // Only the x coordinate drives the slider; my is not used.
        if (dragId == null) return false;
        dragSlider(dragId, mx);
        return true;
    }

    /**
     * The chip toggles between count and spacing, and the slider fill is the value's position
     * within densityMin..densityMax, so 24 in 4..44 draws half full.
     */
    private void densityRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        boolean count = draft.densityMode == ShapeParams.DensityMode.COUNT;
        String text = count
                ? t("voxymap.shapes.density.count", draft.count)
                : t("voxymap.shapes.density.spacing", draft.spacing);
        int chipW = 44;
        button(g, mx, my, "dmode", x + w - chipW, y - 4, chipW, 22, count ? "#" : "↔", Ui.PINK_SHAPES, false, draft::toggleDensityMode);
        float v = (float) (draft.densityValue() - draft.densityMin())
                / (draft.densityMax() - draft.densityMin());
        slider(g, mx, my, "dens", x, y, w - chipW - 8, text, v, Ui.PINK_SHAPES);
    }

    private void colors(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        // Index −1 is the rainbow swatch drawn first, followed by one swatch per palette entry;
        // draft.colorIndex holds the chosen index.
        int[] palette = WaypointManager.palette();
        int n = palette.length + 1; // + rainbow
        // Swatches are at most 22 px and shrink to fit n of them with 4 px gaps; for example, 8
        // colours (n = 9) in 276 px stay at 22 because (276 − 32) / 9 = 27.
        int size = Math.min(22, (w - 4 * (n - 1)) / n);
        boolean vanilla = st().vanilla();
        for (int i = -1; i < palette.length; i++) {
            int cx = x + (i + 1) * (size + 4);
            boolean sel = draft.colorIndex == i;
            boolean over = mx >= cx && mx < cx + size && my >= y && my < y + size;
            float on = ease(k("col", i), sel ? 1f : 0f, 260f);
            float hv = ease(k("colh", i), over ? 1f : 0f, Ui.HOVER_MS);
            if (vanilla) {
                // plain swatch, selected = white ring, hover = grey ring
                g.fill(cx - 1, y - 1, cx + size + 1, y + size + 1,
                        c(sel ? 0xffffffff : (over ? 0xFFA0A0A0 : 0xff000000)));
                if (i == -1) {
                    for (int r = 0; r < 4; r++) {
                        int col = new int[] {0xFFEF4444, 0xFFFACC15, 0xFF22C55E, 0xFF3B82F6}[r];
                        g.fill(cx + r * size / 4, y, cx + (r + 1) * size / 4, y + size, c(col));
                    }
                } else g.fill(cx, y, cx + size, y + size, c(palette[i] | 0xff000000));
                int index = i;
                hits.add(new Hit(cx, y, cx + size, y + size, "col" + i, () -> draft.colorIndex = index));
                continue;
            }
            // A selected or hovered swatch grows 12% about its centre, so 22 px becomes 24.64 px
            // offset 1.32 px up and left; its hit stays the unscaled square.
            float grow = 1f + 0.12f * Math.max(on, hv);
            float s = size * grow;
            float ox = cx - (s - size) / 2f, oy = y - (s - size) / 2f;
            if (i == -1) {
                // rainbow: four colour quarters framed by a rounded ring
                for (int r = 0; r < 4; r++) {
                    int col = new int[] {0xFFEF4444, 0xFFFACC15, 0xFF22C55E, 0xFF3B82F6}[r];
                    Shape.fill(g, ox + r * s / 4f, oy, s / 4f + 1, s, 0, c(col));
                }
                Shape.stroke(g, ox, oy, s, s, s * 0.4f, 3f, c(0xF0121215));
            } else {
                Shape.fill(g, ox, oy, s, s, s * 0.35f, c(palette[i]));
            }
            // The white ring fades in with the selection ease and is skipped while it would be
            // nearly invisible.
            if (on > 0.02f) Shape.stroke(g, ox - 2, oy - 2, s + 4, s + 4, s * 0.45f, 1.5f, c(0xffffffff, on));
            int index = i;
            hits.add(new Hit(cx, y, cx + size, y + size, "col" + i, () -> draft.colorIndex = index));
        }
    }

    /** Three-tab tool selector: segmented track with a sliding pill. */
    private void tools(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        // Tab i sets tool to i, so the tab order has to match TOOL_PAN, TOOL_MOVE and TOOL_SIZE
        // (0, 1, 2).
        String[] names = {
            t("voxymap.shapes.map.tool.pan"),
            t("voxymap.shapes.map.tool.move"),
            t("voxymap.shapes.map.tool.resize")
        };
        // Three equal segments after 4 px of inset on each side.
        int seg = (w - 8) / 3;
        if (st().vanilla()) {
            for (int i = 0; i < 3; i++) {
                int sx = x + 4 + i * seg;
                boolean overV = mx >= sx && mx < sx + seg && my >= y && my < y + 26;
                st().selectedButton(
                        g, mc.font, sx, y, seg, 26, fit(names[i], seg - 6), overV ? 1f : 0f, i == tool, true, alpha);
                int index = i;
                hits.add(new Hit(sx, y, sx + seg, y + 26, "tool" + i, () -> tool = index));
            }
            return;
        }
        Shape.fill(g, x, y, seg * 3 + 8, 26, 4, c(0x40000000));
        Shape.stroke(g, x, y, seg * 3 + 8, 26, 4, 1, c(0x40ffffff));
        // The pill is spring-eased toward the selected tab's x, so switching tools slides it
        // across rather than jumping.
        float hx = spring("tool", x + 4 + tool * seg, 300, 0.72f);
        Shape.fill(g, hx, y + 3, seg, 20, 3, c(Ui.withAlpha(Ui.PINK_SHAPES.left(), 0.4f)));
        Shape.stroke(g, hx, y + 3, seg, 20, 3, 1, c(Ui.withAlpha(Ui.PINK_SHAPES.top(), 0.75f)));
        for (int i = 0; i < 3; i++) {
            int sx = x + 4 + i * seg;
            boolean over = mx >= sx && mx < sx + seg && my >= y && my < y + 26;
            // The selected tab gets no hover tint because it is already drawn at full brightness.
            float hv = ease(k("toolh", i), over && i != tool ? 1f : 0f, Ui.HOVER_MS);
            g.centeredText(
                    mc.font,
                    fit(names[i], seg - 6),
                    sx + seg / 2,
                    y + 9,
                    c(Ui.mix(i == tool ? 0xFFE8E8EC : 0xFF9A9AA6, 0xFFE8E8EC, hv)));
            int index = i;
            hits.add(new Hit(sx, y, sx + seg, y + 26, "tool" + i, () -> tool = index));
        }
    }

    /**
     * Vanilla draws a plain label button. Otherwise, primary buttons fill with the accent and
     * darken by up to 25% while pressed, and secondary ones tint toward the accent on hover or
     * press.
     */
    private void button(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            String id,
            int x,
            int y,
            int w,
            int h,
            String text,
            Ui.Accent ac,
            boolean primary,
            Runnable click) {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        if (st().vanilla()) {
            st().labelButton(g, mc.font, x, y, w, h, fit(text, w - 12), over ? 1f : 0f, true, alpha);
            hits.add(new Hit(x, y, x + w, y + h, "b-" + id, click));
            return;
        }
        float hv = ease(k("btn", id), over ? 1f : 0f, Ui.HOVER_MS);
        // pressedId is set by mouseClicked and cleared on release, so the press shading lasts
        // while the button is held.
        float press = ease(k("btnp", id), id.equals(pressedId) ? 1f : 0f, 80f);
        float r = 3f;
        if (primary) {
            int base = Ui.mix(ac.left(), ac.top(), hv * 0.5f);
            Shape.fill(g, x, y, w, h, r, c(Ui.darken(base, press * 0.25f)));
            Shape.stroke(g, x, y, w, h, r, 1, c(Ui.withAlpha(ac.top(), 0.8f)));
            g.centeredText(mc.font, fit(text, w - 12), x + w / 2, y + (h - 8) / 2, c(0xffffffff));
        } else {
            Shape.fill(g, x, y, w, h, r, c(Ui.mix(0x10FFFFFF, Ui.withAlpha(ac.left(), 0.3f), Math.max(hv, press))));
            Shape.stroke(g, x, y, w, h, r, 1, c(Ui.mix(0x40ffffff, ac.top(), hv)));
            g.centeredText(mc.font, fit(text, w - 12), x + w / 2, y + (h - 8) / 2, c(0xFFE8E8EC));
        }
        hits.add(new Hit(x, y, x + w, y + h, "b-" + id, click));
    }

    // ---- actions ----

    private void drawShape() {
        // Refuses fewer than three points with a message. Otherwise the draft writes its record
        // for this world at the player's Y, and the name and waypoint count are reported; a null
        // record produces no message.
        String world = host.worldId();
        if (draft.pointCount() < 3) {
            host.message(t("voxymap.shapes.too_few"));
            return;
        }
        ShapeRecord record = draft.drawInto(world, host.playerY());
        if (record != null)
            host.message(t("voxymap.shapes.map.drawn", record.displayName, record.waypointIds.size()));
    }

    private void copyCode() {
        String code = ShareCode.encode(draft);
        mc.keyboardHandler.setClipboard(code);
        host.message(t("voxymap.shapes.copied", code));
    }

    private void pasteCode() {
        // On success the inputs are refreshed from the pasted draft and the new centre is
        // reported; a false result only reports failure.
        if (ShareCode.apply(mc.keyboardHandler.getClipboard(), draft)) {
            syncBuffers();
            host.message(t("voxymap.shapes.pasted", draft.centerX, draft.centerZ));
        } else {
            host.message(t("voxymap.shapes.paste_failed"));
        }
    }

    // ---- input ----

    /** Handles a click inside the panel (clicks outside are left to the map). */
    public boolean mouseClicked(double mx, double my, int button) {
        // Any click clears focus first, and a field hit under the cursor sets it again, so
        // clicking elsewhere in the panel or outside it ends editing.
        if (!contains(mx, my)) {
            focus = null;
            return false;
        }
        focus = null;
        // Widgets scrolled past the viewport edge still have hits, and this check keeps their
        // clipped parts from reacting.
        boolean inView = my >= viewTop && my < viewBottom;
        // topmost hit first (close sits over the viewport edge); only the
        // viewport scrolls/clips, so only it blocks out-of-view widgets
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if ((hit.id().equals("close") || inView) && hit.contains(mx, my)) {
                pressedId = hit.id();
                // sliders and text fields act on press; everything else
                // fires on release
                if (!hit.id().startsWith("sl-") && !hit.id().startsWith("f-")) {
                    // Kept until mouseReleased, which runs it only if the release lands inside the
                    // same rectangle, so dragging off a button cancels it.
                    pending = hit;
                    return true;
                }
                hit.click().run();
                return true;
            }
        }
        return true; // consumed — don't let the map underneath react
    }

    /**
     * The hit armed by the last press that acts on release, or null.
     */
    private Hit pending;
    /**
     * The id of the pressed widget, read by button for its press shading.
     */
    private String pressedId;

    /** Fires the click a resting cursor started (action-on-release widgets). */
    public boolean mouseReleased(double mx, double my) {
        // Clears every press and drag state before deciding, so a release always ends the
        // interaction even when nothing fires.
        Hit hit = pending;
        pending = null;
        pressedId = null;
        boolean wasDragging = dragId != null;
        dragId = null;
        // Tells the style that a slider drag ended.
        if (wasDragging) st().sliderReleased();
        if (hit != null && hit.contains(mx, my)) {
            if (hit.click() != null) { st().click(); hit.click().run(); return true; }
        }
        // Reports the release as handled when a drag ended or the cursor is over the panel, so the
        // map does not see the end of a drag that began on a slider.
        return wasDragging || contains(mx, my);
    }

    /** Wheel scrolls the viewport when the cursor is over the panel. */
    public boolean mouseScrolled(double mx, double my, double dy) {
        if (!contains(mx, my)) return false;
        // Each unit of dy moves the target 40 px, and positive dy scrolls toward the top; render
        // clamps the result.
        scrollTarget -= (float) dy * 40f;
        return true;
    }

    /**
     * Keyboard to the focused field: backspace, ctrl+v paste, escape/enter to leave.
     */
    public boolean keyPressed(int key, boolean control) {
        // Does nothing unless a field has focus; the key codes below are the ones handled, and
        // every other key is consumed.
        if (focus == null) return false;
        String id = focus;
        String value = buffers.getOrDefault(id, "");
        if (key == 41 || key == 40) { // escape / enter
            focus = null;
            return true;
        }
        if (key == 42) { // backspace
            // Removes the last UTF-16 unit and reparses through setField, like typing does.
            if (!value.isEmpty()) setField(id, value.substring(0, value.length() - 1));
            return true;
        }
        if (control && key == 25 /* V */) {
            String clip = mc.keyboardHandler.getClipboard();
            // Clipboard text goes through typeChar one code point at a time, so the same filters and
            // length caps apply as for typed characters.
            if (clip != null)
                for (int i = 0; i < clip.length(); i += Character.charCount(clip.codePointAt(i)))
                    typeChar(clip.codePointAt(i));
            return true;
        }
        return true; // consume: keys must not reach game shortcuts while typing
    }

    /** Typed character while a field owns the keyboard. */
    public boolean charTyped(int codepoint) {
        if (focus == null) return false;
        typeChar(codepoint);
        return true;
    }

    private boolean fieldNumeric, fieldAllowMinus;

    private void typeChar(int cp) {
        String id = focus;
        // Characters below 32 are dropped.
        if (id == null || cp < 32) return;
        String value = buffers.getOrDefault(id, "");
        boolean numeric = "w".equals(id) || "h".equals(id) || "x".equals(id) || "z".equals(id);
        boolean minus = "x".equals(id) || "z".equals(id);
        // Numeric fields take digits only, and x and z also take a minus sign as the first
        // character, so "-" then "12" gives "-12" but "1-" is refused.
        if (numeric && !Character.isDigit(cp) && !(cp == '-' && minus && value.isEmpty())) return;
        // Length caps are 3 for the symbol, 28 for the name and 9 for numbers, counted in chars,
        // so a code point outside the BMP uses two.
        int max = "sym".equals(id) ? 3 : "name".equals(id) ? 28 : 9;
        if (value.length() >= max) return;
        setField(id, value + new String(Character.toChars(cp)));
    }

    /** Bridge raw field text into the draft (parsed loosely while typing). */
    private void setField(String id, String value) {
        // The raw text is stored first, so an entry that does not parse stays visible while the
        // draft keeps its previous value.
        buffers.put(id, value);
        switch (id) {
            case "w" -> {
                Double v = ShapeDraft.parseSize(value);
                if (v != null) {
                    draft.setWidth(v);
                    // With the aspect locked, setWidth changes the height too, so the height
                    // buffer is rewritten at once; it is unfocused because the width field has
                    // focus.
                    if (draft.lockAspect) buffers.put("h", ShapeDraft.fmt(draft.height));
                }
            }
            case "h" -> {
                Double v = ShapeDraft.parseSize(value);
                if (v != null) draft.setHeight(v);
            }
            case "x" -> {
                Integer v = ShapeDraft.parseInt(value);
                if (v != null) draft.setCenter(v, draft.centerZ);
            }
            case "z" -> {
                Integer v = ShapeDraft.parseInt(value);
                if (v != null) draft.setCenter(draft.centerX, v);
            }
            case "name" -> draft.setName(value);
            // The symbol is written straight to the draft field, while the name goes through
            // setName.
            case "sym" -> draft.symbol = value;
            default -> {}
        }
    }

    /**
     * A clickable rectangle in screen pixels with half-open bounds and its action. mouseClicked
     * reads the id prefix ("sl-" and "f-" act on press, the rest on release), and "close" is
     * exempt from the viewport check.
     */
    private record Hit(int x0, int y0, int x1, int y1, String id, Runnable click) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }
}
