// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor: the GUI drawing context; records each text, rectangle and texture in a GuiRenderState and draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Positions are recorded in screen GUI pixels: the pose is applied first. Draws that are fully
 * transparent or lie wholly outside the current scissor show nothing and are not recorded.
 */
public class GuiGraphicsExtractor {
    private final GuiRenderState state;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Scissor rectangles in screen GUI pixels, each already cut to the one below it: {x0, y0, x1, y1}. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(GuiRenderState state, int guiWidth, int guiHeight) {
        this.state = state;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (alpha(color) == 0) return;
        int[] r = screenRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        if (visible(r)) state.fills.add(new GuiRenderState.Fill(r[0], r[1], r[2], r[3], color));
    }

    /** A one pixel frame just inside the rectangle of the given size. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] r = screenRect(x0, y0, x1, y1);
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || alpha(color) == 0) return;
        int[] r = screenRect(x, y, x + font.width(text), y + font.lineHeight);
        if (visible(r)) state.texts.add(new GuiRenderState.Text(text, r[0], r[1], color, shadow));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        if (text != null) text(font, text.text(), x, y, color, true);
    }

    /** Text whose middle is at x. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** Draws a width x height region of a textureWidth x textureHeight texture, untinted. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    /** Draws a regionWidth x regionHeight texture region stretched over width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        recordBlit(texture.toString(), x, y, x + width, y + height, color);
    }

    /** Draws a whole texture view over (x0, y0)-(x1, y1) with the given UV corners. */
    public void blit(GpuTextureView view, GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1) {
        recordBlit(view.texture().getLabel(), Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), 0xFFFFFFFF);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        recordBlit(sprite.toString(), x, y, x + width, y + height, color);
    }

    private void recordBlit(String texture, int x0, int y0, int x1, int y1, int color) {
        if (alpha(color) == 0) return;
        int[] r = screenRect(x0, y0, x1, y1);
        if (visible(r)) state.blits.add(new GuiRenderState.Blit(texture, r[0], r[1], r[2], r[3], color));
    }

    /** The box around the rectangle's corners after the pose, in whole pixels. */
    private int[] screenRect(float x0, float y0, float x1, float y1) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        Vector2f p = new Vector2f();
        float[][] corners = {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}};
        for (float[] c : corners) {
            pose.transformPosition(c[0], c[1], p);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new int[] {Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY)};
    }

    private boolean visible(int[] r) {
        int[] clip = scissors.peek();
        return clip == null || (r[0] < clip[2] && r[2] > clip[0] && r[1] < clip[3] && r[3] > clip[1]);
    }

    private static int alpha(int color) {
        return color >>> 24;
    }
}
