/*
 * Shows a centred modal panel with a title, one text field and Save/Cancel buttons over a parent
 * screen, and passes the trimmed text to a callback. init lays out the panel and edit box once per
 * layout, and each frame draws either the active style's vanilla popup or a custom panel that
 * fades and scales in over 220 ms. Both drawing paths reposition the shared edit box before Screen
 * draws the widgets. Save and two key codes go through confirm, which runs the callback before
 * returning to the parent; Cancel and close only return.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A styled single-line text prompt. */
public final class PromptScreen extends Screen {

    private final Screen parent;
    private final String initial;
    private final int maxLength;
    private final Consumer<String> onDone;
    private final Fx fx = new Fx();
    private EditBox box;
    /**
     * Start time of the open animation, taken at construction rather than in init.
     */
    private final long opened = System.nanoTime();

    /**
     * Panel rectangle computed in init and shared by both render paths and the click hit tests.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    public PromptScreen(Screen parent, Component title, String initial,
            int maxLength, Consumer<String> onDone) {
        super(title);
        this.parent = parent;
        // A null initial text becomes empty so setValue in init always gets a string.
        this.initial = initial == null ? "" : initial;
        this.maxLength = maxLength;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        // The width is capped at 360 but keeps 16 px free on each side, e.g. a 300 px wide screen
        // gives pw 268 and px 16.
        pw = Math.min(360, width - 32);
        ph = 118;
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        box = new EditBox(font, px + 18, py + 44, pw - 36, 20, title);
        box.setMaxLength(maxLength);
        box.setValue(initial);
        box.setBordered(false);
        addRenderableWidget(box);
        setInitialFocus(box);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (UiStyles.current().vanilla()) super.extractBackground(g, mouseX, mouseY, delta);
        else extractTransparentBackground(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        fx.frame();
        UiStyle style = UiStyles.current();
        // Vanilla: the stock popup slab.
        if (style.vanilla()) {
            renderVanilla(g, mouseX, mouseY, delta, style);
            return;
        }
        // t runs from 0 to 1 over 220 ms, and e eases it out cubically: at 110 ms t is 0.5 and e
        // is 1 - 0.125 = 0.875.
        float t = Math.min(1f, (System.nanoTime() - opened) / 220_000_000f);
        float e = 1 - (1 - t) * (1 - t) * (1 - t);

        g.fill(0, 0, width, height, Ui.withAlpha(0xB0000000, e));
        // Scales about the screen centre, from 0.95 at open to 1.0 once e reaches 1; the dim
        // backdrop above stays unscaled.
        g.pose().pushMatrix();
        g.pose().translate(width / 2f, height / 2f);
        float s = 0.95f + 0.05f * e;
        g.pose().scale(s, s);
        g.pose().translate(-width / 2f, -height / 2f);

        Shape.glass(g, px, py, pw, ph, 6, Ui.withAlpha(0xDC121215, e), Shape.KIND_PANEL);
        g.text(font, title, px + 18, py + 16, Ui.withAlpha(0xFFE8E8EC, e));

        Shape.fill(g, px + 12, py + 38, pw - 24, 28, 3, Ui.withAlpha(0x40000000, e));
        Shape.stroke(g, px + 12, py + 38, pw - 24, 28, 3, 1,
                Ui.withAlpha(box.isFocused() ? 0xFF4FA3FF : 0x24FFFFFF, e));
        // The box is placed again each frame because the vanilla path puts it 2 px higher and its
        // frame may have run under another style.
        box.setX(px + 18);
        box.setY(py + 44);
        box.setWidth(pw - 36);
        super.extractRenderState(g, mouseX, mouseY, delta);

        // Save sits 12 px from the right edge and Cancel 90 px further left, leaving an 8 px gap;
        // mouseClicked tests these same unscaled rectangles.
        drawButton(g, mouseX, mouseY, px + pw - 110, py + ph - 34, 98, 22,
                Component.translatable("screen.voxymapaddon.ui.save").getString(), true, e);
        drawButton(g, mouseX, mouseY, px + pw - 110 - 90, py + ph - 34, 82, 22,
                Component.translatable("gui.cancel").getString(), false, e);
        g.pose().popMatrix();
    }

    private void renderVanilla(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta,
                               UiStyle style) {
        style.popup(g, px, py, pw, ph, 1f);
        g.text(font, title, px + 18, py + 16, 0xFFFFFFFF);
        box.setBordered(true);
        box.setX(px + 18);
        box.setY(py + 42);
        box.setWidth(pw - 36);
        super.extractRenderState(g, mouseX, mouseY, delta);

        int by = py + ph - 34;
        int sx = px + pw - 110;
        int cx = sx - 90;
        style.labelButton(g, font, sx, by, 98, 22,
                Component.translatable("screen.voxymapaddon.ui.save").getString(),
                inside(mouseX, mouseY, sx, by, 98, 22) ? 1f : 0f, true, 1f);
        style.labelButton(g, font, cx, by, 82, 22,
                Component.translatable("gui.cancel").getString(),
                inside(mouseX, mouseY, cx, by, 82, 22) ? 1f : 0f, true, 1f);
    }

    private void drawButton(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                            String text, boolean primary, float alpha) {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        // The hover animation is keyed by the label text, so Save and Cancel ease separately as
        // long as their labels differ.
        float hv = UiStyles.current().ease(fx, text, over ? 1f : 0f, Ui.HOVER_MS);
        if (primary) {
            // Hover blends the base blue at most halfway toward a 15% lighter shade.
            Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.mix(0xFF4FA3FF, Ui.lighten(0xFF4FA3FF, 0.15f), hv * 0.5f), alpha));
            g.centeredText(font, text, x + w / 2, y + (h - 8) / 2, Ui.withAlpha(0xFFFFFFFF, alpha));
        } else {
            Shape.fill(g, x, y, w, h, 3, Ui.withAlpha(Ui.mix(0x10FFFFFF, 0x14FFFFFF, hv), alpha));
            Shape.stroke(g, x, y, w, h, 3, 1, Ui.withAlpha(0x40FFFFFF, alpha));
            g.centeredText(font, text, x + w / 2, y + (h - 8) / 2, Ui.withAlpha(0xFFE8E8EC, alpha));
        }
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void confirm() {
        // The callback runs before the parent screen is shown again.
        onDone.accept(box.getValue().trim());
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is tested against Save and Cancel; any other click, or a click outside
        // both, goes to the widgets through Screen.
        if (event.button() == 1) {
            if (inside(event.x(), event.y(), px + pw - 110, py + ph - 34, 98, 22)) {
                UiStyles.current().click();
                confirm();
                return true;
            }
            if (inside(event.x(), event.y(), px + pw - 110 - 90, py + ph - 34, 82, 22)) {
                UiStyles.current().click();
                minecraft.setScreenAndShow(parent);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Either of these two key codes confirms, as Save does.
        if (event.key() == 40 || event.key() == 88) {
            UiStyles.current().click();
            confirm();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without calling the callback.
        minecraft.setScreenAndShow(parent);
    }
}
