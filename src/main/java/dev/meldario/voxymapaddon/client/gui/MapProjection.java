/*
 * Projects world points into viewport pixels through a camera given as a position, forward, right
 * and up vectors plus the tangents of the half field of view. It also clips screen segments to a
 * slightly padded viewport, and both methods return null for points and lines that cannot be
 * drawn.
 */
package dev.meldario.voxymapaddon.client.gui;

final class MapProjection {
	private static final double NEAR_PLANE = 0.1;
	/**
	 * Bound on projected pixels, so the int rounding below stays in range.
	 */
	private static final double MAX_PROJECTED_COORDINATE = 1_000_000.0;

	private MapProjection() {
	}

	/**
	 * Holds both the rounded pixel and the exact float position.
	 */
	record Point(int x, int y, float fx, float fy) {
		Point(int x, int y) {
			this(x, y, x, y);
		}
	}

	/** Perspective-projects a world point to viewport pixels; null when it lies
	 *  at or behind the near plane or the result is not finite. */
	static Point project(double worldX, double worldY, double worldZ, double cameraX, double cameraY,
			double cameraZ, double forwardX, double forwardY, double forwardZ, double rightX, double rightZ,
			double upX, double upY, double upZ, double tanX, double tanY, int viewportWidth, int viewportHeight) {
		double relativeX = worldX - cameraX;
		double relativeY = worldY - cameraY;
		double relativeZ = worldZ - cameraZ;
		// Depth is the distance along the forward vector, so points at or behind the near plane
		// are dropped.
		double depth = relativeX * forwardX + relativeY * forwardY + relativeZ * forwardZ;
		if (depth <= NEAR_PLANE || !Double.isFinite(depth))
			return null;
		// The right vector has no Y component, so height does not affect the horizontal offset.
		double horizontal = relativeX * rightX + relativeZ * rightZ;
		double vertical = relativeX * upX + relativeY * upY + relativeZ * upZ;
		// A horizontal offset of 0 lands at the centre column. An offset of depth * tanX lands at
		// x = 0.
		double screenX = viewportWidth * 0.5 * (1.0 - horizontal / (depth * tanX));
		double screenY = viewportHeight * 0.5 * (1.0 - vertical / (depth * tanY));
		if (!Double.isFinite(screenX) || !Double.isFinite(screenY))
			return null;
		screenX = clamp(screenX, -MAX_PROJECTED_COORDINATE, MAX_PROJECTED_COORDINATE);
		screenY = clamp(screenY, -MAX_PROJECTED_COORDINATE, MAX_PROJECTED_COORDINATE);
		return new Point((int) Math.round(screenX), (int) Math.round(screenY), (float) screenX, (float) screenY);
	}

	/** Liang-Barsky clipping to the viewport padded by 2 pixels; null when the
	 *  segment misses it or the clipped span is implausibly long. */
	static double[] clipLine(double x1, double y1, double x2, double y2, int viewportWidth, int viewportHeight) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double t0 = 0.0;
		double t1 = 1.0;
		// Liang-Barsky form: p is the edge direction term and q is the distance inside each padded
		// edge (left, right, top, bottom).
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {x1 + 2.0, viewportWidth + 2.0 - x1, y1 + 2.0, viewportHeight + 2.0 - y1};
		for (int i = 0; i < 4; i++) {
			// A segment parallel to an edge and outside it misses the viewport entirely.
			if (p[i] == 0.0) {
				if (q[i] < 0.0)
					return null;
				continue;
			}
			double ratio = q[i] / p[i];
			// Negative p means the segment is entering through this edge, which raises t0.
			// Positive p means it is leaving, which lowers t1.
			if (p[i] < 0.0) {
				if (ratio > t1)
					return null;
				t0 = Math.max(t0, ratio);
			} else {
				if (ratio < t0)
					return null;
				t1 = Math.min(t1, ratio);
			}
		}
		double clippedX1 = x1 + t0 * dx;
		double clippedY1 = y1 + t0 * dy;
		double clippedX2 = x1 + t1 * dx;
		double clippedY2 = y1 + t1 * dy;
		// For an 800 by 600 viewport the limit is 2 * 1000 + 64 = 2064 pixels.
		double maxSpan = 2.0 * Math.hypot(viewportWidth, viewportHeight) + 64.0;
		if (Math.abs(clippedX2 - clippedX1) > maxSpan || Math.abs(clippedY2 - clippedY1) > maxSpan)
			return null;
		return new double[]{clippedX1, clippedY1, clippedX2, clippedY2};
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
