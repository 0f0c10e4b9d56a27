// Stand-in for net.minecraft.client.renderer.state.gui.GuiRenderState: what the GUI drew this frame (texts, rectangles, textures).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    /** A string drawn at (x, y) in screen GUI pixels, colour ARGB. */
    public record Text(String text, int x, int y, int color, boolean shadow) {
    }

    /** A filled rectangle from (x0, y0) to (x1, y1) exclusive, colour ARGB. */
    public record Fill(int x0, int y0, int x1, int y1, int color) {
    }

    /** A texture drawn over (x0, y0)-(x1, y1); texture is its id or label, color the ARGB tint. */
    public record Blit(String texture, int x0, int y0, int x1, int y1, int color) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();

    /** Drops everything extracted so far. */
    public void reset() {
        texts.clear();
        fills.clear();
        blits.clear();
    }
}
