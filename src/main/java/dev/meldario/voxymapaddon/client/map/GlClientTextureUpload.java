package dev.meldario.voxymapaddon.client.map;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL45C;

/**
 * Uploads single-channel bytes from client memory with
 * {@code glTextureSubImage2D}. Any bound GL_PIXEL_UNPACK_BUFFER is unbound for
 * the call, and the unpack parameters are set to tight packing; both are
 * restored afterwards.
 */
final class GlClientTextureUpload {
	private static final int[] UNPACK_PARAMETERS = {
			GL11C.GL_UNPACK_ROW_LENGTH,
			GL11C.GL_UNPACK_SKIP_PIXELS,
			GL11C.GL_UNPACK_SKIP_ROWS,
			GL11C.GL_UNPACK_ALIGNMENT};
	/* Tight packing: no row length, no skipped pixels or rows, alignment 1. */
	private static final int[] TIGHT_UNPACK_VALUES = {0, 0, 0, 1};

	private GlClientTextureUpload() {
	}

	/**
	 * pixels must hold width*height bytes with no row padding. Alignment 1 makes odd widths work.
	 * A bound unpack buffer would make GL read the buffer as an offset, so it is unbound. The
	 * finally block restores state even if the upload throws.
	 */
	static void redBytes(int texture, int x, int y, int width, int height, ByteBuffer pixels) {
		int previousBuffer = beginClientMemoryUpload();
		int[] previousUnpack = new int[UNPACK_PARAMETERS.length];
		try {
			for (int i = 0; i < UNPACK_PARAMETERS.length; i++) {
				previousUnpack[i] = GL11C.glGetInteger(UNPACK_PARAMETERS[i]);
				GL11C.glPixelStorei(UNPACK_PARAMETERS[i], TIGHT_UNPACK_VALUES[i]);
			}
			GL45C.glTextureSubImage2D(texture, 0, x, y, width, height,
					GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, pixels);
		} finally {
			for (int i = 0; i < UNPACK_PARAMETERS.length; i++)
				GL11C.glPixelStorei(UNPACK_PARAMETERS[i], previousUnpack[i]);
			restorePixelUnpackBuffer(previousBuffer);
		}
	}

	/** Unbinds the pixel unpack buffer if one is bound; returns the previous binding. */
	private static int beginClientMemoryUpload() {
		int previousBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		if (previousBuffer != 0) GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
		return previousBuffer;
	}

	private static void restorePixelUnpackBuffer(int previousBuffer) {
		if (previousBuffer != 0) GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, previousBuffer);
	}
}
