package dev.meldario.voxymapaddon.client.ui.style;

import dev.meldario.voxymapaddon.client.ui.Fx;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The visual style of the addon's custom-painted UI. Every draw the addon does
 * goes through the active style, e.g. {@link AellStyle} or the vanilla look.
 * Callers pass {@code enabled}, the hover mix and a final {@code alpha} (open/
 * close fade); the style decides how a state is drawn.
 */
public interface UiStyle {

    /**
     * The toggle knob is a TOGGLE_H square, so it travels TOGGLE_W - TOGGLE_H = 16 px.
     */
    int TOGGLE_W = 28;
    int TOGGLE_H = 12;

    /* ----- colour & text ----- */

    enum Role {TEXT, MUTED, FAINT, DISABLED, ACCENT, ON, CHANGED, DANGER}

    /** The style's colour for a role. */
    int color(Role role);

    /** Label colour used by the button labels, for custom-drawn controls. */
    int labelColor(float hover, float selected, boolean enabled);

    void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color, float a);

    void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, float a);

    default void centered(GuiGraphicsExtractor g, Font font, String s, int cx, int y, int color, float a) {
        // Integer halving rounds towards zero. For positive widths this centres odd widths half a
        // pixel left: width 31 at cx=100 starts at 85.
        text(g, font, s, cx - font.width(s) / 2, y, color, a);
    }

    /* ----- surfaces ----- */

    void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /** A single vertical edge of a panel. */
    void panelEdge(GuiGraphicsExtractor g, int x, int y, int h, float a);

    /** A flat header/footer bar. */
    void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    void card(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    void divider(GuiGraphicsExtractor g, int x, int y, int w, float a);

    /* ----- controls ----- */

    void button(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float selected, boolean enabled, float a);

    /**
     * on runs 0..1 and places the knob in between, so a fractional value gives a mid-slide frame.
     */
    void toggle(GuiGraphicsExtractor g, int x, int y, float on, float hover, boolean enabled, float a);

    void segmentedBack(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /** A segmented-control handle. */
    void segmentedMark(GuiGraphicsExtractor g, float x, int y, float w, int h, int handleColor, float a);

    void chip(GuiGraphicsExtractor g, int x, int y, int w, int h, float sel, float hover, float a);

    void field(GuiGraphicsExtractor g, int x, int y, int w, int h, float focus, float a);

    /**
     * This is the gap on each side of the slider track, and the track spans the width minus twice
     * this value.
     */
    int sliderInset();

    /** Width of the drawn slider handle. */
    int sliderHandleW();

    void slider(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float hover, float a);

    /* ----- rows ----- */

    void rowHover(GuiGraphicsExtractor g, int x, int y, int w, int h, float prog, float a);

    void rowSelected(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    void changedBar(GuiGraphicsExtractor g, int x, int y, int h, float a);

    void changedMark(GuiGraphicsExtractor g, int x, int y, float a);

    /* ----- tabs & nav ----- */

    void tab(GuiGraphicsExtractor g, int x, int y, int w, int h, int activeHalf, float selected, float hover, float a);

    void categoryItem(GuiGraphicsExtractor g, int x, int y, int w, int h, float selected, float hover, float a);

    int scrollbarWidth();

    /** Scrollbar plate from {@code y0} to {@code y1} with its thumb. */
    void scrollbar(GuiGraphicsExtractor g, int x, int y0, int y1, int thumbY, int thumbH, float a);

    /** A key-cap; returns its drawn width. */
    int keyCap(GuiGraphicsExtractor g, Font font, String cap, int x, int y, float a);

    void tooltip(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /* ----- map chrome ----- */

    /** A marked tile. */
    void markTile(GuiGraphicsExtractor g, float x, int y, float w, int h, float a);

    /** A highlight, faded by {@code k}. */
    void highlight(GuiGraphicsExtractor g, int x, int y, int w, int h, float k, float a);

    void goldOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /** Small map buttons. */
    void miniButton(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, float press, boolean idle, float a);

    /** A status colour wash. */
    void statusBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float a);

    /* ----- motion ----- */

    /** Whether this is the vanilla look. */
    boolean vanilla();

    /**
     * Converts an animation duration to the active style's scale - the glass
     * style keeps it, the vanilla look returns instant.
     */
    default float animMs(float ms) {
        // Vanilla returns 0, so any fade timed with this ends at once.
        return vanilla() ? 0f : ms;
    }

    /**
     * The eased progress across a state change ({@code target} 0/1): glass
     * animates over {@code ms}, vanilla snaps to the target - one call site
     * for both looks.
     */
    default float ease(dev.meldario.voxymapaddon.client.ui.Fx fx, Object key, float target, float ms) {
        // Under the vanilla look the result is exactly target, and fx is never called for that
        // key. Callers must not depend on fx state being kept up for vanilla.
        return vanilla() ? target : fx.ease(key, target, ms);
    }

    /** Spring variant of {@link #ease}. */
    default float spring(dev.meldario.voxymapaddon.client.ui.Fx fx, Object key, float target, float responseMs, float damping) {
        // Like ease, this gives the bare target under vanilla without consulting fx.
        return vanilla() ? target : fx.spring(key, target, responseMs, damping);
    }

    /** A click on a control. */
    void click();

    /** Releasing a slider drag; clicks by default. */
    default void sliderReleased() {
        // Implementations whose click() does nothing make the release silent as well.
        click();
    }

    /** An on/off state word. */
    static String onOff(boolean on) {
        // Uses the game's own translated on and off words, resolved to plain text in the current
        // language.
        return (on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString();
    }

    void bigPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    void headerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float a);

    void footerSeparator(GuiGraphicsExtractor g, int x, int y, int w, float a);

    void popup(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /** Larger informational card. */
    default void infoCard(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // Unless overridden, an info card looks exactly like a popup.
        popup(g, x, y, w, h, a);
    }

    void nameplate(GuiGraphicsExtractor g, Font f, String s, int x, int y, int col, float a);

    default int nameplateWidth(Font f, String s) {
        // Adds 2 px of padding on each side of the name. An implementation's nameplate drawing
        // must use the same padding, or layout and drawing disagree.
        return f.width(s) + 4;
    }

    void infoBox(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    void infoLine(GuiGraphicsExtractor g, Font f, Component c, int cx, int y, int col, float a);

    /** Minimap backing in the colour {@code sky}. */
    void minimapBack(GuiGraphicsExtractor g, int x, int y, int w, int h, int sky, float fade);

    void minimapFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, float a);

    /* ----- composed controls ----- */

    void iconButton(GuiGraphicsExtractor g, int x, int y, int w, int h, Icons icon, float hover, float sel, boolean enabled, float a);

    void labelButton(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, int w, int h, String label, float hover, boolean enabled, float a);

    void selectedButton(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, int w, int h, String label, float hover, boolean selected, boolean enabled, float a);

    void cycleTile(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, int w, int h, String valueText, boolean on, float hover, boolean enabled, float a);

    int toggleWidth();

    int toggleHeight();

    void toggleControl(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, float on, float hover, boolean enabled, float a);

    /** Slider with a value label. */
    void sliderWithValue(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, int w, int h, float k, float hover, String valueText, float a);

    /** Whether content should skip the elevated card behind widget rows. */
    default boolean sliderNeedsNoCard() {
        // Tied to vanilla(), so switching looks also switches whether rows sit on a card.
        return this.vanilla();
    }
}
