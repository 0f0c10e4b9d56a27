// Stand-in for net.minecraft.client.gui.components.PlayerFaceRenderer: draws a player's face (and hat layer) from a 64x64 skin.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /** The 8x8 face at (8, 8) of the skin, then the hat at (40, 8), scaled to size; upside down reads the rows bottom up. */
    public static void draw(GuiGraphicsExtractor graphics, Identifier skin, int x, int y, int size, boolean hat,
            boolean upsideDown, int color) {
        int v = upsideDown ? 16 : 8;
        int height = upsideDown ? -8 : 8;
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8, v, size, size, 8, height, 64, 64, color);
        if (hat) graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40, v, size, size, 8, height, 64, 64, color);
    }
}
