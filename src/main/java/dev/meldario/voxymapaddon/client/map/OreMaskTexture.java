/*
 * Owns a 256 by 256 single-channel OpenGL texture in which each model id has one texel: 0xFF for
 * ore, 0 otherwise. It is created lazily with GL 4.5 direct-state calls on the first markOre or
 * textureId call and filled with zeros. reset zeroes it again without deleting it.
 */
package dev.meldario.voxymapaddon.client.map;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

public final class OreMaskTexture {

    public static final int TEXTURE_UNIT = 30;

    /**
     * 256 texels per side cover model ids 0 to 65535; bits above the low 16 are dropped by the
     * masks in markOre.
     */
    private static final int GRID = 256;

    /**
     * 0 means not yet created; ensureCreated uses it as its only guard.
     */
    private static int textureId;
    private static boolean anyMarked;

    private OreMaskTexture() {}

    private static void ensureCreated() {
        if (textureId != 0) return;
        textureId = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
        // Uses a single mip level in R8, with nearest filtering and edge clamping, so a lookup
        // returns exactly one model id's texel with no blending from its neighbours.
        GL45C.glTextureStorage2D(textureId, 1, GL45C.GL_R8, GRID, GRID);
        GL45C.glTextureParameteri(textureId, GL45C.GL_TEXTURE_MIN_FILTER, GL45C.GL_NEAREST);
        GL45C.glTextureParameteri(textureId, GL45C.GL_TEXTURE_MAG_FILTER, GL45C.GL_NEAREST);
        GL45C.glTextureParameteri(textureId, GL45C.GL_TEXTURE_WRAP_S, GL45C.GL_CLAMP_TO_EDGE);
        GL45C.glTextureParameteri(textureId, GL45C.GL_TEXTURE_WRAP_T, GL45C.GL_CLAMP_TO_EDGE);
        clearPixels();
    }

    private static void clearPixels() {
        // memCalloc hands back zeroed native memory, which must be freed explicitly, hence the
        // finally block.
        ByteBuffer zeros = MemoryUtil.memCalloc(GRID * GRID);
        try {
            GlClientTextureUpload.redBytes(textureId, 0, 0, GRID, GRID, zeros);
        } finally {
            MemoryUtil.memFree(zeros);
        }
    }

    static void markOre(int modelId) {
        ensureCreated();
        // x is the low byte and y the next byte; for example, model id 300 (0x12C) maps to x 44, y
        // 1.
        int x = modelId & 0xFF;
        int y = (modelId >> 8) & 0xFF;
        ByteBuffer one = MemoryUtil.memAlloc(1);
        try {
            one.put(0, (byte) 0xFF).rewind();
            GlClientTextureUpload.redBytes(textureId, x, y, 1, 1, one);
        } finally {
            MemoryUtil.memFree(one);
        }
        // Only reset clears this flag, so hasAnyMarked tells callers whether at least one ore
        // texel has been written since the last reset.
        anyMarked = true;
    }

    /**
     * A texture that was never created needs no clearing, because ensureCreated zero-fills it when
     * it is made.
     */
    static void reset() {
        if (textureId != 0) clearPixels();
        anyMarked = false;
    }

    public static boolean hasAnyMarked() {
        return anyMarked;
    }

    public static int textureId() {
        ensureCreated();
        return textureId;
    }
}
