/*
 * Lets the player move the minimap by dragging its outline or by nudging it with keys, then
 * returns to the screen it was opened from. The screen keeps no position of its own: placement()
 * reads the renderer's last placement, or rebuilds one from saved settings. A click inside that
 * rectangle starts a drag and records the grab offset. Each drag event snaps the new corner to
 * guides and stores it through moveTo without saving, and release saves it. Rendering draws only
 * the frame, guides, hint text and buttons over a background.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.MinimapPlacement;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Interactive editor for the minimap's screen position: drag the minimap anywhere on the
 * screen, snapped to guide positions unless Alt is held.
 */
public final class MinimapLayoutScreen extends Screen {
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;

    /** True while the map is grabbed. */
    private boolean dragging;

    /** Pixel offset from the map's top-left corner to where it was grabbed. */
    private double grabOffsetX;
    private double grabOffsetY;

    /** X/Y of the snap guide line currently shown while dragging. Integer.MIN_VALUE = no guide. */
    private int guideX = Integer.MIN_VALUE;
    private int guideY = Integer.MIN_VALUE;

    public MinimapLayoutScreen(Screen parent) {
        super(Component.translatable("screen.voxymapaddon.layout.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The buttons sit side by side, 4 pixels either side of the centre and 20 pixels below the
        // middle, under text lines at -26, -12 and -1 from it. On a 320-wide screen, Done spans x
        // 56 to 156 and Reset spans 164 to 264.
        int centerX = this.width / 2;
        int y = this.height / 2 + 20;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(centerX - BUTTON_WIDTH - 4, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.voxymapaddon.layout.reset"),
                        button -> VoxyMapSettings.resetMinimapPosition())
                .bounds(centerX + 4, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    /**
     * Side length in pixels of the minimap as the renderer last drew it, used for hit testing,
     * snapping and fraction conversion.
     */
    private int mapSize() {
        return MinimapRenderer.lastDisplaySize();
    }

    private MinimapPlacement.Placement placement() {
        MinimapPlacement.Placement placement = MinimapRenderer.lastPlacement();
        // A null placement or a disabled minimap both take the fallback, so positions written to
        // settings here still show while the map is hidden.
        if (placement == null || !VoxyMapSettings.minimapEnabled()) {
            // Nothing rendered: compute the placement from the saved settings.
            placement = MinimapPlacement.place(this.width, this.height, mapSize(), 0,
                    VoxyMapSettings.minimapCorner(), VoxyMapSettings.minimapX(),
                    VoxyMapSettings.minimapY(), 0);
        }
        return placement;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Vanilla style uses the default background; otherwise a translucent dark overlay.
        if (UiStyles.current().vanilla()) {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
            return;
        }
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean vanilla = UiStyles.current().vanilla();
        MinimapPlacement.Placement placement = placement();
        int size = mapSize();
        int mapX = placement.x();
        int mapY = placement.y();
        // The frame sits 3 pixels outside the map on every side: a 128-pixel map at (10, 10) gets
        // a 134-pixel outline starting at (7, 7).
        int framedSize = size + 6;
        int frameX = mapX - 3;
        int frameY = mapY - 3;
        // Dragging keeps the highlight on even when the cursor is outside the rectangle.
        boolean hovered = this.dragging || inside(mouseX, mouseY, placement, size);

        // Guide lines while the map is snapped.
        if (this.dragging) {
            // Guides show only during a drag, and only on axes where the last snap set one.
            if (this.guideX != Integer.MIN_VALUE) {
                drawDashed(graphics, this.guideX, 0, this.guideX, this.height, vanilla);
            }
            if (this.guideY != Integer.MIN_VALUE) {
                drawDashed(graphics, 0, this.guideY, this.width, this.guideY, vanilla);
            }
        }

        graphics.outline(frameX, frameY, framedSize, framedSize,
                vanilla ? (hovered ? 0xFFFFFF55 : 0xFFFFFFFF) : (hovered ? 0xFF4FA3FF : 0x40FFFFFF));
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 26,
                vanilla ? 0xFFFFFFFF : 0xFFE8E8EC);
        graphics.centeredText(this.font, Component.translatable("screen.voxymapaddon.layout.hint"), this.width / 2,
                this.height / 2 - 12, vanilla ? 0xFFA0A0A0 : 0xFF9A9AA6);
        graphics.centeredText(this.font, Component.translatable("screen.voxymapaddon.layout.snap"), this.width / 2,
                this.height / 2 - 1, vanilla ? 0xFFA0A0A0 : 0xFF9A9AA6);

        // Called last so the Done and Reset buttons draw over the frame and guides.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws 4-pixel dashes every 8 pixels from (x1, y1): for a length of 20 the dashes cover 0–4,
     * 8–12 and 16–20. Equal x coordinates select vertical, and a length of zero or less draws
     * nothing.
     */
    private static void drawDashed(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, boolean vanilla) {
        int color = vanilla ? 0xFFFFFF55 : 0xFF4FA3FF;
        boolean vertical = x1 == x2;
        int length = vertical ? y2 - y1 : x2 - x1;
        for (int i = 0; i < length; i += 8) {
            int end = Math.min(length, i + 4);
            if (vertical) {
                graphics.fill(x1, y1 + i, x1 + 1, y1 + end, color);
            } else {
                graphics.fill(x1 + i, y1, x1 + end, y1 + 1, color);
            }
        }
    }

    /**
     * Half-open bounds: with the map at x 10 and size 128, x 137.9 is inside but 138 is not.
     */
    private static boolean inside(double mouseX, double mouseY, MinimapPlacement.Placement placement, int size) {
        return mouseX >= placement.x() && mouseX < placement.x() + size
                && mouseY >= placement.y() && mouseY < placement.y() + size;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons take the click first, so pressing one that overlaps the map never starts a drag.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        MinimapPlacement.Placement placement = placement();
        if (inside(event.x(), event.y(), placement, mapSize())) {
            this.dragging = true;
            // The offset lets the map follow the cursor from the point where it was grabbed,
            // instead of jumping its corner to the pointer.
            this.grabOffsetX = event.x() - placement.x();
            this.grabOffsetY = event.y() - placement.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.dragging) {
            int size = mapSize();
            // The new top-left corner is the cursor minus the grab offset, rounded to whole pixels
            // before snapping.
            int x = (int) Math.round(event.x() - this.grabOffsetX);
            int y = (int) Math.round(event.y() - this.grabOffsetY);
            // Guides are cleared on every event, so a drag with Alt held shows none.
            this.guideX = Integer.MIN_VALUE;
            this.guideY = Integer.MIN_VALUE;
            // Snap to screen guides; Alt bypasses for free placement.
            if (!event.hasAltDown()) {
                MinimapPlacement.Snap snapX = MinimapPlacement.snap(x, this.width, size);
                MinimapPlacement.Snap snapY = MinimapPlacement.snap(y, this.height, size);
                x = snapX.position();
                y = snapY.position();
                this.guideX = snapX.guide();
                this.guideY = snapY.guide();
            }
            // Updates the stored position live with save off; release does the single save.
            moveTo(x, y, false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.dragging) {
            this.dragging = false;
            this.guideX = Integer.MIN_VALUE;
            this.guideY = Integer.MIN_VALUE;
            // Re-reads the position the drag last wrote and commits it with save on.
            MinimapPlacement.Placement placement = placement();
            moveTo(placement.x(), placement.y(), true);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Rounds each coordinate, turns it into a fraction with MinimapPlacement.fraction for that
     * axis's screen dimension and the map size, and passes the save flag through to
     * setMinimapPosition.
     */
    private void moveTo(double mapX, double mapY, boolean save) {
        int size = mapSize();
        VoxyMapSettings.setMinimapPosition(
                MinimapPlacement.fraction((int) Math.round(mapX), this.width, size),
                MinimapPlacement.fraction((int) Math.round(mapY), this.height, size),
                save);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Nudge keys move the map one pixel (ten with shift) and save the position.
        int key = event.key();
        int step = event.hasShiftDown() ? 10 : 1;
        // Key code 80 gives negative dx and 79 positive, 82 negative dy and 81 positive; with
        // Shift held, 79 gives dx = 10.
        int dx = key == 80 ? -step : key == 79 ? step : 0;
        int dy = key == 82 ? -step : key == 81 ? step : 0;
        if (dx != 0 || dy != 0) {
            MinimapPlacement.Placement placement = placement();
            // Each press starts from the current placement and saves at once, unlike dragging.
            moveTo(placement.x() + dx, placement.y() + dy, true);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Without a client instance nothing is switched and the screen stays open.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind the editor.
        return false;
    }
}
