/*
 * Draws a column of map-view controls and turns mouse, wheel and key input into calls on a Host,
 * which holds all the state and does all the side effects. Each render call clears and rebuilds
 * the list of clickable rectangles, records the slider track geometry and sets the bar's bounds,
 * so input handling always works against the layout of the last frame drawn. Input arriving before
 * the first render finds no controls and zero bounds. The small state kept here is the open
 * Y-value field with its typed text, and the two slider drag flags that mouseDragged updates and
 * mouseReleased clears.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The map's mode controls: 3D/2D view, a surface/cave row (2D only), the layers toggle,
 *  a [- Y +] slice row with AUTO and a Y slider, player focus with its size slider, the
 *  chunk grid (2D only) and the time/weather steppers. */
public final class MapModeBar {
    /** Every side effect and query the bar needs. */
    public interface Host {
        boolean is2D();
        void set2D(boolean value);
        boolean cave();
        void setCave(boolean value);
        boolean layers();
        void setLayers(boolean value);
        /**
         * Current slice Y; the slider maps it into the range sliceMin..sliceMax.
         */
        int slice();
        void addSlice(int step);
        void setSlice(int y);
        boolean sliceAuto();
        void setSliceAuto(boolean value);
        boolean shapesOpen();
        void toggleShapes();
        boolean chunkGrid();
        void toggleChunkGrid();
        String timeLabel();
        void stepTime(int delta);
        String weatherLabel();
        void stepWeather(int delta);
        float sliceAccent();
        boolean layersEnabled();
        int sliceMin();
        int sliceMax();
        boolean playerFocus();
        void togglePlayerFocus();
        boolean focusSuspended();
        String focusTargetName();
        /**
         * The focus size is set with persist false on each drag step, and with persist true on
         * release and on a wheel step.
         */
        double focusSize();
        void setFocusSize(double size, boolean persist);
    }

    /**
     * Height of every button, toggle and stepper row; the layout advances by ROW_H + GAP after
     * each one.
     */
    private static final int ROW_H = 22;
    private static final int GAP = 4;
    /**
     * Slider rows are shorter and advance by SLIDER_H + 4 rather than ROW_H + GAP.
     */
    private static final int SLIDER_H = 18;
    /**
     * Duration handed to fx.glide for the cave row's slide in and out.
     */
    private static final float CAVE_ROW_MS = 280.0f;

    /**
     * Resolves the key in the current language on every call, so labels follow a language change
     * on the next frame.
     */
    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Half-open rectangle [x0, x1) by [y0, y1) with its action; silent hits still run and consume
     * the click but skip the click sound.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable click, boolean silent) {
        Hit(int x0, int y0, int x1, int y1, Runnable click) {
            this(x0, y0, x1, y1, click, false);
        }

        /**
         * Half-open bounds mean two controls that share an edge never both claim the pixel on that
         * edge.
         */
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final Host host;
    /**
     * Per-id animation state used by ease, spring and glide; render advances it once per frame
     * through fx.frame().
     */
    private final Fx fx = new Fx();
    /**
     * Re-read at the start of every render, so a style change takes effect on the next frame.
     */
    private UiStyle st = UiStyles.current();
    /**
     * Rebuilt in draw order on each render; mouseClicked scans it from the end, so when rectangles
     * overlap the one added last wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    // Bounds of the whole bar. Clicks inside it that hit no control are still swallowed.
    private int bx, by, bw, bh;

    /**
     * While true, keyPressed and charTyped consume input and the slice row shows the typed text
     * with a caret instead of the live Y.
     */
    private boolean editing;
    private boolean sliderDrag;
    /**
     * trackX and trackW are written by sliderRow and read by sliderTo; until the slider has been
     * drawn trackW is 0 and sliderTo does nothing.
     */
    private int trackX;
    private int trackW;
    private boolean focusDrag;
    private int focusTrackX;
    private int focusTrackW;
    /**
     * Kept outside hits, like sliderHit, so it is tested only by the right-click and wheel paths.
     */
    private Hit focusHit;
    private final StringBuilder input = new StringBuilder();
    /**
     * System.nanoTime() when editing began; the caret blink phase is measured from it.
     */
    private long caretStart;

    private Hit sliderHit;

    public MapModeBar(Host host) {
        this.host = host;
    }

    /**
     * Uses the bounds from the last render; before any render they are all zero, so nothing is
     * inside.
     */
    public boolean contains(double x, double y) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    // ---- Input ----

    public boolean mouseClicked(double x, double y, int button) {
        // Right-click on the Y slider jumps straight to that Y and starts a drag.
        if (button == 1 && sliceVisible() && sliderHit != null && sliderHit.contains(x, y)) {
            // Dropping into a slider drag closes the Y field without applying what was typed.
            editing = false;
            sliderDrag = true;
            sliderTo(x);
            return true;
        }
        // Focus-size slider: same direct jump-to-value behaviour as the Y slider.
        if (button == 1 && host.playerFocus() && !host.is2D()
                && focusHit != null && focusHit.contains(x, y)) {
            editing = false;
            focusDrag = true;
            focusTo(x, false);
            return true;
        }
        // Only the first matching hit from the end fires, so one click runs at most one control.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(x, y)) {
                hit.click().run();
                // Disabled toggles add silent hits: their action still runs and the click is
                // consumed, but no sound plays.
                if (!hit.silent()) {
                    st.click();
                }
                return true;
            }
        }
        // No control hit: a stray click applies the open slice edit; clicks in the bar's
        // gaps are still consumed.
        if (editing) {
            apply();
        }
        // Clicks inside the bar are reported as handled; clicks outside return false so they can
        // reach the map.
        return contains(x, y);
    }

    public boolean mouseDragged(double x, double y) {
        if (sliderDrag) {
            sliderTo(x);
            return true;
        }
        if (focusDrag) {
            focusTo(x, false);
            return true;
        }
        return false;
    }

    /** True when a drag was live: the release must then NOT reach the map under the bar. */
    public boolean mouseReleased() {
        // Read before the flags are reset below, otherwise the result would always be false.
        boolean was = sliderDrag || focusDrag;
        if (was) {
            st.sliderReleased();
        }
        sliderDrag = false;
        if (focusDrag) {
            // Commit the size once, on release.
            focusDrag = false;
            // Drag steps passed persist=false; writing the current size again with true stores it
            // once per drag instead of on every mouse move.
            host.setFocusSize(host.focusSize(), true);
        }
        return was;
    }

    private void focusTo(double x, boolean save) {
        if (focusTrackW <= 0) {
            return;
        }
        // Fraction along the track, clamped to 0..1; with focusTrackX 10, focusTrackW 100 and x
        // 60, k is 0.5, the midpoint of the size range.
        double k = Math.max(0, Math.min(1, (x - focusTrackX) / focusTrackW));
        host.setFocusSize(VoxyMapSettings.FOCUS_SIZE_MIN
                + k * (VoxyMapSettings.FOCUS_SIZE_MAX - VoxyMapSettings.FOCUS_SIZE_MIN), save);
    }

    private void sliderTo(double x) {
        int min = host.sliceMin();
        int max = host.sliceMax();
        // An empty or inverted range, or a track not yet drawn, would divide by zero or map to
        // nothing, so the drag is ignored.
        if (max <= min || trackW <= 0) {
            return;
        }
        // Map the X position along the track to a Y between min and max.
        float k = (float) Math.max(0, Math.min(1, (x - trackX) / trackW));
        host.setSliceAuto(false);
        // Example: min -64, max 320, k 0.25 gives -64 + round(0.25 * 384) = -64 + 96 = 32.
        host.setSlice(min + Math.round(k * (max - min)));
    }

    /** The slice rows show while layers are on, or in the 2D cave view. */
    private boolean sliceVisible() {
        // && binds tighter than ||, so this reads layers || (is2D && cave).
        return host.layers() || host.is2D() && host.cave();
    }

    /** Mouse wheel: over the focus slider it resizes the focus area by 10; elsewhere over
     *  the bar it steps the slice Y and turns auto off. */
    public boolean scrolled(double x, double y, double dy) {
        if (host.playerFocus() && !host.is2D() && focusHit != null && focusHit.contains(x, y)) {
            // The wheel step is stored at once with persist true, so no release is needed to
            // commit it; dy > 0 grows the area.
            host.setFocusSize(host.focusSize() + (dy > 0 ? 10 : -10), true);
            st.sliderReleased();
            return true;
        }
        if (!(contains(x, y) && sliceVisible())) {
            return false;
        }
        // Any wheel step over the bar while the slice rows show turns auto off, including steps
        // over the field or buttons.
        host.setSliceAuto(false);
        // Without layers, wheeling outside the slider steps by 2; otherwise by 1.
        int step = !host.layers() && (sliderHit == null || !sliderHit.contains(x, y)) ? 2 : 1;
        host.addSlice(dy > 0 ? step : -step);
        return true;
    }

    /** True while the Y-value field is open and eating keystrokes. */
    public boolean editing() {
        return editing;
    }

    private void startEditing() {
        editing = true;
        input.setLength(0);
        // The field opens holding the current slice, e.g. "64", which Backspace can then shorten.
        input.append(host.slice());
        caretStart = System.nanoTime();
    }

    private void apply() {
        editing = false;
        try {
            // Auto is cleared before parsing, so even an entry that fails to parse leaves auto
            // off.
            host.setSliceAuto(false);
            host.setSlice(Integer.parseInt(input.toString().trim()));
        } catch (NumberFormatException ignored) {
            // Not a number: the editor just closes.
        }
    }

    /** Closes the Y field without applying it. */
    public void cancelEditing() {
        editing = false;
    }

    public boolean keyPressed(int keyCode) {
        if (!editing) {
            return false;
        }
        // Scancodes: 40/88 Enter, 41 Escape (close without applying), 42 Backspace.
        if (keyCode == 40 || keyCode == 88) {
            apply();
            st.click();
        } else if (keyCode == 41) {
            editing = false;
        } else if (keyCode == 42 && !input.isEmpty()) {
            input.setLength(input.length() - 1);
        }
        // Every key is reported as handled while editing, so shortcuts behind the bar do not fire
        // as the user types.
        return true;
    }

    public boolean charTyped(int codepoint) {
        if (!editing) {
            return false;
        }
        boolean digit = codepoint >= '0' && codepoint <= '9';
        // A minus sign is accepted only as the first character.
        boolean minus = codepoint == '-' && input.isEmpty();
        // The 5-character cap includes the sign: "-2048" or "99999" fits, a sixth character is
        // dropped.
        if ((digit || minus) && input.length() < 5) {
            input.appendCodePoint(codepoint);
        }
        // Rejected characters are consumed too, not passed on.
        return true;
    }

    // ---- Rendering ----

    /** Renders the whole bar stacked top-down from `topY`; returns the y just below the
     *  last row. */
    public int render(GuiGraphicsExtractor g, int mx, int my, int colX, int topY, int colW, float alpha) {
        // Advances the animation clock before any ease or spring below reads it.
        fx.frame();
        st = UiStyles.current();
        // Clears last frame's controls; every row below adds its own hits again.
        hits.clear();
        boolean is2D = host.is2D();
        // The cave row slides in for 2D and pushes the rows below it down.
        int y = topY;
        bx = colX;
        by = topY;
        bw = colW;

        // The vanilla style skips the animation and shows the end state directly.
        float caveIn = st.vanilla()
                ? (is2D ? 1.0f : 0.0f)
                : Fx.inOut(fx.glide("cave-row", is2D ? 1.0f : 0.0f, CAVE_ROW_MS, is2D ? 1.0f : 0.0f));
        int viewBottom = y + ROW_H; // top of the cave row's clip area
        if (caveIn > 0.01f) {
            // The row slides down from one row + gap above its settled place.
            float rowYf = viewBottom + GAP - (1 - caveIn) * (ROW_H + GAP);
            // Logs only mid-slide and only when the voxymap.animLog system property is set.
            if (caveIn < 1 && System.getProperty("voxymap.animLog") != null) {
                VoxyMapClient.LOGGER.info(String.format(Locale.ROOT,
                        "[VoxyMap] anim cave-row t=%d dt=%.1fms in=%.3f y=%.2f",
                        System.nanoTime() / 1_000_000 % 100000, fx.dt() * 1000, caveIn, rowYf));
            }
            // Split the fractional position into a whole-pixel row position and a
            // sub-pixel translate; the scissor clips the row to its slot.
            int rowY = (int) Math.floor(rowYf);
            // The clip starts at viewBottom, so the part of the sliding row still above it, over
            // the view row, is not drawn; it reaches 2 px past the row and column on each side.
            g.enableScissor(colX - 2, viewBottom, colX + colW + 2, viewBottom + ROW_H + GAP + 2);
            // Index of the first hit this row adds, so its hits can be dropped below.
            int before = hits.size();
            g.pose().pushMatrix();
            g.pose().translate(0, rowYf - rowY);
            // Drawn before the view row; its alpha is scaled by caveIn so it fades in as it
            // slides.
            segmented(g, mx, my, "layer", colX, rowY, colW,
                    new String[] {t("screen.voxymapaddon.mode.surface"), t("screen.voxymapaddon.mode.cave")},
                    host.cave() ? 1 : 0, alpha * caveIn, i -> host.setCave(i == 1));
            g.pose().popMatrix();
            g.disableScissor();
            if (caveIn < 0.9f) {
                hits.subList(before, hits.size()).clear(); // don't click parts mid-glide
            }
        }

        // The view row always sits at topY; it is drawn after the cave row so it paints over any
        // overlap outside the scissor.
        segmented(g, mx, my, "view", colX, y, colW, new String[] {"3D", "2D"}, is2D ? 1 : 0, alpha,
                i -> host.set2D(i == 1));
        y += ROW_H + GAP;

        // Float the rest of the column down by the cave row's animated height.
        float shift = (ROW_H + GAP) * caveIn;
        // Example: caveIn 0.3 gives shift 7.8, so y moves down 7 whole pixels and the matrix adds
        // 0.8. The hit rectangles below use only the whole-pixel y.
        y += (int) Math.floor(shift);
        // Matched by the popMatrix near the end of render; every row from here down is drawn
        // inside this translate.
        g.pose().pushMatrix();
        g.pose().translate(0, shift - (float) Math.floor(shift));

        toggle(g, mx, my, "layers", colX, y, colW, t("screen.voxymapaddon.mode.layers"),
                host.layers(), host.layersEnabled(), alpha, () -> {
                    // The check is repeated here because a disabled toggle's action still runs on
                    // click; only the sound is muted.
                    if (host.layersEnabled()) {
                        host.setLayers(!host.layers());
                    }
                });
        y += ROW_H + GAP;

        if (sliceVisible()) {
            sliceRow(g, mx, my, colX, y, colW, alpha);
            y += ROW_H + GAP;
            sliderRow(g, mx, my, colX, y, colW, alpha);
            y += SLIDER_H + 4;
        } else {
            // With the slice rows hidden, the old slider rectangle and drag are cleared so they
            // cannot catch clicks, and an open Y edit closes without applying.
            sliderHit = null;
            sliderDrag = false;
            if (editing) {
                editing = false;
            }
        }

        if (!is2D) {
            String who = host.focusTargetName();
            // Paused only counts while focus is on; it passes enabled=false, which greys the
            // toggle and mutes its click, but the click still calls togglePlayerFocus.
            boolean paused = host.playerFocus() && host.focusSuspended();
            // Example label: "Focus: <name> — Paused" when a target is named and focus is
            // suspended, or just "Focus" with neither.
            String focusLabel = t("screen.voxymapaddon.mode.focus")
                    + (who == null ? "" : ": " + who)
                    + (paused ? " \u2014 " + t("screen.voxymapaddon.focus.paused") : "");
            toggle(g, mx, my, "focus", colX, y, colW, focusLabel, host.playerFocus(),
                    !paused, alpha, host::togglePlayerFocus);
            y += ROW_H + GAP;
            // The size slider shows only while focus is on; otherwise its rectangle and drag are
            // cleared.
            if (host.playerFocus()) {
                focusSliderRow(g, mx, my, colX, y, colW, alpha);
                y += SLIDER_H + 4;
            } else {
                focusHit = null;
                focusDrag = false;
            }
        } else {
            // Focus controls are 3D only; in 2D their slider state is cleared the same way.
            focusHit = null;
            focusDrag = false;
        }

        if (is2D) {
            toggle(g, mx, my, "grid", colX, y, colW,
                    t("screen.voxymapaddon.mode.chunks"), host.chunkGrid(), true, alpha,
                    host::toggleChunkGrid);
            y += ROW_H + GAP;
        }

        // Time and weather steppers show in both views; their arrows pass -1 or +1 to the host.
        stepper(g, mx, my, "time", colX, y, colW,
                t("screen.voxymapaddon.mode.time"), host.timeLabel(), alpha, host::stepTime);
        y += ROW_H + GAP;

        stepper(g, mx, my, "weather", colX, y, colW,
                t("screen.voxymapaddon.mode.weather"), host.weatherLabel(), alpha, host::stepWeather);
        y += ROW_H + GAP;

        g.pose().popMatrix();
        // Drops the gap after the last row, so the bar's height and the returned y end at the last
        // row's bottom edge.
        y -= GAP;
        // The height read by contains for the next frame's input.
        bh = y - topY;
        return y;
    }

    /** Draws centred text, shrinking it (down to half size) to fit maxW. */
    private void fitted(GuiGraphicsExtractor g, Font font, String text, float cx, int y, int maxW, int color, float alpha) {
        int w = font.width(text);
        // Text that already fits, or has zero width (which would divide by zero), is drawn
        // unscaled.
        if (w <= maxW || w == 0) {
            st.centered(g, font, text, Math.round(cx), y, color, alpha);
            return;
        }
        // Example: width 80 in 60 gives 0.75; width 200 in 60 would give 0.3 but is held at 0.5,
        // so very long text can still overflow.
        float k = Math.max(0.5f, maxW / (float) w);
        g.pose().pushMatrix();
        g.pose().translate(cx, y + 4);
        g.pose().scale(k, k);
        st.centered(g, font, text, 0, -4, color, alpha);
        g.pose().popMatrix();
    }

    private void sliderRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, float alpha) {
        boolean van = st.vanilla();
        if (!van) {
            st.card(g, x, y, w, SLIDER_H, alpha);
            st.highlight(g, x, y, w, SLIDER_H, host.sliceAccent(), alpha);
            if (host.is2D() && host.cave()) {
                st.goldOutline(g, x, y, w, SLIDER_H, alpha);
            }
        }
        // Saves the track for sliderTo; the inset keeps the ends of the track clear of the card
        // edges.
        trackX = x + st.sliderInset();
        trackW = w - st.sliderInset() * 2;
        int min = host.sliceMin();
        int max = host.sliceMax();
        // Where the handle sits: the fraction of the slice within min..max, clamped, or 0 when the
        // range is empty.
        float k = max > min
                ? Math.max(0, Math.min(1, (host.slice() - min) / (float) (max - min)))
                : 0;
        boolean over = mx >= x && mx < x + w && my >= y && my < y + SLIDER_H;
        // The hover glow stays on while dragging, even with the cursor off the slider.
        float hv = st.ease(fx, "slider-h", over || sliderDrag ? 1.0f : 0.0f, Ui.HOVER_MS);
        if (van) {
            // The vanilla style writes "Y <value>" on the slider itself.
            st.sliderWithValue(g, Minecraft.getInstance().font, x, y, w, SLIDER_H, k, hv, "Y " + host.slice(), alpha);
        } else {
            st.slider(g, x, y, w, SLIDER_H, k, hv, alpha);
        }
        // Only the bounds matter; the no-op action is never run, because this rectangle is not
        // added to hits.
        sliderHit = new Hit(x, y, x + w, y + SLIDER_H, () -> {
        });
    }

    private void focusSliderRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, float alpha) {
        if (!st.sliderNeedsNoCard()) {
            st.card(g, x, y, w, SLIDER_H, alpha);
        }
        focusTrackX = x + st.sliderInset();
        focusTrackW = w - st.sliderInset() * 2;
        double min = VoxyMapSettings.FOCUS_SIZE_MIN, max = VoxyMapSettings.FOCUS_SIZE_MAX;
        // Handle position: the focus size as a clamped fraction of the settings' size range.
        float k = (float) Math.max(0, Math.min(1, (host.focusSize() - min) / (max - min)));
        boolean over = mx >= x && mx < x + w && my >= y && my < y + SLIDER_H;
        float hv = st.ease(fx, "focus-slider-h", over || focusDrag ? 1.0f : 0.0f, Ui.HOVER_MS);
        if (st.vanilla()) {
            st.sliderWithValue(g, Minecraft.getInstance().font, x, y, w, SLIDER_H, k, hv,
                    t("screen.voxymapaddon.mode.focus") + ": " + Math.round(host.focusSize()), alpha);
        } else {
            st.slider(g, x, y, w, SLIDER_H, k, hv, alpha);
        }
        // Bounds only, tested directly by mouseClicked and scrolled.
        focusHit = new Hit(x, y, x + w, y + SLIDER_H, () -> {
        });
    }

    private void sliceRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, float alpha) {
        Font font = Minecraft.getInstance().font;
        boolean van = st.vanilla();
        if (!van) {
            st.card(g, x, y, w, ROW_H, alpha);
            st.highlight(g, x, y, w, ROW_H, host.sliceAccent(), alpha);
            if (host.is2D() && host.cave()) {
                st.goldOutline(g, x, y, w, ROW_H, alpha);
            }
        }

        // - and + buttons on the left: step by 1 with layers, else by 8, turning auto off.
        int step = host.layers() ? 1 : 8;
        roundButton(g, mx, my, "sl-", x + 2, y + 2, "\u2212", alpha,
                () -> {
                    host.setSliceAuto(false);
                    host.addSlice(-step);
                });
        roundButton(g, mx, my, "sl+", x + 22, y + 2, "+", alpha,
                () -> {
                    host.setSliceAuto(false);
                    host.addSlice(step);
                });

        // AUTO: a toggle chip on the right edge.
        String autoText = t("screen.voxymapaddon.mode.auto");
        // Chip width is the label plus 10 px, capped at 40; fitted shrinks the label when it is
        // wider.
        int chipW = Math.min(font.width(autoText) + 10, 40);
        // Placed against the right edge with a 3 px margin; the field below ends 3 px before it.
        int chipX = x + w - chipW - 3;
        boolean auto = host.sliceAuto();
        boolean overChip = mx >= chipX && mx < chipX + chipW && my >= y + 3 && my < y + ROW_H - 3;
        float hv = st.ease(fx, "auto-h", overChip ? 1.0f : 0.0f, Ui.HOVER_MS);
        float on = st.ease(fx, "auto-on", auto ? 1.0f : 0.0f, 260.0f);
        if (van) {
            st.selectedButton(g, font, chipX, y + 3, chipW, 16, autoText, hv, auto, true, alpha);
        } else {
            st.chip(g, chipX, y + 3, chipW, 16, on, hv, alpha);
            fitted(g, font, autoText, chipX + chipW / 2.0f, y + 7, chipW - 4,
                    st.labelColor(hv, on, true), alpha);
        }
        hits.add(new Hit(chipX, y + 3, chipX + chipW, y + ROW_H - 3, () -> {
            // Toggling auto closes the Y field without applying it.
            editing = false;
            host.setSliceAuto(!host.sliceAuto());
        }));

        // Click the field to type an exact Y.
        int fx0 = x + 42;
        int fw = chipX - 3 - fx0;
        boolean overField = mx >= fx0 && mx < fx0 + fw && my >= y + 3 && my < y + ROW_H - 3;
        float fh = st.ease(fx, "field-h", overField || editing ? 1.0f : 0.0f, Ui.HOVER_MS);
        st.field(g, fx0, y + 3, fw, 16, editing ? 1.0f : fh * 0.5f, alpha);
        String value;
        if (editing) {
            // Blinks with a half-period of 500 ms: at 0.7 s, 700 / 500 = 1 is odd, so a space
            // shows instead of the underscore.
            boolean caret = ((System.nanoTime() - caretStart) / 500_000_000) % 2 == 0;
            value = "Y " + input + (caret ? "_" : " ");
        } else {
            value = "Y " + host.slice();
        }
        fitted(g, font, value, fx0 + fw / 2.0f, y + 7, fw - 4, st.color(UiStyle.Role.TEXT), alpha);
        // A click on the open field applies it; a click on the closed field opens it with the
        // current Y.
        hits.add(new Hit(fx0, y + 3, fx0 + fw, y + ROW_H - 3, () -> {
            if (editing) {
                apply();
            } else {
                startEditing();
            }
        }));
    }

    private void stepper(GuiGraphicsExtractor g, int mx, int my, String id, int x, int y, int w,
                         String label, String value, float alpha, IntConsumer step) {
        Font font = Minecraft.getInstance().font;
        boolean van = st.vanilla();
        // Vanilla arrows are 20 px and flush with the row; the styled ones are 16 px, inset 2 px.
        int arrow = van ? 20 : 16;
        int pad = van ? 0 : 2;
        if (van) {
            st.labelButton(g, font, x + arrow, y, w - arrow * 2, ROW_H, "", 0, true, alpha);
        } else {
            st.card(g, x, y, w, ROW_H, alpha);
        }
        // Runs twice, dir -1 for the left arrow and +1 for the right, each passing its dir to the
        // step callback.
        for (int dir = -1; dir <= 1; dir += 2) {
            int ax = dir < 0 ? x + pad : x + w - arrow - pad;
            boolean over = mx >= ax && mx < ax + arrow && my >= y + pad && my < y + ROW_H - pad;
            float hv = st.ease(fx, id + dir, over ? 1.0f : 0.0f, Ui.HOVER_MS);
            if (van) {
                st.labelButton(g, font, ax, y, arrow, ROW_H, dir < 0 ? "<" : ">", hv, true, alpha);
            } else {
                st.miniButton(g, ax, y + 2, arrow, ROW_H - 4, hv, hv, true, alpha);
                st.centered(g, font, dir < 0 ? "\u2039" : "\u203a", ax + arrow / 2, y + 7,
                        st.labelColor(hv, 0, true), alpha);
            }
            // Copies the loop variable, which changes, into a local the lambda can capture.
            int d = dir;
            hits.add(new Hit(ax, y + pad, ax + arrow, y + ROW_H - pad, () -> step.accept(d)));
        }
        fitted(g, font, label + ": " + value, x + w / 2.0f, y + 7,
                w - arrow * 2 - 8, st.color(UiStyle.Role.TEXT), alpha);
    }

    private void toggle(GuiGraphicsExtractor g, int mx, int my, String id, int x, int y, int w,
                        String label, boolean on, boolean enabled, float alpha, Runnable click) {
        Font font = Minecraft.getInstance().font;
        // Disabled controls never count as hovered, so they get no hover glow.
        boolean over = enabled && mx >= x && mx < x + w && my >= y && my < y + ROW_H;
        float hv = st.ease(fx, id + "-h", over ? 1.0f : 0.0f, Ui.HOVER_MS);
        // Separate ids for the hover and on animations, so each eases on its own.
        float act = st.ease(fx, id + "-on", on ? 1.0f : 0.0f, 260.0f);
        if (st.vanilla()) {
            st.labelButton(g, font, x, y, w, ROW_H, "", hv, enabled, alpha);
            fitted(g, font, label + ": " + UiStyle.onOff(on), x + w / 2.0f, y + 7,
                    w - 8, st.labelColor(hv, act, enabled), alpha);
        } else {
            st.button(g, x, y, w, ROW_H, hv, act, enabled, alpha);
            fitted(g, font, label, x + w / 2.0f, y + 7,
                    w - 8, st.labelColor(hv, act, enabled), alpha);
        }
        // Disabled toggles add a silent hit: the click is consumed and the action runs, but no
        // sound plays.
        hits.add(new Hit(x, y, x + w, y + ROW_H, click, !enabled));
    }

    private void roundButton(GuiGraphicsExtractor g, int mx, int my, String id, int x, int y,
                             String glyph, float alpha, Runnable click) {
        // Every round button is a fixed 18 px square.
        boolean over = mx >= x && mx < x + 18 && my >= y && my < y + 18;
        float hv = st.ease(fx, id, over ? 1.0f : 0.0f, Ui.HOVER_MS);
        if (st.vanilla()) {
            st.labelButton(g, Minecraft.getInstance().font, x, y, 18, 18, glyph, hv, true, alpha);
        } else {
            st.chip(g, x, y, 18, 18, hv, hv, alpha);
            st.centered(g, Minecraft.getInstance().font, glyph, x + 9, y + 5, st.color(UiStyle.Role.TEXT), alpha);
        }
        // Any round-button press closes the Y field without applying it, then runs the button's
        // action.
        hits.add(new Hit(x, y, x + 18, y + 18, () -> {
            editing = false;
            click.run();
        }));
    }

    /** A segmented control: one card with a sprung highlight under the selected segment;
     *  the vanilla style draws a row of buttons instead. */
    private void segmented(GuiGraphicsExtractor g, int mx, int my, String id, int x, int y, int w,
                           String[] options, int selected, float alpha, IntConsumer pick) {
        Font font = Minecraft.getInstance().font;
        if (st.vanilla()) {
            // Integer split; the last segment takes the rest, e.g. w 101 with two options gives 50
            // and 51.
            int cw = w / options.length;
            for (int i = 0; i < options.length; i++) {
                int sx = x + i * cw;
                int sw = (i == options.length - 1) ? (x + w - sx) : cw;
                boolean over = mx >= sx && mx < sx + sw && my >= y && my < y + ROW_H;
                st.selectedButton(g, font, sx, y, sw, ROW_H, options[i],
                        over ? 1.0f : 0.0f, i == selected, true, alpha);
                int index = i;
                hits.add(new Hit(sx, y, sx + sw, y + ROW_H, () -> pick.accept(index)));
            }
            return;
        }
        st.card(g, x, y, w, ROW_H, alpha);
        // Two-pixel inner padding on each side, with fractional segment widths so the segments
        // fill the card exactly.
        float segW = (float) (w - 4) / options.length;
        // The highlight springs toward the selected segment's left edge instead of jumping there.
        float hx = st.spring(fx, id, x + 2 + selected * segW, 300, 0.72f);
        st.markTile(g, hx, y + 2, segW, ROW_H - 4, alpha);
        for (int i = 0; i < options.length; i++) {
            int sx = (int) (x + 2 + i * segW);
            boolean over = mx >= sx && mx < sx + segW && my >= y && my < y + ROW_H;
            // Only segments that are not selected glow on hover.
            float hv = st.ease(fx, id + i, over && i != selected ? 1.0f : 0.0f, Ui.HOVER_MS);
            fitted(g, font, options[i], sx + segW / 2.0f, y + 7,
                    (int) segW - 6, st.labelColor(hv, i == selected ? 1.0f : 0.0f, true), alpha);
            int index = i;
            // Hit rectangles are cut to whole pixels from the fractional layout, so each matches
            // its drawn segment to within a pixel.
            hits.add(new Hit(sx, y, (int) (sx + segW), y + ROW_H, () -> pick.accept(index)));
        }
    }
}
