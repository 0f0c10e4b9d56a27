package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rasterizes head face quads into an ARGB icon: the scale comes from the first
 * quad's texel density, pixels are sampled at their centers, and quads are
 * drawn back to front, each opaque texel overwriting what lies beneath.
 */
final class HeadIconComposer {
    static final int MAX_SIZE = 48;
    // texels with a lower alpha are skipped rather than blended
    static final int MIN_OPAQUE_ALPHA = 128;
    private static final double EDGE_TOLERANCE = 1.0e-4;

    private HeadIconComposer() {
    }

    /**
     * A face quad: positions anchored at vertex 0, with the edges to vertices 1
     * and 3 spanning it, texture coordinates per vertex, and the mean depth.
     */
    record Quad(float[] xs, float[] ys, float[] us, float[] vs, float depth) {
        double edgeX(int to) {
            return xs[to] - xs[0];
        }

        double edgeY(int to) {
            return ys[to] - ys[0];
        }

        double determinant() {
            return edgeX(1) * edgeY(3) - edgeY(1) * edgeX(3);
        }
    }

    record Icon(int width, int height, int[] argb) {
    }

    /**
     * The texture holds textureWidth * textureHeight ARGB texels, row by row. The result is null
     * for empty input, an unusable scale, or when no opaque texel lands.
     */
    static Icon compose(List<Quad> quads, int textureWidth, int textureHeight, int[] texture) {
        if (quads.isEmpty() || textureWidth <= 0 || textureHeight <= 0) return null;
        // The scale comes from the first quad. Example: an edge 8 units long spanning 0.125 of a
        // 64-wide texture covers 8 texels, so 1 texel per unit.
        double texelsPerUnit = texelsPerUnit(quads.getFirst(), textureWidth, textureHeight);
        if (texelsPerUnit <= 0 || !Double.isFinite(texelsPerUnit)) return null;

        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (Quad quad : quads) {
            for (int i = 0; i < 4; i++) {
                minX = Math.min(minX, quad.xs()[i]);
                minY = Math.min(minY, quad.ys()[i]);
                maxX = Math.max(maxX, quad.xs()[i]);
                maxY = Math.max(maxY, quad.ys()[i]);
            }
        }
        // Each side is clamped to 1..MAX_SIZE, and a 10-unit extent at 1 texel per unit gives 10
        // pixels.
        int width = clampSize((int) Math.round((maxX - minX) * texelsPerUnit));
        int height = clampSize((int) Math.round((maxY - minY) * texelsPerUnit));
        // per-axis scale: image-dimension clamping must not shear or shift texels
        double sx = (double) width / (maxX - minX), sy = (double) height / (maxY - minY);

        List<Quad> backToFront = new ArrayList<>(quads);
        // Larger z is drawn first, so nearer quads overwrite farther ones.
        backToFront.sort(Comparator.comparingDouble(Quad::depth).reversed());
        int[] out = new int[width * height];
        boolean any = false;
        for (Quad quad : backToFront) {
            double det = quad.determinant();
            if (Math.abs(det) < 1.0e-9) continue;
            for (int py = 0; py < height; py++) {
                // The pixel center is mapped back to model space, relative to vertex 0.
                double y = (py + 0.5) / sy + minY - quad.ys()[0];
                for (int px = 0; px < width; px++) {
                    double x = (px + 0.5) / sx + minX - quad.xs()[0];
                    double s = (x * quad.edgeY(3) - y * quad.edgeX(3)) / det; // 0..1 along the edge to vertex 1
                    double t = (quad.edgeX(1) * y - quad.edgeY(1) * x) / det; // 0..1 along the edge to vertex 3
                    // The tolerance keeps pixel centers that sit on shared edges from being lost
                    // to rounding.
                    if (s < -EDGE_TOLERANCE || s > 1 + EDGE_TOLERANCE
                            || t < -EDGE_TOLERANCE || t > 1 + EDGE_TOLERANCE) continue;
                    double u = quad.us()[0] + s * (quad.us()[1] - quad.us()[0])
                            + t * (quad.us()[3] - quad.us()[0]);
                    double v = quad.vs()[0] + s * (quad.vs()[1] - quad.vs()[0])
                            + t * (quad.vs()[3] - quad.vs()[0]);
                    // Clamping maps u = 1.0 to the last texel instead of past the end of the row.
                    int texelX = clamp((int) Math.floor(u * textureWidth), textureWidth);
                    int texelY = clamp((int) Math.floor(v * textureHeight), textureHeight);
                    int argb = texture[texelY * textureWidth + texelX];
                    if ((argb >>> 24) < MIN_OPAQUE_ALPHA) continue;
                    // Every texel that passes the alpha test is drawn fully opaque.
                    out[py * width + px] = 0xFF000000 | argb;
                    any = true;
                }
            }
        }
        return any ? new Icon(width, height, out) : null;
    }

    static double texelsPerUnit(Quad quad, int textureWidth, int textureHeight) {
        double spatial = Math.hypot(quad.edgeX(1), quad.edgeY(1));
        double texels = Math.hypot((quad.us()[1] - quad.us()[0]) * textureWidth,
                (quad.vs()[1] - quad.vs()[0]) * textureHeight);
        return spatial == 0 ? 0 : texels / spatial;
    }

    private static int clampSize(int size) {
        return Math.max(1, Math.min(MAX_SIZE, size));
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }
}
