/*
 * Builds and drives an immediate-mode settings window: each render call reads the current style
 * and bounds, draws the header, the scrolling body and the footer, and records every clickable
 * rectangle with its handlers in a hit list. The input methods test the pointer against the hit
 * list from the last frame, newest first, so controls drawn after a row take precedence over the
 * row itself. Left presses are held as a pending click and run on release over the same rectangle,
 * while search hits and right-hand handlers act at once. Setting data, change tracking, resets and
 * key capture all go through SettingsModel, and render must run before input so the geometry and
 * hits are current.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.gui.SettingsCatalog;
import dev.meldario.voxymapaddon.client.ui.style.Icons;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * The settings window: a header with close, reset-all and search, a body listing the settings of the
 * selected category (or search matches across all of them), and a footer describing the hovered row.
 * Wide panels show the categories as a side column; narrow ones use a prev/next switcher. All settings
 * come from {@link SettingsModel}.
 *
 * <p>The panel only claims the keyboard while a key is being captured or the search field is focused.
 */
public final class SettingsPanel {
    /**
     * Pixel layout constants: the header band is 26px tall, and each setting row takes ROW_H plus
     * ROW_GAP (22px) of scroll height, while a section divider takes SECTION_H.
     */
    private static final int HEADER_H = 26;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;
    private static final int SECTION_H = 16;
    private static final int CTRL_H = 16;
    private static final int RESET_W = 14;
    private static final int CAT_H = 20;
    /**
     * CAT_STEP is CAT_H plus a 2px gap, so category entry i starts at the column top plus i * 22.
     */
    private static final int CAT_STEP = 22;
    /**
     * Below this panel width the side column is never used; the prev/next switcher replaces it.
     */
    private static final int WIDE_MIN = 300;
    /**
     * How long the reset-all confirmation stays armed after the first click before it falls back
     * to the plain button.
     */
    private static final long CONFIRM_MS = 3000L;

    /** A clickable region from the last frame. Body hits only count inside the body; silent hits play no click. */
    private record Hit(int x0, int y0, int x1, int y1, String id, Runnable click, Runnable right, boolean inBody,
                       boolean silent) {
        /**
         * Half-open bounds, so two hits that share an edge never both claim the same pixel.
         */
        boolean contains(double px, double py) { return px >= x0 && px < x1 && py >= y0 && py < y1; }
    }

    /** A laid-out row or section divider for the scrolling list. */
    private record Line(SettingsModel.Setting setting, SettingsModel.Group group) {}

    private final Minecraft mc = Minecraft.getInstance();
    private final SettingsModel.Host host;
    private final Fx fx = new Fx();
    /**
     * Rebuilt on every render; the input handlers only ever see the regions of the most recent
     * frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private List<SettingsModel.Group> groups = List.of();
    private UiStyle style = UiStyles.current();
    /**
     * Index into groups of the selected category; refresh clamps it whenever the group list
     * shrinks.
     */
    private int tab;
    /**
     * scrollTarget is where input wants the list to be; scroll is the animated value actually
     * drawn, eased toward the target each frame.
     */
    private float scrollTarget, scroll;
    private String search = "";
    private boolean searchFocus;
    /**
     * Set on a left press and cleared on release; stepper and action buttons compare their hit id
     * against it to draw a pressed state.
     */
    private String pressedId;
    private Hit pendingClick;
    /**
     * Time of the first reset-all click, or 0 when disarmed; the header compares it with the clock
     * each frame.
     */
    private long confirmAt;
    private float alpha = 1f;
    /**
     * Geometry from the last render, shared by the draw helpers and the mouse handlers.
     */
    private int x, y, w, h, bodyTop, bodyBottom, rowsX, rowsW, rowsTop;
    private float contentHeight;
    /**
     * The row under the pointer in this frame; drawRow sets it and the footer reads it, so it is
     * reset at the start of each render.
     */
    private SettingsModel.Setting described;
    private Runnable onClose = () -> {};

    public SettingsPanel(SettingsModel.Host host) {
        this.host = host;
        refresh();
    }

    /** Invoked by the header's close button. */
    public void setOnClose(Runnable onClose) { this.onClose = onClose; }

    /** Re-snapshots every setting from live state. */
    public void refresh() {
        // Rebuilds the group list from the host, then keeps tab in range: with 3 groups and tab 5
        // it becomes 2, and with no groups it becomes 0.
        groups = SettingsModel.build(host);
        if (tab >= groups.size()) tab = Math.max(0, groups.size() - 1);
    }

    /** Called on every open: cancels key capture, scrolls to the top and disarms the reset confirmation. */
    public void reopen() {
        // Resets transient state so a reopened panel starts at the top, not mid-scroll or with a
        // stale armed reset.
        SettingsModel.cancelCapture();
        scrollTarget = 0f;
        scroll = 0f;
        confirmAt = 0L;
        refresh();
    }

    public boolean isSearching() { return !search.isBlank(); }

    public boolean searchFocused() { return searchFocus; }

    /**
     * A list of the parts serves as an animation key, since lists compare by their elements;
     * keyOf("row", e) equals any later keyOf("row", e).
     */
    private static Object keyOf(Object... parts) { return Arrays.asList(parts); }

    private Font font() { return mc.font; }

    /**
     * Resolves a translation key to its display string in the current language.
     */
    private String t(String key) { return Component.translatable(key).getString(); }

    private int col(UiStyle.Role role) { return style.color(role); }

    private void text(GuiGraphicsExtractor g, String s, int tx, int ty, int color, float a) {
        style.text(g, font(), s, tx, ty, color, alpha * a);
    }

    private void centered(GuiGraphicsExtractor g, String s, int cx, int ty, int color, float a) {
        style.centered(g, font(), s, cx, ty, color, alpha * a);
    }

    /** Clips a string to a pixel width, ending it with an ellipsis when cut. */
    private String fit(String s, int max) {
        Font f = font();
        // A zero or negative width yields an empty string rather than a lone ellipsis.
        if (max <= 0) return "";
        if (f.width(s) <= max) return s;
        String e = "…";
        // Drops one character at a time from the end until the prefix plus the ellipsis fits; if
        // even one character plus the ellipsis is too wide, the result is empty.
        int end = s.length();
        while (end > 0 && f.width(s.substring(0, end) + e) > max) end--;
        return end <= 0 ? "" : s.substring(0, end) + e;
    }

    /**
     * Top of 8px-high text centered in a band; for a 20px row at y 100 the text starts at 106.
     */
    private int midY(int top, int height) { return top + (height - 8) / 2; }

    private void hit(int x0, int y0, int x1, int y1, String id, Runnable click, Runnable right, boolean inBody) {
        hits.add(new Hit(x0, y0, x1, y1, id, click, right, inBody, false));
    }

    /**
     * The public flag is live, stored inverted as silent, so a hit registered while its control is
     * disabled still swallows the click but plays no sound.
     */
    private void hit(int x0, int y0, int x1, int y1, String id, Runnable click, Runnable right, boolean inBody,
                     boolean live) {
        hits.add(new Hit(x0, y0, x1, y1, id, click, right, inBody, !live));
    }

    /**
     * Exhaustive switch over the catalog's group enum, so each group id maps to exactly one icon.
     */
    private static Icons iconOf(SettingsCatalog.Group group) {
        return switch (group) {
            case GENERAL -> Icons.SLIDERS;
            case LAYERS -> Icons.LAYERS;
            case WAYPOINT_LOOK -> Icons.PIN;
            case MINIMAP -> Icons.MINIMAP;
            case INFO -> Icons.INFO;
            case RADAR -> Icons.RADAR;
            case OVERLAYS -> Icons.GRID;
            case KEYS -> Icons.KEY;
            case SYNC -> Icons.SYNC;
            case DIAGNOSTICS -> Icons.PULSE;
        };
    }

    /** The visible list: the active tab's rows, or a search across ALL tabs (titles are the dividers). */
    private List<Line> lines() {
        List<Line> out = new ArrayList<>();
        // While searching, each group contributes a divider line (setting null) followed by its
        // matches, and groups with no match contribute nothing.
        if (isSearching()) {
            // The query and each label and value are lowercased with the root locale, so matching
            // is case-insensitive and independent of the user's locale.
            String q = search.toLowerCase(Locale.ROOT).trim();
            for (SettingsModel.Group group : groups) {
                List<Line> matched = new ArrayList<>();
                for (SettingsModel.Setting s : group.items()) {
                    String label = t(s.labelKey).toLowerCase(Locale.ROOT);
                    // Settings without a value supplier match on their label alone.
                    String value = s.value != null ? s.value.get().toLowerCase(Locale.ROOT) : "";
                    if (label.contains(q) || value.contains(q)) matched.add(new Line(s, group));
                }
                if (!matched.isEmpty()) {
                    out.add(new Line(null, group));
                    out.addAll(matched);
                }
            }
        } else if (!groups.isEmpty()) {
            // tab is in range here because refresh clamps it and groups is non-empty in this
            // branch.
            SettingsModel.Group group = groups.get(tab);
            for (SettingsModel.Setting s : group.items()) out.add(new Line(s, group));
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------ layout

    /** Draws the panel into the given bounds and rebuilds the frame's hit regions. */
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int px, int py, int pw, int ph, float alpha) {
        // Per-frame bookkeeping runs before the early return so hits and described are cleared
        // even when the panel is fully transparent.
        fx.frame();
        style = UiStyles.current();
        // Incoming alpha is clamped to 0..1 because every draw helper multiplies by it.
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        this.x = px;
        this.y = py;
        this.w = pw;
        this.h = ph;
        hits.clear();
        described = null;
        // At near-zero alpha nothing is drawn and the hit list stays empty, so clicks fall
        // through.
        if (this.alpha <= 0.01f) return;
        // Vanilla draws the full window frame; the other styles a plain panel.
        if (style.vanilla()) style.bigPanel(g, px, py, pw, ph, this.alpha);
        else style.panel(g, px, py, pw, ph, this.alpha);
        // A panel in the right half of the screen gets its edge line on its left side, and vice
        // versa.
        boolean leftEdge = px > mc.getWindow().getGuiScaledWidth() / 2;
        style.panelEdge(g, leftEdge ? px : px + pw - 1, py, ph, this.alpha);
        // Footer height follows panel height: ph 250 gives 2 description lines and a footer of 2 *
        // 10 + 8 = 28px.
        int descLines = ph < 200 ? 1 : ph < 320 ? 2 : 3;
        int footerH = descLines * 10 + 8;
        // The header returns where the body begins, and the body needs that top before drawing, so
        // the header must be drawn first.
        bodyTop = drawHeader(g, mouseX, mouseY);
        bodyBottom = py + ph - footerH;
        drawBody(g, mouseX, mouseY);
        drawFooter(g, footerH, descLines);
    }

    /** Close button, reset-all and search field. Returns the body top. */
    private int drawHeader(GuiGraphicsExtractor g, int mx, int my) {
        Font f = font();
        boolean van = style.vanilla();
        if (!van) style.bar(g, x, y, w, HEADER_H, alpha);
        int pad = 8;
        int by = y + 4;
        int bh = 18;
        int right = x + w - pad;
        // Close.
        int closeX = right - bh;
        boolean overClose = mx >= closeX && mx < closeX + bh && my >= by && my < by + bh;
        float cv = style.ease(fx, "close-h", overClose ? 1f : 0f, Ui.HOVER_MS);
        if (van) style.iconButton(g, closeX, by, bh, bh, Icons.CLOSE, cv, 0f, true, alpha);
        else {
            style.button(g, closeX, by, bh, bh, cv, 0f, true, alpha);
            Icons.CLOSE.draw(g, closeX + (bh - 9) / 2, by + (bh - 9) / 2,
                    Ui.withAlpha(style.labelColor(cv, 0f, true), alpha));
        }
        hit(closeX, by, closeX + bh, by + bh, "close", onClose, null, false);
        right = closeX - 4;
        // Reset-all with the two-step confirmation.
        boolean armed = confirmAt != 0L && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
        if (!armed) confirmAt = 0L;
        int total = 0;
        // Total changed settings across all groups; reset-all is enabled only when this is above
        // zero.
        for (SettingsModel.Group group : groups) total += SettingsModel.changedCount(group.items());
        // Space from the left padding to the current right edge, used to decide whether optional
        // labels fit.
        int avail = right - (x + pad);
        if (armed) {
            String yes = t("screen.voxymapaddon.ui.yes");
            String no = t("screen.voxymapaddon.ui.no");
            String sure = t("screen.voxymapaddon.ui.sure");
            int yesW = f.width(yes) + 12;
            int noW = f.width(no) + 12;
            int noX = right - noW;
            // Yes sits to the left of No with a 3px gap, both laid out from the right edge.
            int yesX = noX - 3 - yesW;
            // The "sure" label is added only if it fits while still leaving 80px for the search
            // field.
            boolean withLabel = avail - 80 >= f.width(sure) + 8 + yesW + noW + 3;
            pillButton(g, mx, my, "reset-no", noX, by, noW, bh, no, col(UiStyle.Role.TEXT), true);
            hit(noX, by, noX + noW, by + bh, "reset-no", () -> confirmAt = 0L, null, false);
            pillButton(g, mx, my, "reset-yes", yesX, by, yesW, bh, yes, col(UiStyle.Role.DANGER), true);
            // Confirming resets everything, disarms the confirmation and re-snapshots the groups
            // so the rows show the new values in the same frame's next render.
            hit(yesX, by, yesX + yesW, by + bh, "reset-yes", () -> {
                SettingsModel.resetAllSettings();
                confirmAt = 0L;
                refresh();
            }, null, false);
            int used = noW + 3 + yesW;
            if (withLabel) {
                text(g, sure, yesX - 4 - f.width(sure), midY(by, bh), col(UiStyle.Role.DANGER), 1f);
                used += 4 + f.width(sure);
            }
            // Moves the right edge past the buttons and optional label so the search field takes
            // what remains.
            right -= used + 4;
        } else {
            // Icon plus label when there is room, otherwise the icon alone.
            String label = t("screen.voxymapaddon.ui.resetall");
            // Full width is the icon area (13) plus the label plus 14px padding; the label is
            // shown only if 70px of search room remains after it.
            int full = 13 + f.width(label) + 14;
            boolean withText = avail - full >= 70;
            int rw = withText ? full : bh + 2;
            int rx = right - rw;
            boolean enabled = total > 0;
            // Hover is suppressed while disabled so the button never animates when there is
            // nothing to reset.
            boolean over = enabled && mx >= rx && mx < rx + rw && my >= by && my < by + bh;
            float hv = style.ease(fx, "resetall-h", over ? 1f : 0f, Ui.HOVER_MS);
            if (van) {
                if (withText) style.labelButton(g, f, rx, by, rw, bh, label, hv, enabled, alpha);
                else style.iconButton(g, rx, by, rw, bh, Icons.RESET, hv, 0f, enabled, alpha);
            } else {
                style.button(g, rx, by, rw, bh, hv, 0f, enabled, alpha);
                int color = enabled ? col(UiStyle.Role.CHANGED) : col(UiStyle.Role.DISABLED);
                int ix = withText ? rx + 7 : rx + (rw - 9) / 2;
                Icons.RESET.draw(g, ix, by + (bh - 9) / 2, Ui.withAlpha(color, alpha));
                if (withText) text(g, label, ix + 9 + 4, midY(by, bh),
                        enabled ? style.labelColor(hv, 0f, true) : col(UiStyle.Role.DISABLED), 1f);
            }
            // No hit is registered when disabled, so a click there falls through to the search or
            // nothing; the first click only arms the confirmation.
            if (enabled) hit(rx, by, rx + rw, by + bh, "reset-all",
                    () -> confirmAt = System.currentTimeMillis(), null, false);
            right = rx - 4;
        }
        // Search field.
        int sx = x + pad;
        // The search field is never narrower than 40px, even if the buttons leave less room.
        int sw = Math.max(40, right - sx);
        drawSearch(g, mx, my, sx, by, sw, bh);
        int bottom = y + HEADER_H;
        // Vanilla uses a 2px header separator, the other styles a 1px divider, so the body top
        // differs by one pixel.
        if (van) { style.headerSeparator(g, x, bottom, w, alpha); return bottom + 2; }
        style.divider(g, x, bottom, w, alpha);
        return bottom + 1;
    }

    private void pillButton(GuiGraphicsExtractor g, int mx, int my, String id, int bx, int by, int bw, int bh,
                            String label, int color, boolean enabled) {
        boolean over = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        // The key combines "pill" and the id so the Yes and No buttons animate hover separately.
        float hv = style.ease(fx, keyOf("pill", id), over ? 1f : 0f, Ui.HOVER_MS);
        if (style.vanilla()) style.labelButton(g, font(), bx, by, bw, bh, "", hv, enabled, alpha);
        else style.button(g, bx, by, bw, bh, hv, 0f, enabled, alpha);
        centered(g, label, bx + bw / 2, midY(by, bh), color, 1f);
    }

    private void drawSearch(GuiGraphicsExtractor g, int mx, int my, int sx, int sy, int sw, int sh) {
        Font f = font();
        // Focus is eased over 110ms so the field highlight fades rather than snapping.
        float focus = style.ease(fx, "search-f", searchFocus ? 1f : 0f, 110f);
        style.field(g, sx, sy, sw, sh, focus, alpha);
        Icons.SEARCH.draw(g, sx + 5, sy + (sh - 9) / 2, Ui.withAlpha(col(UiStyle.Role.FAINT), alpha));
        int textX = sx + 18;
        // The clear button takes the right end while there is a query, so the text room shrinks.
        int room = sw - 22 - (search.isEmpty() ? 0 : 12);
        // The placeholder shows only when the field is empty and unfocused; a focused empty field
        // shows just the caret.
        if (search.isEmpty() && !searchFocus) {
            text(g, fit(t("screen.voxymapaddon.ui.search"), room), textX, midY(sy, sh),
                    col(UiStyle.Role.FAINT), 1f);
        } else {
            // A long query is cut at its end with an ellipsis, so the caret follows the visible
            // text, not the full query.
            String cut = fit(search, room);
            text(g, cut, textX, midY(sy, sh), col(UiStyle.Role.TEXT), 1f);
            // Blinking caret; vanilla draws it in the text color, the other styles in the accent.
            if (searchFocus && System.currentTimeMillis() / 500L % 2L == 0L) {
                g.fill(textX + f.width(cut), sy + 3, textX + f.width(cut) + 1, sy + sh - 3,
                        Ui.withAlpha(col(style.vanilla() ? UiStyle.Role.TEXT : UiStyle.Role.ACCENT), alpha));
            }
        }
        // The whole field is registered first and the clear button after it, so reverse-order
        // lookup lets the clear button win over the field.
        hit(sx, sy, sx + sw, sy + sh, "search", () -> searchFocus = true, null, false);
        if (!search.isEmpty()) {
            int bx = sx + sw - 13;
            boolean over = mx >= bx && mx < bx + 12 && my >= sy && my < sy + sh;
            Icons.CLOSE.draw(g, bx + 2, sy + (sh - 9) / 2,
                    Ui.withAlpha(over ? col(UiStyle.Role.TEXT) : col(UiStyle.Role.MUTED), alpha));
            // Clearing also resets the scroll target so the unfiltered list starts at the top.
            hit(bx, sy, bx + 12, sy + sh, "search-clear", () -> { search = ""; scrollTarget = 0f; }, null, false);
        }
    }

    /** The category side column, or a switcher when the panel is too narrow for one. Draws the rows. */
    private void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        int bodyH = Math.max(0, bodyBottom - bodyTop);
        int sb = style.scrollbarWidth();
        int pad = 6;
        int top;
        int left;
        // The side column needs a wide panel and room for every entry: 10 groups need 10 * 22 + 4
        // = 224px of body height, otherwise the switcher is used.
        boolean column = w >= WIDE_MIN && groups.size() * CAT_STEP + 4 <= bodyH;
        top = bodyTop;
        left = x + pad;
        if (column) {
            // Column of about 30% of the width, clamped to 96–132px, with a separator before the rows.
            int colW = Math.min(132, Math.max(96, w * 3 / 10));
            drawCategoryColumn(g, mx, my, left, top + 4, colW);
            int sepX = left + colW + 3;
            g.fill(sepX, top + 2, sepX + 1, bodyBottom - 2, Ui.withAlpha(col(UiStyle.Role.FAINT), alpha * 0.35f));
            left = sepX + 7;
        } else if (!groups.isEmpty()) {
            drawCategoryCycler(g, mx, my, left, top + 4, x + w - pad - left);
            // The switcher takes 28px (a 20px strip plus padding) off the top of the row area.
            top += 28;
        }
        rowsX = left;
        rowsTop = top;
        // Row width stops short of the scrollbar so it has its own track at the right.
        rowsW = x + w - pad - sb - left;
        int viewH = Math.max(0, bodyBottom - top);
        List<Line> lines = lines();
        // Content height starts at 4px of padding and adds 16 per divider and 22 per row; 1
        // divider and 5 rows give 4 + 16 + 110 = 130.
        float total = 4f;
        for (Line l : lines) total += (l.setting() == null ? SECTION_H : ROW_H + ROW_GAP);
        contentHeight = total;
        // The scroll limit is the overflow beyond the view; content shorter than the view gives 0,
        // so the list cannot scroll.
        float maxScroll = Math.max(0f, total - viewH);
        // Both the target and the eased value are clamped, so a shrinking list or a large wheel
        // step never leaves the view past its end.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        scroll = Math.max(0f, Math.min(maxScroll, style.ease(fx, "scroll", scrollTarget, 90f)));
        // With no vertical room nothing is drawn, and no row hits are registered, but the scroll
        // state above is still updated.
        if (viewH <= 0) return;
        if (lines.isEmpty()) {
            centered(g, t("screen.voxymapaddon.ui.nothing"), rowsX + rowsW / 2, top + 24,
                    col(UiStyle.Role.FAINT), 1f);
            return;
        }
        int clipTop = top;
        // The scissor starts 6px left of the rows so the changed bar and hover tint at left - 6
        // are not clipped.
        g.enableScissor(rowsX - 6, clipTop, x + w, bodyBottom);
        // yy is a float so the eased fractional scroll moves rows smoothly before each is
        // truncated to a pixel.
        float yy = clipTop - scroll + 2f;
        for (Line l : lines) {
            if (l.setting() == null) {
                // Divider titles are skipped in views under 60px high, but their height still
                // advances yy so rows stay in place.
                if (yy + SECTION_H >= clipTop && yy <= bodyBottom && viewH >= 60) {
                    String title = t(l.group().titleKey());
                    text(g, title, rowsX, (int) yy + 6, col(UiStyle.Role.FAINT), 1f);
                    int tw = font().width(title);
                    style.divider(g, rowsX + tw + 6, (int) yy + 10, Math.max(0, rowsW - tw - 6), alpha);
                }
                yy += SECTION_H;
                continue;
            }
            // Only rows overlapping the view are drawn, and therefore only they get hits and can
            // become the described row.
            if (yy + ROW_H >= clipTop && yy <= bodyBottom) drawRow(g, mx, my, l.setting(), (int) yy, clipTop);
            yy += ROW_H + ROW_GAP;
        }
        g.disableScissor();
        drawScrollbar(g, maxScroll, clipTop, viewH);
    }

    /** The category column: one entry per group with its icon, name and a changed mark. The selected entry
     *  is bold (and underlined on vanilla); while searching no entry is selected, since the rows come from
     *  every category. */
    private void drawCategoryColumn(GuiGraphicsExtractor g, int mx, int my, int cx, int cy, int cw) {
        Font f = font();
        boolean searching = isSearching();
        for (int i = 0; i < groups.size(); i++) {
            SettingsModel.Group group = groups.get(i);
            // Entries step by 22px from the column top, matching the height check in drawBody.
            int iy = cy + i * CAT_STEP;
            // While searching, no entry shows as selected even though tab keeps its value.
            boolean sel = i == tab && !searching;
            boolean over = mx >= cx && mx < cx + cw && my >= iy && my < iy + CAT_H;
            float hv = style.ease(fx, keyOf("cat-h", i), over ? 1f : 0f, Ui.HOVER_MS);
            float sv = style.ease(fx, keyOf("cat-s", i), sel ? 1f : 0f, 110f);
            boolean van = style.vanilla();
            if (van) style.selectedButton(g, f, cx, iy, cw, CAT_H, "", hv, sel, true, alpha);
            else style.categoryItem(g, cx, iy, cw, CAT_H, sv, hv, alpha);
            int color = style.labelColor(hv, sv, true);
            iconOf(group.id()).draw(g, cx + 6, iy + 5, Ui.withAlpha(color, alpha));
            boolean changed = SettingsModel.changedCount(group.items()) > 0;
            // The label gets what the icon, the gap and (when changed) the mark leave.
            int labelW = cw - 6 - 9 - 5 - (changed ? 10 : 4);
            String label = fit(t(group.titleKey()), labelW);
            // Bold widens the text, but the label was fitted unbolded, so a bold label can run
            // slightly past labelW.
            Component shown = sel ? Component.literal(label).withStyle(ChatFormatting.BOLD)
                    : Component.literal(label);
            style.text(g, f, shown, cx + 6 + 9 + 5, midY(iy, CAT_H), color, alpha);
            if (van && sel) {
                int ux = cx + 6 + 9 + 5;
                int uy = midY(iy, CAT_H) + 9;
                // The vanilla underline is measured on the bolded component so it spans the drawn
                // text.
                g.fill(ux, uy, ux + f.width(shown), uy + 1, Ui.withAlpha(-1, alpha));
            }
            // The changed dot is the category badge in this layout.
            if (changed) style.changedMark(g, cx + cw - 7, iy + 8, alpha);
            // The loop variable is copied to an effectively final local so each lambda keeps its
            // own index.
            int index = i;
            hit(cx, iy, cx + cw, iy + CAT_H, "tab" + i, () -> selectTab(index), null, false);
        }
    }

    /** The narrow-panel switcher: prev/next arrows at the edges around the current category's icon and title. */
    private void drawCategoryCycler(GuiGraphicsExtractor g, int mx, int my, int cx, int cy, int cw) {
        SettingsModel.Group group = groups.get(tab);
        boolean van = style.vanilla();
        if (van) style.labelButton(g, font(), cx + CAT_H, cy, cw - CAT_H * 2, CAT_H, "", 0f, true, alpha);
        else style.segmentedBack(g, cx, cy, cw, CAT_H, alpha);
        for (int dir = -1; dir <= 1; dir += 2) {
            // The left arrow sits at the strip's start and the right arrow at its end, each CAT_H
            // wide.
            int ax = dir < 0 ? cx : cx + cw - CAT_H;
            boolean over = mx >= ax && mx < ax + CAT_H && my >= cy && my < cy + CAT_H;
            float hv = style.ease(fx, keyOf("cyc", dir), over ? 1f : 0f, Ui.HOVER_MS);
            if (van) style.labelButton(g, font(), ax, cy, CAT_H, CAT_H, dir < 0 ? "<" : ">", hv, true, alpha);
            else {
                style.miniButton(g, ax + 1, cy + 1, CAT_H - 2, CAT_H - 2, hv, 0f, true, alpha);
                centered(g, dir < 0 ? "‹" : "›", ax + CAT_H / 2, midY(cy, CAT_H),
                        style.labelColor(hv, 0f, true), 1f);
            }
            int d = dir;
            // Adding the group count before the modulo keeps the index non-negative: from tab 0 of
            // 10 with d -1 it gives (0 + 10 - 1) % 10 = 9.
            hit(ax, cy, ax + CAT_H, cy + CAT_H, "cyc" + dir,
                    () -> selectTab((tab + groups.size() + d) % groups.size()), null, false);
        }
        // The title is fitted to the width between the arrows minus the icon and margins, then the
        // icon and title are centered as one unit.
        String label = fit(t(group.titleKey()), cw - CAT_H * 2 - 9 - 12);
        int lw = font().width(label) + 9 + 5;
        int lx = cx + cw / 2 - lw / 2;
        iconOf(group.id()).draw(g, lx, cy + 5, Ui.withAlpha(col(UiStyle.Role.TEXT), alpha));
        text(g, label, lx + 9 + 5, midY(cy, CAT_H), col(UiStyle.Role.TEXT), 1f);
    }

    /** The one tab-switch path: selecting a category also clears the search and scrolls to the top. */
    private void selectTab(int index) {
        // Reselecting the current tab does nothing unless a search is active, in which case it
        // ends the search and returns to that tab.
        if (index != tab || isSearching()) {
            tab = index;
            search = "";
            scrollTarget = 0f;
        }
    }

    private void drawScrollbar(GuiGraphicsExtractor g, float maxScroll, int top, int viewH) {
        // A scrollbar appears only when there is more than one pixel to scroll.
        if (maxScroll <= 1f) return;
        int trackX = rowsX + rowsW + 2;
        // The thumb is proportional to the visible share of the content with a 16px floor: a 200px
        // view of 400px content gives a 100px thumb.
        float thumbH = Math.max(16f, viewH * viewH / contentHeight);
        // The thumb travels over the view height minus its own, in proportion to scroll /
        // maxScroll.
        float thumbY = top + (viewH - thumbH) * (scroll / maxScroll);
        style.scrollbar(g, trackX, top + 2, bodyBottom - 2, (int) thumbY, (int) thumbH, alpha);
    }

    // -------------------------------------------------------------------------------------------- rows

    private void drawRow(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s, int ry, int clipTop) {
        Font f = font();
        boolean enabled = s.isEnabled();
        boolean changed = SettingsModel.changed(s);
        int left = rowsX;
        int right = rowsX + rowsW;
        // Hover only counts inside the visible body, so a row scrolled under the header cannot be
        // hovered through it.
        boolean inView = my >= clipTop && my < bodyBottom;
        boolean over = mx >= left - 6 && mx < right + 4 && my >= ry && my < ry + ROW_H && inView;
        // Hover sets described even for disabled rows, so the footer can show their disabled hint.
        if (over) described = s;
        float hv = style.ease(fx, keyOf("row", s.entry), over && enabled ? 1f : 0f, Ui.HOVER_MS);
        // Disabled rows draw at 35% opacity, passed into every control as a.
        float a = enabled ? 1f : 0.35f;
        style.rowHover(g, left - 4, ry, rowsW + 8, ROW_H, hv, alpha);
        if (changed) style.changedBar(g, left - 6, ry, ROW_H, alpha);
        // Layout: reserve the control (and the reset button when changed); the label gets what is left.
        int ctrlW = controlWidth(s, rowsW - RESET_W - 6);
        int ctrlX = right - ctrlW;
        int resetX = ctrlX - 4 - RESET_W;
        // The label ends 6px before the reset button when changed, otherwise before the control.
        int nameRight = (changed ? resetX : ctrlX) - 6;
        String label = fit(t(s.labelKey), nameRight - left);
        Component name = changed
                ? Component.literal(label).withStyle(ChatFormatting.ITALIC)
                : Component.literal(label);
        style.text(g, f, name, left, midY(ry, ROW_H), col(UiStyle.Role.TEXT), alpha * a);
        int cy = ry + (ROW_H - CTRL_H) / 2;
        // Clicking anywhere on the row acts like the control; controls drawn later take precedence.
        if (enabled && inView) {
            // A row click on a choice advances one option and wraps, so with 3 options selection 2
            // goes to 0.
            Runnable click = switch (s.kind) {
                case TOGGLE -> () -> s.flip.run();
                case CHOICE -> () -> s.select.accept((s.selected.getAsInt() + 1) % s.options.get().size());
                case ACTION, TEXT, KEY -> s.action;
                // Steppers and statuses have no row-wide click; the null handler leaves the press
                // with no effect on release.
                default -> null;
            };
            // Right-clicking a choice row steps back with wrap-around: with 3 options selection 0
            // goes to (0 + 3 - 1) % 3 = 2; other kinds use their right action, which may be null.
            Runnable rightClick = s.kind == SettingsModel.Kind.CHOICE
                    ? () -> s.select.accept((s.selected.getAsInt() + s.options.get().size() - 1)
                            % s.options.get().size())
                    : s.rightAction;
            // The row hit is registered before its control and reset button, so with reverse-order
            // lookup those later hits win inside their own rectangles.
            hit(left - 6, ry, right + 4, ry + ROW_H, "row-" + s.entry, click, rightClick, true);
        }
        switch (s.kind) {
            case TOGGLE -> drawToggle(g, mx, my, s, ctrlX, ry, a, enabled);
            case CHOICE -> drawChoice(g, mx, my, s, ctrlX, cy, ctrlW, a, enabled);
            case ACTION, TEXT, KEY -> drawAction(g, mx, my, s, ctrlX, cy, ctrlW, a, enabled);
            case STEPPER -> drawStepper(g, mx, my, s, ctrlX, cy, ctrlW, a, enabled);
            case STATUS -> drawStatus(g, s, ctrlX, cy, ctrlW);
        }
        if (changed) drawReset(g, mx, my, s, resetX, ry + (ROW_H - RESET_W) / 2);
    }

    /** Width of a row's control: it hugs its content up to about 62% of the room (70–150px), and always
     *  leaves at least 40px for the label. */
    private int controlWidth(SettingsModel.Setting s, int room) {
        Font f = font();
        // The cap is 62% of the room clamped to 70..150px; a room of 200 gives 124.
        int cap = Math.min(150, Math.max(70, (int) (room * 0.62f)));
        int width = switch (s.kind) {
            case TOGGLE -> style.vanilla()
                    ? style.toggleWidth()
                    : 32 + Math.max(f.width(t("screen.voxymapaddon.ui.on")), f.width(t("screen.voxymapaddon.ui.off")));
            case CHOICE -> {
                int widest = 0;
                for (String o : s.options.get()) widest = Math.max(widest, f.width(o));
                int count = s.options.get().size();
                // Segmented when up to three options each fit with padding inside the cap; otherwise a
                // compact picker sized to the longest option.
                int segmented = (widest + 14) * count + 4;
                yield count <= 3 && segmented <= cap ? segmented : Math.min(cap, widest + 40);
            }
            case ACTION, TEXT -> Math.min(cap, Math.max(70, f.width(s.value.get()) + 16));
            // While a key is being captured the button may grow beyond the cap, down to a 70px label floor.
            case KEY -> SettingsModel.isCapturing(s)
                    ? Math.min(Math.max(cap, room - 70), Math.max(70, f.width(s.value.get()) + 16))
                    : Math.min(cap, Math.max(70, f.width(s.value.get()) + 16));
            case STEPPER -> Math.min(cap, 96);
            case STATUS -> Math.min(cap, f.width(s.value.get()) + 18);
        };
        // The final clamp leaves 40px for the label whatever the kind asked for, and never returns
        // a negative width.
        return Math.min(width, Math.max(0, room - 40));
    }

    private void drawToggle(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s,
                            int cx, int ry, float a, boolean enabled) {
        boolean on = s.on.getAsBoolean();
        // The on state is eased over the toggle duration so the switch slides between positions.
        float onK = style.ease(fx, keyOf("tg", s.entry), on ? 1f : 0f, Ui.TOGGLE_MS);
        String label = t("screen.voxymapaddon.ui." + (on ? "on" : "off"));
        boolean van = style.vanilla();
        // Vanilla draws its toggle control at its own size; the other styles a switch followed by ON/OFF.
        int fullW = van ? style.toggleWidth() : 32 + font().width(label);
        boolean over = enabled && mx >= cx && mx < cx + fullW && my >= ry && my < ry + ROW_H;
        float hv = style.ease(fx, keyOf("tgh", s.entry), over ? 1f : 0f, Ui.HOVER_MS);
        if (van) {
            int ty = ry + (ROW_H - style.toggleHeight()) / 2;
            style.toggleControl(g, font(), cx, ty, onK, hv, enabled, alpha * a);
        } else {
            int ty = ry + 4;
            style.toggle(g, cx, ty, onK, hv, enabled, alpha * a);
            text(g, label, cx + UiStyle.TOGGLE_W + 4, midY(ry, ROW_H), col(UiStyle.Role.MUTED), a);
        }
        // Passing enabled as live makes a disabled toggle's hit silent while it still blocks the
        // row hit beneath it.
        hit(cx, ry, cx + fullW, ry + ROW_H, "tg-" + s.entry,
                () -> { if (enabled) s.flip.run(); }, null, true, enabled);
    }

    /** Up to three options that fit render as a segmented control (with a springing mark on the non-vanilla
     *  styles). Otherwise vanilla shows a single cycling button and the other styles an arrow picker. */
    private void drawChoice(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s,
                            int cx, int cy, int cw, float a, boolean enabled) {
        Font f = font();
        List<String> options = s.options.get();
        int count = options.size();
        // The stored selection is clamped into the option range before use, so an out-of-range
        // index draws the nearest option.
        int sel = Math.max(0, Math.min(count - 1, s.selected.getAsInt()));
        // A non-zero value color tints the selected value and mark instead of the accent.
        boolean tinted = s.valueColor != null && s.valueColor.getAsInt() != 0;
        int accent = tinted ? s.valueColor.getAsInt() : col(UiStyle.Role.ACCENT);
        boolean van = style.vanilla();
        if (!van) style.segmentedBack(g, cx, cy, cw, CTRL_H, alpha * a);
        int widest = 0;
        for (String o : options) widest = Math.max(widest, f.width(o));
        // The segmented test mirrors controlWidth but against the actual cell width, so both agree
        // on the layout chosen.
        boolean segmented = count <= 3 && (widest + 14) * count + 4 <= cw;
        if (van && segmented) {
            // Vanilla: one selectable button per option, the last one taking the remainder.
            int segW = cw / count;
            for (int i = 0; i < count; i++) {
                int sx = cx + i * segW;
                int sw = i == count - 1 ? cx + cw - sx : segW;
                boolean over = enabled && mx >= sx && mx < sx + sw && my >= cy && my < cy + CTRL_H;
                style.selectedButton(g, f, sx, cy, sw, CTRL_H, fit(options.get(i), sw - 4),
                        over ? 1f : 0f, i == sel, enabled, alpha * a);
                int index = i;
                hit(sx, cy, sx + sw, cy + CTRL_H, "seg-" + s.entry + i,
                        () -> { if (enabled) s.select.accept(index); }, null, true, enabled);
            }
        } else if (van) {
            // Vanilla: one button showing the value; left click advances, right click steps back.
            boolean over = enabled && mx >= cx && mx < cx + cw && my >= cy && my < cy + CTRL_H;
            float hv = style.ease(fx, keyOf("arr", s.entry, 0), over ? 1f : 0f, Ui.HOVER_MS);
            String shown = fit(options.get(sel), cw - 8);
            // A tinted value is drawn as an empty button with the colored text centered on top,
            // since the button's own label would use the style color.
            if (tinted) {
                style.labelButton(g, f, cx, cy, cw, CTRL_H, "", hv, enabled, alpha * a);
                centered(g, shown, cx + cw / 2, midY(cy, CTRL_H), accent, a);
            } else style.labelButton(g, f, cx, cy, cw, CTRL_H, shown, hv, enabled, alpha * a);
            // Both handlers recheck enabled and read the live selection when run, not the value
            // captured at draw time.
            hit(cx, cy, cx + cw, cy + CTRL_H, "arr-" + s.entry + "0",
                    () -> { if (enabled) s.select.accept((s.selected.getAsInt() + 1) % count); },
                    () -> { if (enabled) s.select.accept((s.selected.getAsInt() + count - 1) % count); },
                    true, enabled);
        } else if (segmented) {
            // Float segment width keeps the marks evenly spread; a 4px inset leaves 2px on each
            // side.
            float segW = (float) (cw - 4) / count;
            // The mark springs to the selected segment.
            float hx = style.spring(fx, keyOf("seg", s.entry), cx + 2 + sel * segW, 300f, 0.75f);
            style.segmentedMark(g, hx, cy + 2, segW, CTRL_H - 4, accent, alpha * a);
            for (int i = 0; i < count; i++) {
                int sx = (int) (cx + 2 + i * segW);
                boolean over = mx >= sx && mx < sx + segW && my >= cy && my < cy + CTRL_H;
                // Hover is not shown on the already-selected segment.
                float hv = style.ease(fx, keyOf("segh", s.entry, i), over && i != sel ? 1f : 0f, Ui.HOVER_MS);
                centered(g, fit(options.get(i), (int) segW - 4), (int) (sx + segW / 2f), midY(cy, CTRL_H),
                        style.labelColor(hv, i == sel ? 1f : 0f, true), a);
                int index = i;
                hit(sx, cy, (int) (sx + segW), cy + CTRL_H, "seg-" + s.entry + i,
                        () -> { if (enabled) s.select.accept(index); }, null, true, enabled);
            }
        } else {
            // The value name is centered between two arrow buttons at the cell's ends.
            int arrow = 14;
            // The value text is fitted to the space between the two 14px arrows.
            centered(g, fit(options.get(sel), cw - arrow * 2 - 4), cx + cw / 2, midY(cy, CTRL_H),
                    tinted ? accent : col(UiStyle.Role.TEXT), a);
            arrow(g, mx, my, s, cx, cy, arrow, -1, count, a, enabled);
            arrow(g, mx, my, s, cx + cw - arrow, cy, arrow, 1, count, a, enabled);
        }
    }

    private void arrow(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s,
                       int ax, int ay, int aw, int dir, int count, float a, boolean enabled) {
        boolean over = mx >= ax && mx < ax + aw && my >= ay && my < ay + CTRL_H;
        float hv = style.ease(fx, keyOf("arr", s.entry, dir), over ? 1f : 0f, Ui.HOVER_MS);
        style.miniButton(g, ax + 1, ay + 1, aw - 2, CTRL_H - 2, hv, 0f, true, alpha * a);
        centered(g, dir < 0 ? "‹" : "›", ax + aw / 2, midY(ay, CTRL_H), style.labelColor(hv, 0f, true), a);
        // dir is -1 or 1; adding count before the modulo keeps a backward step from 0 in range.
        hit(ax, ay, ax + aw, ay + CTRL_H, "arr-" + s.entry + dir,
                () -> { if (enabled) s.select.accept((s.selected.getAsInt() + count + dir) % count); },
                null, true, enabled);
    }

    /** Minus and plus buttons around the value; vanilla frames the value as a field. */
    private void drawStepper(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s,
                             int cx, int cy, int cw, float a, boolean enabled) {
        // Vanilla frames only the middle as a field, leaving 14px at each end for the minus and
        // plus buttons.
        if (style.vanilla()) style.field(g, cx + 14, cy, cw - 28, CTRL_H, 0f, alpha * a);
        else style.segmentedBack(g, cx, cy, cw, CTRL_H, alpha * a);
        stepButton(g, mx, my, s, "m", cx, cy, "−", s.minus, a, enabled);
        // The plus button sits at the cell's last 14px, mirroring minus at its first.
        stepButton(g, mx, my, s, "p", cx + cw - 14, cy, "+", s.plus, a, enabled);
        // The value is fitted to the width minus both buttons and 2px margins.
        centered(g, fit(s.value.get(), cw - 32), cx + cw / 2, midY(cy, CTRL_H),
                col(UiStyle.Role.TEXT), a);
    }

    /** One stepper button; the non-vanilla styles show its pressed state. */
    private void stepButton(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s, String id,
                            int bx, int by, String glyph, Runnable action, float a, boolean enabled) {
        boolean over = mx >= bx && mx < bx + 14 && my >= by && my < by + CTRL_H;
        String hitId = id + "-" + s.entry;
        float hv = style.ease(fx, keyOf("st", s.entry, id), over ? 1f : 0f, Ui.HOVER_MS);
        // The pressed look follows pressedId, which mouseClicked sets to this button's hit id and
        // mouseReleased clears.
        float press = style.ease(fx, keyOf("stp", s.entry, id), hitId.equals(pressedId) ? 1f : 0f, 90f);
        if (style.vanilla()) {
            style.labelButton(g, font(), bx, by, 14, CTRL_H, glyph, over && enabled ? 1f : 0f, enabled, alpha * a);
        } else {
            style.miniButton(g, bx + 1, by + 1, 12, CTRL_H - 2, hv, press, true, alpha * a);
            centered(g, glyph, bx + 7, midY(by, CTRL_H), col(UiStyle.Role.TEXT), a);
        }
        // The stepper action runs on release; a disabled button's hit is silent and does nothing.
        hit(bx, by, bx + 14, by + CTRL_H, hitId, () -> { if (enabled) action.run(); }, null, true, enabled);
    }

    /** A push button for actions, text entries and key binds; marked while its key is being captured. */
    private void drawAction(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s,
                            int cx, int cy, int cw, float a, boolean enabled) {
        boolean over = mx >= cx && mx < cx + cw && my >= cy && my < cy + CTRL_H;
        float hv = style.ease(fx, keyOf("act", s.entry), over && enabled ? 1f : 0f, Ui.HOVER_MS);
        // The press state is matched on the same "btn-" id this method registers below.
        boolean press = ("btn-" + s.entry).equals(pressedId);
        boolean van = style.vanilla();
        boolean tinted = s.valueColor != null && s.valueColor.getAsInt() != 0;
        if (van) {
            style.labelButton(g, font(), cx, cy, cw, CTRL_H, "", hv, enabled, alpha * a);
        } else {
            style.segmentedBack(g, cx, cy, cw, CTRL_H, alpha * a);
            style.miniButton(g, cx + 1, cy + 1, cw - 2, CTRL_H - 2, hv, 0f, true, alpha * a);
        }
        // A non-zero value color overrides the default, which is the text color on vanilla and the
        // accent elsewhere.
        int base = tinted ? s.valueColor.getAsInt()
                : col(van ? UiStyle.Role.TEXT : UiStyle.Role.ACCENT);
        // Capturing: vanilla switches the value to the accent color, the other styles draw a gold outline.
        if (SettingsModel.isCapturing(s)) {
            if (van) {
                base = col(UiStyle.Role.ACCENT);
            } else {
                style.goldOutline(g, cx, cy, cw, CTRL_H, alpha * a);
            }
        }
        // Only the non-vanilla styles darken the label by 15% while pressed.
        int color = press && !van ? Ui.darken(base, 0.15f) : base;
        centered(g, fit(s.value.get(), cw - 8), cx + cw / 2, midY(cy, CTRL_H), color, a);
        // The right-hand action is passed unguarded, so it runs on a right click even when the row
        // is disabled, and it may be null.
        hit(cx, cy, cx + cw, cy + CTRL_H, "btn-" + s.entry,
                () -> { if (enabled && s.action != null) s.action.run(); }, s.rightAction, true, enabled);
    }

    /** A read-only status: a tinted dot and the value text. */
    private void drawStatus(GuiGraphicsExtractor g, SettingsModel.Setting s, int cx, int cy, int cw) {
        // A missing value color falls back to the muted color; unlike the choice control, a zero
        // color is used as given.
        int color = s.valueColor != null ? s.valueColor.getAsInt() : col(UiStyle.Role.MUTED);
        style.statusBack(g, cx, cy, cw, CTRL_H, color, alpha);
        // A 4x4 dot in the status color sits at the left, with the text 13px in.
        g.fill(cx + 5, cy + 6, cx + 9, cy + 10, Ui.withAlpha(color, alpha));
        text(g, fit(s.value.get(), cw - 16), cx + 13, midY(cy, CTRL_H), col(UiStyle.Role.TEXT), 1f);
    }

    private void drawReset(GuiGraphicsExtractor g, int mx, int my, SettingsModel.Setting s, int rx, int ry) {
        // Hover also requires the pointer inside the body, so a reset button scrolled under the
        // header does not light up.
        boolean over = mx >= rx && mx < rx + RESET_W && my >= ry && my < ry + RESET_W
                && my >= bodyTop && my < bodyBottom;
        float hv = style.ease(fx, keyOf("rs", s.entry), over ? 1f : 0f, Ui.HOVER_MS);
        if (style.vanilla()) style.iconButton(g, rx, ry, RESET_W, RESET_W, Icons.RESET, hv, 0f, true, alpha);
        else {
            style.miniButton(g, rx, ry, RESET_W, RESET_W, hv, 0f, false, alpha);
            Icons.RESET.draw(g, rx + 2, ry + 2, Ui.withAlpha(col(UiStyle.Role.CHANGED), alpha));
        }
        // Reset hits use the non-silent form, so they click and run on release even when the row
        // itself is disabled.
        hit(rx, ry, rx + RESET_W, ry + RESET_W, "rs-" + s.entry, () -> SettingsModel.resetOne(s), null, true);
    }

    private void drawFooter(GuiGraphicsExtractor g, int footerH, int maxLines) {
        int fy = y + h - footerH;
        if (style.vanilla()) { style.footerSeparator(g, x, fy, w, alpha); }
        else { style.bar(g, x, fy, w, footerH, alpha); style.divider(g, x, fy, w, alpha); }
        int tx = x + 8;
        int room = w - 16;
        // Up to maxLines of description are wrapped into the footer width minus 8px margins on
        // each side.
        List<String> lines = wrap(descriptionText(), room, maxLines);
        for (int i = 0; i < lines.size(); i++) text(g, lines.get(i), tx, fy + 5 + i * 10, col(UiStyle.Role.MUTED), 1f);
    }

    /** Footer text for the hovered row: disabled hint, hint, localized description (when present) and the
     *  default value when changed. */
    private String descriptionText() {
        SettingsModel.Setting s = described;
        // An empty search result takes priority over any hovered row so the footer explains the
        // empty list.
        if (isSearching() && lines().isEmpty()) return t("screen.voxymapaddon.ui.nothing");
        if (s == null) return t("screen.voxymapaddon.ui.hint");
        StringBuilder sb = new StringBuilder();
        // Parts are joined with single spaces: disabled hint, then hint, then the ".desc"
        // translation if the language has it, then the default value when changed.
        if (!s.isEnabled() && s.disabledHintKey != null) sb.append(t(s.disabledHintKey));
        String hint = s.hint != null ? s.hint.get() : null;
        if (hint != null && !hint.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(hint);
        String descKey = s.labelKey + ".desc";
        if (Language.getInstance().has(descKey)) sb.append(sb.length() > 0 ? " " : "").append(t(descKey));
        if (SettingsModel.changed(s) && s.defText != null) {
            sb.append(sb.length() > 0 ? " " : "")
                    .append(t("screen.voxymapaddon.ui.default")).append(": ").append(s.defText);
        }
        // If nothing applies, the footer falls back to the setting's own label.
        return sb.length() > 0 ? sb.toString() : t(s.labelKey);
    }

    /** Greedy word wrap, capped at {@code maxLines} with an ellipsized overflow line. */
    private List<String> wrap(String text, int maxW, int maxLines) {
        Font f = font();
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces means repeated spaces yield empty words, which join back as
        // extra spaces.
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String tryLine = line.isEmpty() ? word : line + " " + word;
            // A single word wider than the line is never broken on its own: it becomes a line and
            // is ellipsized only if it is last.
            if (f.width(tryLine) > maxW && !line.isEmpty()) {
                // On the last permitted line the current line and all remaining words are joined
                // and fitted, so overflow ends in an ellipsis instead of being dropped.
                if (out.size() == maxLines - 1) {
                    // Last permitted line: append the remaining words and ellipsize.
                    StringBuilder rest = new StringBuilder(line);
                    for (int j = i; j < words.length; j++) rest.append(' ').append(words[j]);
                    out.add(fit(rest.toString(), maxW));
                    return out;
                }
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(tryLine);
        }
        // Any partial line left after the loop is added, fitted in case one word was too wide.
        if (!line.isEmpty()) out.add(fit(line.toString(), maxW));
        return out;
    }

    // ---------------------------------------------------------------------------------------- input

    public boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    public boolean mouseClicked(double mx, double my, int button) {
        // Any click, inside or outside the panel, cancels a pending key capture.
        SettingsModel.cancelCapture();
        if (!contains(mx, my)) {
            searchFocus = false;
            return false;
        }
        // Body hits count only between rowsTop and the footer, so rows scrolled under the switcher
        // or header cannot be clicked.
        boolean inBody = my >= rowsTop && my < bodyBottom;
        searchFocus = false;
        // Hits are searched newest first, which gives later-drawn controls priority over rows
        // drawn earlier.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.inBody() && !inBody) continue;
            if (!hit.contains(mx, my)) continue;
            // Button value 3 only runs hits with a right-hand handler; hits without one are
            // skipped so a row beneath can still take it.
            if (button == 3) {
                if (hit.right() != null) {
                    hit.right().run();
                    if (!hit.silent()) style.click();
                    return true;
                }
                continue;
            }
            // Search hits act on press rather than release, and only the clear button plays a
            // click.
            if (hit.id().startsWith("search")) {
                hit.click().run();
                if (hit.id().equals("search-clear")) style.click();
                return true;
            }
            // Other left presses are deferred to mouseReleased, which runs the handler only if the
            // pointer is still inside the same hit.
            pressedId = hit.id();
            pendingClick = hit;
            return true;
        }
        // A click inside the panel that hits nothing is still consumed so it does not reach
        // whatever lies behind.
        return true;
    }

    /** Clicks commit on release, and only while the pointer is still over the pressed hit. */
    public boolean mouseReleased(double mx, double my, int button) {
        // The pending press is cleared first, so each press commits at most once even when the
        // release misses.
        Hit hit = pendingClick;
        pendingClick = null;
        pressedId = null;
        if (hit != null && hit.contains(mx, my) && hit.click() != null) {
            hit.click().run();
            if (!hit.silent()) style.click();
            return true;
        }
        // A release inside the panel is consumed even when no click commits.
        return contains(mx, my);
    }

    public boolean mouseScrolled(double mx, double my, double dy) {
        if (!contains(mx, my)) return false;
        // One wheel notch moves three rows: dy 1 lowers the target by 3 * 22 = 66px, and drawBody
        // clamps it.
        scrollTarget -= (float) dy * 3f * (ROW_H + ROW_GAP);
        return true;
    }

    /** Keys arrive as scancodes. A key being captured wins; while the search field is focused it handles
     *  escape (clear, then unfocus), backspace, Ctrl+V paste (one line, capped at 40 chars) and consumes
     *  enter. Otherwise Ctrl+F focuses the search field. */
    public boolean keyPressed(int key, boolean control) {
        // A capture in progress takes the key before search or shortcuts see it.
        if (SettingsModel.captureKey(key)) return true;
        if (searchFocus) {
            if (key == 41) { // escape
                // The first escape clears a non-empty query and a second one unfocuses the field.
                if (search.isEmpty()) searchFocus = false;
                else search = "";
                return true;
            }
            if (key == 42 && !search.isEmpty()) { // backspace
                // Each backspace drops the last character and jumps back to the top of the
                // filtered list.
                search = search.substring(0, search.length() - 1);
                scrollTarget = 0f;
                return true;
            }
            if (control && key == 25) { // V
                String clip = mc.keyboardHandler.getClipboard();
                if (clip != null) {
                    // Line breaks in the clipboard become spaces, each one char for one, so the
                    // cut at 40 characters stays aligned.
                    search = (search + clip.replaceAll("[\\r\\n]", " "))
                            .substring(0, Math.min(40, (search + clip).length()));
                }
                return true;
            }
            // Enter is consumed while focused; any other key is left to the caller.
            return key == 40; // enter
        }
        if (control && key == 9) { // F
            searchFocus = true;
            return true;
        }
        return false;
    }

    public boolean charTyped(int codepoint) {
        // While any key is being captured all typed characters are swallowed.
        if (SettingsModel.isCapturing()) return true;
        // Only printable code points (32 and up) are appended, and only while the query is under
        // 40 characters.
        if (searchFocus && codepoint >= 32 && search.length() < 40) {
            search += new String(Character.toChars(codepoint));
            scrollTarget = 0f;
            return true;
        }
        return false;
    }
}
