package dev.meldario.voxymapaddon.client.gui;

/** Presentation-only layout helpers. */
final class ClusterLayout {
	private ClusterLayout() {
	}

	/** Clamp {@code desiredOrigin} so a block of {@code size} stays within
	 *  {@code margin} of both screen edges; when it cannot fit it starts at
	 *  {@code margin}. */
	static int clampOrigin(int desiredOrigin, int size, int screenSize, int margin) {
		// Example: screen 100, size 90, margin 8 gives 100 - 90 - 8 = 2, which is below the
		// margin. So max is 8, and the block starts at 8 and overflows the far edge.
		int max = Math.max(margin, screenSize - size - margin);
		return Math.max(margin, Math.min(desiredOrigin, max));
	}
}
