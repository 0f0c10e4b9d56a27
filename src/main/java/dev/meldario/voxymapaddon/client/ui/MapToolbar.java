package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.ui.style.Icons;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The styled quick-action bar on the map: Settings, the worlds picker,
 * optional Xaero's controls, and the help card. Shared by every style: the
 * caller positions it, decides which buttons apply and which is active, then
 * routes the buttons' actions.
 */
public final class MapToolbar {
    /**
     * Buttons are laid out in enum order, each SIZE wide with GAP between them.
     */
    public static final int SIZE = 22;                 // full clickable square (content inset inside)
    private static final int GAP = 4;                  // clear space between controls

    public enum Button {
        SETTINGS(Icons.GEAR, "overlay.voxymapaddon.settings"),
        WORLDS(Icons.GLOBE, "overlay.voxymapaddon.worlds"),
        XAERO(Icons.MINIMAP, "overlay.voxymapaddon.xaero"),
        HELP(Icons.KEYBOARD, "overlay.voxymapaddon.help");
        private final Icons icon;
        private final String tipKey;
        Button(Icons icon, String tipKey) {
            this.icon = icon;
            this.tipKey = tipKey;
        }
    }

    private final Fx fx = new Fx();
    /**
     * Positions and visibility from the last render, indexed by ordinal. at(), x(), y() and
     * shown() read these, so before the first render no button counts as shown.
     */
    private final int[] bx = new int[Button.values().length];
    private final int[] by = new int[Button.values().length];
    private final boolean[] shown = new boolean[Button.values().length];
    private Button hovered;
    private int tipMouseX;
    private int tipMouseY;

    /**
     * Paints the toolbar left to right starting at (x, y).
     * {@code active} is highlighted; the worlds button only appears when
     * {@code worlds} is set, Xaero only when {@code xaero} is set.
     * {@code alpha} scales the whole bar's opacity.
     */
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y,
            boolean worlds, boolean xaero, Button active, float alpha) {
        fx.frame();
        UiStyle st = UiStyles.current();
        // Cleared every frame, so the tooltip only follows a button the pointer is over now.
        hovered = null;
        int cx = x;
        for (Button b : Button.values()) {
            boolean vis = switch (b) {
                case WORLDS -> worlds;
                case XAERO -> xaero;
                default -> true;
            };
            int i = b.ordinal();
            shown[i] = vis;
            // A hidden button takes no space, so later buttons close up to the left. Its
            // coordinates read -1.
            if (!vis) {
                bx[i] = by[i] = -1;
                continue;
            }
            bx[i] = cx;
            by[i] = y;
            boolean over = mx >= cx && mx < cx + SIZE && my >= y && my < y + SIZE;
            if (over) {
                hovered = b;
                tipMouseX = mx;
                tipMouseY = my;
            }
            // Hover and active use distinct ease keys (the "a-" prefix), so each animation keeps
            // its own value.
            float hv = st.ease(fx, b, over ? 1f : 0f, Ui.HOVER_MS);
            float act = st.ease(fx, "a-" + b, b == active ? 1f : 0f, 260);
            if (st.vanilla()) {
                st.iconButton(g, cx, y, SIZE, SIZE, b.icon, hv, act, true, alpha);
            } else {
                st.button(g, cx, y, SIZE, SIZE, hv, act, true, alpha);
                int ic = st.labelColor(hv, act, true);
                b.icon.draw(g, cx + 6, y + 6, Ui.withAlpha(ic, alpha));
            }
            // Example: starting at x = 10, buttons land at 10, 36, 62 and 88.
            cx += SIZE + GAP;
        }
    }

    /** The button under (x,y) among the last-rendered enabled set, or {@code null}. */
    public Button at(double mx, double my) {
        for (Button b : Button.values()) {
            int i = b.ordinal();
            if (!shown[i]) continue;
            if (mx >= bx[i] && mx < bx[i] + SIZE && my >= by[i] && my < by[i] + SIZE) return b;
        }
        return null;
    }

    public boolean contains(double mx, double my) {
        return at(mx, my) != null;
    }

    /** The top-left screen x of {@code b}, or -1 when not rendered. */
    public int x(Button b) {
        return bx[b.ordinal()];
    }

    public int y(Button b) {
        return by[b.ordinal()];
    }

    /** Whether {@code b} was rendered in the last frame. */
    public boolean shown(Button b) {
        return shown[b.ordinal()];
    }

    /** Draws the styled hover tooltip (call after everything else, screen space). */
    public void renderTooltip(GuiGraphicsExtractor g, int screenW, int screenH) {
        if (hovered == null) return;
        UiStyle st = UiStyles.current();
        Font font = Minecraft.getInstance().font;
        String text = Component.translatable(hovered.tipKey).getString();
        boolean van = st.vanilla();
        int pad = van ? 4 : 5;
        int w = font.width(text) + pad * 2;
        int h = 16;
        // The tip is centred under the pointer and kept 4 px inside both side edges. When the
        // screen is narrower than the tip, the left margin wins.
        int tx = Math.max(4, Math.min(screenW - w - 4, tipMouseX - w / 2));
        // It sits 16 px below the pointer and is lifted to stay 4 px above the bottom edge.
        int ty = Math.min(screenH - h - 4, tipMouseY + 16);
        if (van) st.popup(g, tx, ty, w, h, 1f); else st.tooltip(g, tx, ty, w, h, 1f);
        st.text(g, font, text, tx + pad, ty + 4, st.color(UiStyle.Role.TEXT), 1f);
    }
}
