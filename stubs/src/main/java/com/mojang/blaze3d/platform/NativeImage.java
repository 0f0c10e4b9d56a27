// Stand-in for com.mojang.blaze3d.platform.NativeImage: an image of ABGR pixels in native memory, read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** One int per pixel, row by row, in ABGR order (red in the low byte). */
    private ByteBuffer pixels;

    /** A direct buffer is always zero-filled, so the calloc flag changes nothing here. */
    public NativeImage(int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /** Reads a PNG (or any format ImageIO reads) into a new image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.setPixelABGR(x, y, swapRedBlue(source.getRGB(x, y)));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel in ABGR order. */
    public int getPixel(int x, int y) {
        return buffer().getInt(index(x, y));
    }

    public void setPixelABGR(int x, int y, int abgr) {
        buffer().putInt(index(x, y), abgr);
    }

    /** The address of the pixel memory (LWJGL's native library must be loadable). */
    public long getPointer() {
        return MemoryUtil.memAddress(buffer());
    }

    /** Writes the image as a PNG file with alpha. */
    public void writeToFile(Path file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, swapRedBlue(getPixel(x, y)));
            }
        }
        if (!ImageIO.write(out, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
    }

    private ByteBuffer buffer() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return (y * width + x) * 4;
    }

    /** ARGB to ABGR and back: swaps the red and blue bytes. */
    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }
}
