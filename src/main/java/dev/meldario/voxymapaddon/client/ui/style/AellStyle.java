/*
 * Implements UiStyle as the glass look. Role colours map to Ui palette constants. Surfaces are
 * drawn either as flat rectangles through g.fill or as rounded fills and strokes through Shape.
 * Each drawn colour passes through Ui.withAlpha with the caller's fade a. Hover, selection and
 * focus weights blend colours with Ui.mix and switch optional layers on above 0.01. The composed
 * controls near the end reuse button, label and labelColor, so changing those changes every
 * composed control. The class keeps no state of its own, and vanilla() returning false makes the
 * interface's easing helpers animate.
 */
package dev.meldario.voxymapaddon.client.ui.style;

import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.Ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The full, animated look of voxymapaddon: rounded glass {@link Shape}s and
 * slim bars.
 */
final class AellStyle implements UiStyle {

    @Override
    public int color(Role r) {
        // The switch expression has no default, so adding a Role constant makes this fail to
        // compile until a case is added here.
        return switch (r) {
            case TEXT -> Ui.TEXT;
            case MUTED -> Ui.TEXT_2;
            case FAINT -> Ui.TEXT_3;
            case DISABLED -> Ui.TEXT_OFF;
            case ACCENT -> Ui.ACCENT;
            case ON -> Ui.ON;
            case CHANGED -> Ui.CHANGED;
            case DANGER -> Ui.DANGER;
        };
    }

    @Override
    public int labelColor(float hover, float sel, boolean enabled) {
        // Disabled wins over hover and selection. Otherwise the label blends from TEXT_2 to TEXT
        // by the stronger weight; for example, hover 0.3 with sel 0.8 blends by 0.8. Icons and
        // centred labels below take this same colour.
        if (!enabled) return Ui.TEXT_OFF;
        return Ui.mix(Ui.TEXT_2, Ui.TEXT, Math.max(sel, hover));
    }

    @Override
    public void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color, float a) {
        g.text(font, s, x, y, Ui.withAlpha(color, a));
    }

    @Override
    public void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(Ui.PANEL, a));
    }

    @Override
    public void panelEdge(GuiGraphicsExtractor g, int x, int y, int h, float a) {
        g.fill(x, y, x + 1, y + h, Ui.withAlpha(Ui.PANEL_EDGE, a));
    }

    @Override
    public void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(Ui.CHROME, a));
    }

    @Override
    public void card(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // The stroke is drawn after the fill on the same rounded outline, so the edge sits on top;
        // button, iconButton and the label buttons all start from this card.
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.PANEL, a));
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.EDGE, a));
    }

    @Override
    public void divider(GuiGraphicsExtractor g, int x, int y, int w, float a) {
        // Dividers draw at 60% of the fade, so a = 1 gives an alpha factor of 0.6.
        g.fill(x, y, x + w, y + 1, Ui.withAlpha(Ui.DIVIDER, a * 0.6f));
    }

    @Override
    public void button(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float sel, boolean enabled, float a) {
        // Zeroing hover for disabled buttons keeps them from lighting up under the cursor, while
        // selection is still drawn.
        hover = enabled ? hover : 0f;
        card(g, x, y, w, h, a);
        // The inner plate is inset 2 px with corner 3 so it nests inside the card's corner 4. Its
        // colour blends from the hover wash, weighted by hover, toward a MOD.left tint at 0.55 as
        // sel rises.
        Shape.fill(g, x + 2, y + 2, w - 4, h - 4, 3,
                Ui.withAlpha(Ui.mix(Ui.withAlpha(Ui.ROW_HOVER, hover),
                        Ui.withAlpha(Ui.MOD.left(), 0.55f), sel), a));
        // The selection outline is skipped below 0.01, so an unselected button draws no stroke at
        // all.
        if (sel > 0.01f) {
            Shape.stroke(g, x + 2, y + 2, w - 4, h - 4, 3, 1,
                    Ui.withAlpha(Ui.withAlpha(Ui.MOD.top(), 0.8f * sel), a));
        }
    }

    @Override
    public void toggle(GuiGraphicsExtractor g, int x, int y, float sel, float hover, boolean enabled, float a) {
        // The track colour runs from OFF to ON with sel. It is filled at half strength and then
        // outlined at full strength.
        int track = Ui.mix(Ui.OFF, Ui.ON, sel);
        Shape.fill(g, x, y, TOGGLE_W, TOGGLE_H, TOGGLE_H / 2f, Ui.withAlpha(Ui.withAlpha(track, 0.5f), a));
        Shape.stroke(g, x, y, TOGGLE_W, TOGGLE_H, TOGGLE_H / 2f, 1, Ui.withAlpha(track, a));
        float knob = TOGGLE_H;
        // The knob is a TOGGLE_H square with half-height corners, so it is round. It travels
        // TOGGLE_W - TOGGLE_H = 16 px: sel 0 puts it at x, sel 0.5 at x+8, and sel 1 at x+16,
        // flush with the right end.
        Shape.fill(g, x + sel * (TOGGLE_W - TOGGLE_H), y, knob, knob, knob / 2f, Ui.withAlpha(0xFFF4F4FA, a));
    }

    @Override
    public void segmentedBack(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.DEEP, a));
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.DIVIDER, a));
    }

    @Override
    public void segmentedMark(GuiGraphicsExtractor g, float x, int y, float w, int h, int color, float a) {
        // Float x and width go straight to Shape, so the handle can sit between whole pixels. The
        // fill uses 0.28 of the handle colour and the edge 0.8.
        Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.withAlpha(color, 0.28f), a));
        Shape.stroke(g, x, y, w, h, 3, 1, Ui.withAlpha(Ui.withAlpha(color, 0.8f), a));
    }

    @Override
    public void chip(GuiGraphicsExtractor g, int x, int y, int w, int h, float sel, float hover, float a) {
        Shape.fill(g, x, y, w, h, 3,
                Ui.withAlpha(Ui.mix(Ui.ROW_HOVER, Ui.withAlpha(Ui.MOD.left(), 0.6f), sel), a));
    }

    @Override
    public void field(GuiGraphicsExtractor g, int x, int y, int w, int h, float focus, float a) {
        Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.DEEP, a));
        // The edge blends from DIVIDER to ACCENT as focus rises.
        Shape.stroke(g, x, y, w, h, 3, 1, Ui.withAlpha(Ui.mix(Ui.DIVIDER, Ui.ACCENT, focus), a));
    }

    /** Horizontal inset of the slider track from the plate edges. */
    @Override
    public int sliderInset() {
        return 9;
    }

    /** Width of the slider handle. */
    @Override
    public int sliderHandleW() {
        return 10;
    }

    @Override
    public void slider(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float hover, float a) {
        // The 9 px inset on each side and the 10 px handle below repeat sliderInset and
        // sliderHandleW. Changing one without the other puts the drawing and the reported geometry
        // out of step.
        int tx = x + 9, tw = w - 18;
        // The track is 3 px tall and roughly centred: with y = 100 and h = 20 it runs from 109 to
        // 112.
        int ty = y + h / 2 - 1;
        Shape.fill(g, tx, ty, tw, 3, 1, Ui.withAlpha(Ui.DEEP, a));
        // k is clamped to 0..1 before scaling, so out-of-range values pin to the ends. For
        // example, tw = 100 and k = 0.5 give fill 50, and k = 1.4 gives 100.
        int fill = Math.round(tw * Math.max(0f, Math.min(1f, k)));
        // At zero fill the coloured bar is skipped, and only the dark track shows.
        if (fill > 0) {
            Shape.fill(g, tx, ty, fill, 3, 1, Ui.withAlpha(Ui.withAlpha(Ui.MOD.top(), 0.5f + 0.4f * hover), a));
        }
        // Subtracting half the 10 px handle width centres the handle on the fill end. With tx =
        // 109 and fill 50, hx is 154. At k = 0 the handle overhangs the track start by 5 px into
        // the inset.
        int hx = tx + fill - 5;
        // The handle spans y+3 to y+h-3 and brightens from TEXT_2 toward TEXT with hover; its
        // outline fades from half to full with hover.
        Shape.fill(g, hx, y + 3, 10, h - 6, 4, Ui.withAlpha(Ui.mix(Ui.TEXT_2, Ui.TEXT, hover), a));
        Shape.stroke(g, hx, y + 3, 10, h - 6, 4, 1, Ui.withAlpha(Ui.MOD.top(), a * (0.5f + 0.5f * hover)));
    }

    @Override
    public void rowHover(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float a) {
        if (hover > 0.01f) {
            Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.ROW_HOVER, a * hover));
        }
    }

    @Override
    public void rowSelected(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.SELECT_FILL, a));
        Shape.stroke(g, x, y, w, h, 3, 1, Ui.withAlpha(Ui.SELECT_EDGE, a));
    }

    @Override
    public void changedBar(GuiGraphicsExtractor g, int x, int y, int h, float a) {
        g.fill(x, y, x + 2, y + h, Ui.withAlpha(Ui.CHANGED, a));
    }

    @Override
    public void changedMark(GuiGraphicsExtractor g, int x, int y, float a) {
        g.fill(x, y, x + 3, y + 3, Ui.withAlpha(Ui.CHANGED, a));
    }

    @Override
    public void tab(GuiGraphicsExtractor g, int x, int y, int w, int h, int cue, float sel, float hover, float a) {
        // The hover wash is drawn only while the tab is less than half selected, so it never
        // stacks on the selected tab.
        if (hover > 0.01f && sel < 0.5f) {
            Shape.fill(g, x, y + 1, w, h - 2, 3, Ui.withAlpha(Ui.ROW_HOVER, a * hover));
        }
        if (sel > 0.01f) {
            // This draws a 2 px underline along the tab bottom, starting cue-2 in from each side;
            // w = 60 and cue = 10 give x+8 to x+52.
            g.fill(x + cue - 2, y + h - 2, x + w - cue + 2, y + h, Ui.withAlpha(Ui.ACCENT, a * sel));
        }
    }

    @Override
    public void categoryItem(GuiGraphicsExtractor g, int x, int y, int w, int h, float sel, float hover, float a) {
        // Hover alone reaches at most 0.6 strength while selection reaches full. The fill switches
        // from ROW_HOVER to ROW_FOCUS once sel passes 0.5.
        float k = Math.max(sel, hover * 0.6f);
        if (k > 0.01f) {
            Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(sel > 0.5f ? Ui.ROW_FOCUS : Ui.ROW_HOVER, a * k));
        }
        if (sel > 0.01f) {
            // This draws a 2 px accent bar on the left edge, inset 2 px top and bottom, faded by
            // sel.
            g.fill(x, y + 2, x + 2, y + h - 2, Ui.withAlpha(Ui.ACCENT, a * sel));
        }
    }

    @Override
    public int scrollbarWidth() {
        return 4;
    }

    @Override
    public void scrollbar(GuiGraphicsExtractor g, int x, int y0, int y1, int thumbY, int thumbH, float a) {
        // The track is drawn first and the thumb over it. Both are 4 px wide, matching
        // scrollbarWidth.
        g.fill(x, y0, x + 4, y1, Ui.withAlpha(Ui.TRACK, a));
        g.fill(x, thumbY, x + 4, thumbY + thumbH, Ui.withAlpha(Ui.THUMB, a));
    }

    @Override
    public int keyCap(GuiGraphicsExtractor g, Font font, String cap, int x, int y, float a) {
        // The cap is the text width plus 4 px padding on each side, with a fixed height of 14 and
        // text 3 px down. The returned width lets callers place the next cap.
        int kw = font.width(cap) + 8;
        Shape.fill(g, x, y, kw, 14, 3, Ui.withAlpha(Ui.DEEP, a));
        Shape.stroke(g, x, y, kw, 14, 3, 1, Ui.withAlpha(Ui.EDGE, a));
        g.text(font, cap, x + 4, y + 3, Ui.withAlpha(Ui.TEXT, a));
        return kw;
    }

    @Override
    public void tooltip(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.CHROME, a));
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.EDGE, a));
    }

    @Override
    public void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, float a) {
        g.text(font, text, x, y, Ui.withAlpha(color, a));
    }

    @Override
    public void markTile(GuiGraphicsExtractor g, float tx, int y, float w, int h, float a) {
        Shape.fill(g, tx, y, w, h, 3, Ui.withAlpha(Ui.withAlpha(Ui.MOD.left(), 0.55f), a));
        Shape.stroke(g, tx, y, w, h, 3, 1, Ui.withAlpha(Ui.withAlpha(Ui.MOD.top(), 0.8f), a));
    }

    @Override
    public void highlight(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float a) {
        if (k > 0.01f) {
            Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.withAlpha(Ui.MOD.right(), 0.54f * k), a));
            Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.withAlpha(Ui.MOD.top(), k), a));
        }
    }

    @Override
    public void goldOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.GOLD, a));
    }

    @Override
    public void miniButton(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float press, boolean idle, float a) {
        // The stronger of hover and press drives opacity, while press shifts the colour from the
        // row wash toward a 0.45 accent.
        float k = Math.max(hover, press);
        if (k > 0.01f) {
            Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(
                    Ui.mix(Ui.ROW_HOVER, Ui.withAlpha(Ui.ACCENT, 0.45f), press), a * k));
        }
    }

    @Override
    public void statusBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float a) {
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.withAlpha(color, 0.12f), a));
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.withAlpha(color, 0.45f), a));
    }

    @Override
    public boolean vanilla() {
        // Returning false makes animMs, ease and spring animate instead of snapping, and makes
        // sliderNeedsNoCard return false.
        return false;
    }

    /**
     * The body is empty, so clicks give no feedback in this style; slider releases also end here
     * through the sliderReleased default.
     */
    @Override
    public void click() {
    }

    @Override
    public void bigPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // bigPanel and both separators reuse panel and divider, so this look has one surface fill
        // and one rule style.
        panel(g, x, y, w, h, a);
    }

    @Override
    public void headerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float a) {
        divider(g, x, y, w, a);
    }

    @Override
    public void footerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float a) {
        divider(g, x, y, w, a);
    }

    @Override
    public void popup(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // The corner is clamped to half the shorter side: 40×6 gives 3, so thin popups keep valid
        // corners. A side of 1 px gives 0.
        int radius = Math.min(4, Math.min(w, h) / 2);
        Shape.fill(g, x, y, w, h, radius, Ui.withAlpha(Ui.PANEL, a));
        Shape.stroke(g, x, y, w, h, radius, 1, Ui.withAlpha(Ui.EDGE, a));
    }

    @Override
    public void nameplate(GuiGraphicsExtractor g, Font font, String name, int x, int y, int color, float a) {
        int width = font.width(name);
        // The backing extends 2 px beyond the text on each side, a total of width+4, which matches
        // nameplateWidth. It runs from y-1 to y+8.
        g.fill(x - 2, y - 1, x + width + 2, y + 8, Ui.withAlpha(0x99030914, a));
        g.text(font, name, x, y, Ui.withAlpha(color, a));
    }

    @Override
    public void infoBox(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(Ui.PANEL, a));
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.EDGE, a));
    }

    @Override
    public void infoLine(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color, float a) {
        g.centeredText(font, text, cx, y, Ui.withAlpha(color, a));
    }

    @Override
    public void minimapBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int sky, float a) {
        Shape.fill(g, x, y, w, h, 4, Ui.withAlpha(sky, a));
    }

    @Override
    public void minimapFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Shape.stroke(g, x, y, w, h, 4, 1, Ui.withAlpha(Ui.EDGE, a));
    }

    @Override
    public void iconButton(GuiGraphicsExtractor g, int x, int y, int w, int h, Icons icon, float hover, float sel, boolean enabled, float a) {
        button(g, x, y, w, h, hover, sel, enabled, a);
        // The icon is centred as a 9×9 square, so w = 20 places it at x+5. It is tinted like text
        // labels by labelColor.
        icon.draw(g, x + (w - 9) / 2, y + (h - 9) / 2, Ui.withAlpha(labelColor(hover, sel, enabled), a));
    }

    private void label(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int h, float hover, float sel, boolean enabled, float a) {
        // Text is centred horizontally by its font width and vertically by assuming 8 px text
        // height: h = 20 gives y+6. Odd remainders round toward the top-left.
        text(g, font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, labelColor(hover, sel, enabled), a);
    }

    @Override
    public void labelButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, float hover, boolean enabled, float a) {
        button(g, x, y, w, h, hover, 0f, enabled, a);
        label(g, font, label, x, y, w, h, hover, 0f, enabled, a);
    }

    @Override
    public void selectedButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, float hover, boolean selected, boolean enabled, float a) {
        // The boolean maps to 0 or 1, so the selected look switches at once rather than easing.
        float sel = selected ? 1f : 0f;
        button(g, x, y, w, h, hover, sel, enabled, a);
        label(g, font, label, x, y, w, h, hover, sel, enabled, a);
    }

    @Override
    public void cycleTile(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, boolean on, float hover, boolean enabled, float a) {
        // The on-state is drawn with the same look as a selected button.
        float sel = on ? 1f : 0f;
        button(g, x, y, w, h, hover, sel, enabled, a);
        label(g, font, label, x, y, w, h, hover, sel, enabled, a);
    }

    @Override
    public int toggleWidth() {
        return UiStyle.TOGGLE_W;
    }

    @Override
    public int toggleHeight() {
        return UiStyle.TOGGLE_H;
    }

    @Override
    public void toggleControl(GuiGraphicsExtractor g, Font font, int x, int y, float sel, float hover, boolean enabled, float a) {
        toggle(g, x, y, sel, hover, enabled, a);
    }

    @Override
    public void sliderWithValue(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, float k, float hover, String value, float a) {
        slider(g, x, y, w, h, k, hover, a);
    }
}
