/*
 * Draws every UiStyle primitive in the vanilla look, mostly by stretching vanilla's built-in
 * widget sprites over the geometry it is given, and otherwise by flat fills and one-pixel
 * outlines. Most methods take animated floats (hover, active, on, focus, selected) and turn them
 * into a choice between sprite variants by comparing them with 0.5; smaller cut-offs such as 0.01
 * or 0.02 decide only whether a fill is drawn at all. An alpha fade runs through Ui.withAlpha on
 * nearly every colour and sprite tint, but a few vanilla composites draw at fixed opacity. The
 * composite controls (labelButton, selectedButton, cycleTile, toggleControl, sliderWithValue)
 * first draw a sprite primitive and then a centred label over it. The class keeps no mutable
 * state, only constant sprite ids, colours and sizes.
 */
package dev.meldario.voxymapaddon.client.ui.style;

import dev.meldario.voxymapaddon.client.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The vanilla design: vanilla's native widget sprites and flat one-pixel frames.
 */
final class VanillaStyle implements UiStyle {

    // Vanilla native sprites.
    private static final Identifier BUTTON =
            Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HOVER =
            Identifier.withDefaultNamespace("widget/button_highlighted");
    private static final Identifier BUTTON_OFF =
            Identifier.withDefaultNamespace("widget/button_disabled");
    private static final Identifier FIELD =
            Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier FIELD_FOCUS =
            Identifier.withDefaultNamespace("widget/text_field_highlighted");
    private static final Identifier SLIDER =
            Identifier.withDefaultNamespace("widget/slider");
    private static final Identifier SLIDER_HOVER =
            Identifier.withDefaultNamespace("widget/slider_highlighted");
    private static final Identifier HANDLE =
            Identifier.withDefaultNamespace("widget/slider_handle");
    private static final Identifier HANDLE_HOVER =
            Identifier.withDefaultNamespace("widget/slider_handle_highlighted");
    private static final Identifier SCROLL_BACK =
            Identifier.withDefaultNamespace("widget/scroller_background");
    /**
     * This is a full texture path rather than a widget sprite id, because bigPanel hands it to the
     * menu background texture call instead of blitSprite.
     */
    private static final Identifier MENU_LIST_BG =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");
    private static final Identifier SCROLL =
            Identifier.withDefaultNamespace("widget/scroller");

    /**
     * Colours are ARGB with alpha in the top byte. PANEL's 0xD0 is about 82% opaque, ROW_HOVER's
     * 0x23 about 14% and ROW_SELECTED's 0x40 about 25%, before the fade is applied.
     */
    private static final int PANEL = 0xD0101010;       // dark gray panel
    private static final int BAR = 0x90000000;
    private static final int CARD = 0xC0000000;
    private static final int ROW_HOVER = 0x23FFFFFF;
    private static final int ROW_SELECTED = 0x40FFFFFF; // stronger than ROW_HOVER

    /**
     * The toggle and slider draw the handle at this width, and sliderHandleW reports the same
     * value.
     */
    private static final int HANDLE_W = 8;              // vanilla slider handle width

    /** Blits a whole vanilla sprite; geometry controls stay authoritative, vanilla supplies the art. */
    private static void sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h,
                               float alpha) {
        // Zero or negative sizes are skipped, so callers can pass a collapsed width or height and
        // nothing is blitted. The sprite is tinted white, so only its opacity changes with alpha.
        if (w > 0 && h > 0) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, w, h, Ui.withAlpha(0xFFFFFFFF, alpha));
        }
    }

    @Override
    public int color(Role role) {
        // As a switch expression over the Role enum, it must cover every constant, so adding a
        // role will not compile until a colour is chosen here.
        return switch (role) {
            case TEXT -> 0xFFFFFFFF;
            case MUTED -> 0xFFC6C6C6;
            case FAINT -> 0xFFA0A0A0;
            case DISABLED -> 0xFF707070;
            case ACCENT -> 0xFFFFFF55;
            case ON -> 0xFF55FF55;
            case CHANGED -> 0xFFFFAA00;
            case DANGER -> 0xFFFF5555;
        };
    }

    @Override
    public int labelColor(float hover, float active, boolean enabled) {
        // Hover and active are ignored: vanilla labels only change between white and grey when the
        // control is disabled.
        return enabled ? 0xFFFFFFFF : 0xFFA0A0A0;
    }

    @Override
    public void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color, float alpha) {
        g.text(font, text, x, y, Ui.withAlpha(color, alpha), true);
    }

    @Override
    public void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(PANEL, alpha));
    }

    @Override
    public void panelEdge(GuiGraphicsExtractor g, int x, int y, int h, float alpha) {
        // vanilla: the divider reads as a bright rule
        g.fill(x, y, x + 1, y + h, Ui.withAlpha(0x40FFFFFF, alpha));
    }

    @Override
    public void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(BAR, alpha));
    }

    @Override
    public void card(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(CARD, alpha));
    }

    @Override
    public void divider(GuiGraphicsExtractor g, int x, int y, int w, float alpha) {
        // vanilla: 1px dark rule over a 1px light rule
        g.fill(x, y, x + w, y + 1, Ui.withAlpha(0xBF000000, alpha));
        // The light rule sits in the row just below the dark one, so the divider is two pixels
        // tall.
        g.fill(x, y + 1, x + w, y + 2, Ui.withAlpha(0x33FFFFFF, alpha));
    }

    @Override
    public void button(GuiGraphicsExtractor g, int x, int y, int w, int h,
                       float hover, float active, boolean enabled, float alpha) {
        // Disabled is checked first, so a disabled button never lights up on hover. Otherwise
        // hover or active above 0.5 switches to the highlighted sprite at the midpoint of the
        // animation.
        sprite(g, !enabled ? BUTTON_OFF : hover > 0.5f || active > 0.5f ? BUTTON_HOVER : BUTTON, x, y, w, h, alpha);
    }

    @Override
    public void toggle(GuiGraphicsExtractor g, int x, int y, float on, float hover, boolean enabled, float alpha) {
        // vanilla: a thin toggle track (the slider sprite pair) with a handle that slides left→right
        // as it switches on.
        final int tw = TOGGLE_W, th = TOGGLE_H, hw = HANDLE_W;
        // The track is drawn first. The green fill and then the handle are painted over it, so the
        // handle always stays on top.
        sprite(g, hover > 0.5f && enabled ? SLIDER_HOVER : SLIDER, x, y, tw, th, alpha);
        // Near-zero values skip the fill. Its 1px inset keeps the track border visible, and
        // alpha*on makes the green fade in while the toggle animates.
        if (on > 0.02f) {
            g.fill(x + 1, y + 1, x + tw - 1, y + th - 1, Ui.withAlpha(0x6055FF55, alpha * on));
        }
        // The handle travels (tw - hw) pixels. At on = 0.5 it sits halfway along, and at on = 1
        // its right edge meets the right end of the track.
        final int hx = x + Math.round((tw - hw) * on);
        sprite(g, hover > 0.5f && enabled ? HANDLE_HOVER : HANDLE, hx, y, hw, th, alpha);
    }

    @Override
    public void segmentedBack(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        sprite(g, FIELD, x, y, w, h, alpha); // the recessed track behind the options
    }

    @Override
    public void segmentedMark(GuiGraphicsExtractor g, float x, int y, float w, int h, int accent, float alpha) {
        // x/w may be fractional — snap to the enclosing pixel edges so the selection block never
        // drops a column at fractional positions.
        final int ix = Math.round(x);
        // Both edges are rounded, not the width. For x = 10.4 and w = 20.3 this gives ix = 10 and
        // a width of 31 - 10 = 21, so neighbouring marks share edges without gaps.
        sprite(g, BUTTON_HOVER, ix, y, Math.round(x + w) - ix, h, alpha);
    }

    @Override
    public void chip(GuiGraphicsExtractor g, int x, int y, int w, int h, float on, float hover, float alpha) {
        // A chip shows the highlighted sprite when it is either on or hovered past the midpoint,
        // so the two states look the same.
        sprite(g, on > 0.5f || hover > 0.5f ? BUTTON_HOVER : BUTTON, x, y, w, h, alpha);
    }

    @Override
    public void field(GuiGraphicsExtractor g, int x, int y, int w, int h, float focus, float alpha) {
        sprite(g, focus > 0.5f ? FIELD_FOCUS : FIELD, x, y, w, h, alpha);
    }

    @Override
    public int sliderInset() {
        // The inset is a fixed 4 pixels and does not depend on the slider's size.
        return 4;
    }

    @Override
    public int sliderHandleW() {
        return HANDLE_W;
    }

    @Override
    public void slider(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float hover, float alpha) {
        final boolean hv = hover > 0.5f;
        sprite(g, hv ? SLIDER_HOVER : SLIDER, x, y, w, h, alpha);
        // k is clamped to [0, 1] before scaling. For w = 100, k = 0.5 gives 92 * 0.5 = 46, so the
        // handle starts at x + 46. k = 1.3 is clamped to 1, which gives x + 92 and keeps the
        // handle inside the track.
        final int hx = x + Math.round((w - HANDLE_W) * Math.max(0f, Math.min(1f, k)));
        sprite(g, hv ? HANDLE_HOVER : HANDLE, hx, y, HANDLE_W, h, alpha);
    }

    @Override
    public void rowHover(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float alpha) {
        // The hover value scales the fill's opacity, so the highlight fades in rather than
        // switching on.
        if (hover > 0.01f) g.fill(x, y, x + w, y + h, Ui.withAlpha(ROW_HOVER, alpha * hover));
    }

    @Override
    public void rowSelected(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(ROW_SELECTED, alpha));
        // The fill is drawn before the 1px white outline, so the outline's edge pixels are not
        // covered.
        g.outline(x, y, w, h, Ui.withAlpha(0xFFFFFFFF, alpha));
    }

    @Override
    public void changedBar(GuiGraphicsExtractor g, int x, int y, int h, float alpha) {
        g.fill(x, y, x + 2, y + h, Ui.withAlpha(0xFFFFAA00, alpha));
    }

    @Override
    public void changedMark(GuiGraphicsExtractor g, int x, int y, float alpha) {
        g.fill(x, y, x + 3, y + 3, Ui.withAlpha(0xFFFFAA00, alpha));
    }

    @Override
    public int scrollbarWidth() {
        return 6;
    }

    @Override
    public void scrollbar(GuiGraphicsExtractor g, int x, int y0, int y1, int thumbY, int thumbH, float alpha) {
        // vanilla: grooved track stretched over the full gutter, knob stretched over the thumb
        sprite(g, SCROLL_BACK, x, y0, scrollbarWidth(), y1 - y0, alpha);
        // thumbY and thumbH are absolute screen coordinates. Track and knob both stretch to
        // scrollbarWidth(), 6 pixels.
        sprite(g, SCROLL, x, thumbY, scrollbarWidth(), thumbH, alpha);
    }

    @Override
    public void tab(GuiGraphicsExtractor g, int x, int y, int w, int h, int pad,
                    float selected, float hover, float alpha) {
        // selected: the highlighted button sprite; unselected hover: a faint fill only
        if (selected > 0.5f) {
            // Selection wins over hover. An unselected tab gets only the faint ROW_HOVER fill,
            // scaled by hover.
            sprite(g, BUTTON_HOVER, x, y, w, h, alpha);
        } else if (hover > 0.01f) {
            g.fill(x, y, x + w, y + h, Ui.withAlpha(ROW_HOVER, alpha * hover));
        }
    }

    @Override
    public void categoryItem(GuiGraphicsExtractor g, int x, int y, int w, int h,
                              float selected, float hover, float alpha) {
        // a category nav item looks exactly like a tab
        tab(g, x, y, w, h, 0, selected, hover, alpha);
    }

    @Override
    public int keyCap(GuiGraphicsExtractor g, Font font, String key, int x, int y, float alpha) {
        // Each side gets 4px of padding around the text, and the cap is a fixed 14px tall with the
        // text 3px down. The returned width lets the caller place whatever comes next.
        final int w = font.width(key) + 8;
        g.fill(x, y, x + w, y + 14, Ui.withAlpha(0xFF000000, alpha));
        g.outline(x, y, w, 14, Ui.withAlpha(0xFF808080, alpha));
        g.text(font, key, x + 4, y + 3, Ui.withAlpha(0xFFFFFFFF, alpha), true);
        return w;
    }

    @Override
    public void tooltip(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        g.fill(x, y, x + w, y + h, Ui.withAlpha(0xF0100010, alpha));
        g.outline(x, y, w, h, Ui.withAlpha(0xFF5000FF, alpha * 0.6f));
    }

    @Override
    public void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, float alpha) {
        g.text(font, text, x, y, Ui.withAlpha(color, alpha), true);
    }

    @Override
    public void markTile(GuiGraphicsExtractor g, float x, int y, float w, int h, float alpha) {
        final int ix = Math.round(x);
        sprite(g, BUTTON_HOVER, ix, y, Math.round(x + w) - ix, h, alpha);
    }

    @Override
    public void highlight(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float alpha) {
        // vanilla: a gold highlight back
        if (k > 0.01f) g.fill(x, y, x + w, y + h, Ui.withAlpha(0x50FFAA00, alpha * k));
    }

    @Override
    public void goldOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // vanilla: selected-slot gold
        g.outline(x, y, w, h, Ui.withAlpha(0xFFFFAA00, alpha));
    }

    @Override
    public void miniButton(GuiGraphicsExtractor g, int x, int y, int w, int h,
                           float hover, float press, boolean idle, float alpha) {
        // vanilla has no borderless micro-button; the native button sprites stand in for it
        if (idle || hover > 0.01f || press > 0.01f) {
            // Nothing is drawn when the button is not idle and hover and press are both at or
            // below 0.01. Past 0.5 the highlighted sprite replaces the plain one.
            sprite(g, hover > 0.5f || press > 0.5f ? BUTTON_HOVER : BUTTON, x, y, w, h, alpha);
        }
    }

    @Override
    public void statusBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float alpha) {
        // The nested withAlpha calls combine the 0.18 tint factor with the fade, so the status
        // colour stays faint at full alpha. The 1px inset leaves the well's rim showing.
        sprite(g, FIELD, x, y, w, h, alpha); // recessed well...
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                Ui.withAlpha(Ui.withAlpha(color, 0.18f), alpha)); // ...with a faint tint
    }

    @Override
    public boolean vanilla() {
        return true;
    }

    @Override
    public void click() {
        UiSound.click();
    }

    // ---- opt-in primitives: vanilla's own composites ----

    /** Tiles a 32x2 vanilla texture across the given area. */
    private static void tile(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        // The blit reads a w-by-h region starting at the texture origin, with the texture declared
        // as 32x2. The tile helper has no alpha parameter, so the separators drawn with it ignore
        // the fade.
        if (w > 0 && h > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, 32, 2);
        }
    }

    @Override
    public void bigPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // The base fill uses a fixed colour and is not faded. It is painted first so the menu
        // texture sits on a dark backing.
        if (w > 0 && h > 0) {
            // dark base under the vanilla menu list background texture
            g.fill(x, y, x + w, y + h, 0xA0000000);
            Screen.extractMenuBackgroundTexture(g, MENU_LIST_BG, x, y, 0f, 0f, w, h);
        }
    }

    @Override
    public void headerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float alpha) {
        tile(g, Screen.INWORLD_HEADER_SEPARATOR, x, y, w, 2);
    }

    @Override
    public void footerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float alpha) {
        tile(g, Screen.INWORLD_FOOTER_SEPARATOR, x, y, w, 2);
    }

    @Override
    public void popup(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // vanilla's popup is the tooltip frame, inset from the given bounds; it ignores alpha
        final int in = 4;
        // Bounds of 8 pixels or less in either direction draw nothing, because the 4px inset on
        // both sides would leave no area.
        if (w > in * 2 && h > in * 2) {
            TooltipRenderUtil.extractTooltipBackground(g, x + in, y + in, w - in * 2, h - in * 2, null);
        }
    }

    @Override
    public void nameplate(GuiGraphicsExtractor g, Font font, String text, int x, int y, int textColor, float alpha) {
        // vanilla's nameplate: the background-opacity fill + drop-shadow-free text
        final int bg = Minecraft.getInstance().options.getBackgroundColor(0.25F);
        // The backing reaches 2px past the text on each side and spans from y - 1 to y + 8. Its
        // colour comes from the game options rather than from this style.
        g.fill(x - 2, y - 1, x + font.width(text) + 2, y + 8, Ui.withAlpha(bg, alpha));
        g.text(font, text, x, y, Ui.withAlpha(textColor, alpha), false);
    }

    @Override
    public void infoBox(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // intentionally empty: the vanilla design shows no info box background
    }

    @Override
    public void infoLine(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color, float alpha) {
        // centered white text on a translucent dark fill
        final int w = font.width(text);
        // Integer halving centres the text. For a width of 41, x = cx - 20, and the fill adds a
        // 1px margin around it, spanning from y - 1 to y + 9.
        final int x = cx - w / 2;
        g.fill(x - 1, y - 1, x + w + 1, y + 9, Ui.withAlpha(0x90505050, alpha));
        g.text(font, text, x, y, Ui.withAlpha(0xFFFFFFFF, alpha), false);
    }

    @Override
    public void minimapBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float alpha) {
        // vanilla has no minimap; a filled well inside a tooltip frame
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, Ui.withAlpha(color, alpha));
        // The frame is laid over the same 2px-inset rectangle as the fill, so minimapFrame has
        // nothing left to draw.
        TooltipRenderUtil.extractTooltipBackground(g, x + 2, y + 2, w - 4, h - 4, null); // matte frame
    }

    @Override
    public void minimapFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // nothing: minimapBack already draws the frame
    }

    private void sprite(GuiGraphicsExtractor g, int x, int y, int w, int h,
                        float hover, boolean lit, boolean enabled, float alpha) {
        // This overload takes a ready boolean for the lit state instead of a float, so composite
        // buttons share one disabled → highlighted → plain choice.
        sprite(g, !enabled ? BUTTON_OFF : (hover > 0.5f || lit) ? BUTTON_HOVER : BUTTON, x, y, w, h, alpha);
    }

    @Override
    public void iconButton(GuiGraphicsExtractor g, int x, int y, int w, int h, Icons icon,
                           float hover, float active, boolean enabled, float alpha) {
        // Only active past 0.5 counts as lit. Hover is still compared with 0.5 inside the
        // overload.
        sprite(g, x, y, w, h, hover, active > 0.5f, enabled, alpha);
        // 9px glyph, centered
        icon.draw(g, x + (w - 9) / 2, y + (h - 9) / 2, Ui.withAlpha(enabled ? 0xFFFFFFFF : 0xFFA0A0A0, alpha));
    }

    /** Centers the label both ways, like a native labeled button. */
    private static void centerLabel(GuiGraphicsExtractor g, Font font, String label,
                                    int x, int y, int w, int h, int color, float alpha) {
        // Integer division centres both ways. For w = 100, a 30px label starts at x + 35, and for
        // h = 20 the text starts 6px down, which treats the text as 8px tall.
        g.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, Ui.withAlpha(color, alpha), true);
    }

    @Override
    public void labelButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                            String label, float hover, boolean enabled, float alpha) {
        sprite(g, x, y, w, h, hover, false, enabled, alpha);
        // A disabled label turns grey, matching labelColor.
        centerLabel(g, font, label, x, y, w, h, enabled ? 0xFFFFFFFF : 0xFFA0A0A0, alpha);
    }

    @Override
    public void selectedButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                               String label, float hover, boolean selected, boolean enabled, float alpha) {
        if (selected) {
            // A selected button uses the disabled sprite as its pressed look and keeps the label
            // white whatever the enabled flag is. Hover has no effect in this branch.
            sprite(g, BUTTON_OFF, x, y, w, h, alpha); // pressed-looking + white underline, like a tab
            centerLabel(g, font, label, x, y, w, h, 0xFFFFFFFF, alpha);
            final int tw = font.width(label);
            // The underline lies one pixel below the 8px text row. It has the label's width and
            // runs from x + (w - tw)/2 to x + (w + tw)/2.
            final int ty = y + (h - 8) / 2 + 9;
            g.fill(x + (w - tw) / 2, ty, x + (w + tw) / 2, ty + 1, Ui.withAlpha(0xFFFFFFFF, alpha));
        } else {
            labelButton(g, font, x, y, w, h, label, hover, enabled, alpha);
        }
    }

    @Override
    public void cycleTile(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                          String label, boolean on, float hover, boolean enabled, float alpha) {
        // The shown state comes from UiStyle.onOff, appended after a colon to the given label.
        labelButton(g, font, x, y, w, h, label + ": " + UiStyle.onOff(on), hover, enabled, alpha);
    }

    @Override
    public int toggleWidth() {
        // These fixed sizes are the bounds toggleControl draws into, so a layout that asks for
        // them matches the drawn button.
        return 40;
    }

    @Override
    public int toggleHeight() {
        return 14;
    }

    @Override
    public void toggleControl(GuiGraphicsExtractor g, Font font, int x, int y, float on,
                              float hover, boolean enabled, float alpha) {
        // a labeled ON/OFF button
        labelButton(g, font, x, y, toggleWidth(), toggleHeight(), UiStyle.onOff(on > 0.5f), hover, enabled, alpha);
    }

    @Override
    public void sliderWithValue(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                float k, float hover, String value, float alpha) {
        // The value text is drawn after the slider, so it sits on top of both track and handle.
        slider(g, x, y, w, h, k, hover, alpha);
        centerLabel(g, font, value, x, y, w, h, 0xFFFFFFFF, alpha);
    }
}
