// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil: draws a tooltip's background panel.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class TooltipRenderUtil {
    private TooltipRenderUtil() {
    }

    /** A dark panel with a purple frame around the content box; style names a styled background (unused here). */
    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, Identifier style) {
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        graphics.outline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
    }
}
