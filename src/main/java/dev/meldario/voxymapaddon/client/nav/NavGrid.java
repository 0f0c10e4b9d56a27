/*
 * Keeps one navigation window as two flat row-major arrays, a kind code and a surface height per
 * cell, both indexed by cz * width + cx. Block coordinates map to cells through cellX/cellZ and
 * back to cell centres through centerX/centerZ.
 */
package dev.meldario.voxymapaddon.client.nav;

/**
 * Dense grid of cell kinds and surface heights, one entry per cell, for O(1)
 * random reads by the search.
 */
public record NavGrid(int originX, int originZ, int cell, int width, int depth,
                      byte[] kinds, short[] heights) {

    public static NavGrid empty(int originX, int originZ, int cell, int width, int depth) {
        // Fresh arrays are zero-filled, so every cell starts as NavKind.UNKNOWN with height 0
        // until set writes it.
        return new NavGrid(originX, originZ, cell, width, depth,
            new byte[width * depth], new short[width * depth]);
    }

    public int index(int cx, int cz) {
        return cz * width + cx;
    }

    public boolean contains(int cx, int cz) {
        return cx >= 0 && cz >= 0 && cx < width && cz < depth;
    }

    public int cellX(double x) {
        // Math.floor makes a block left of the origin land in cell -1 rather than 0; for example,
        // origin 0, cell 4, x = -1 gives -0.25, so cell -1, which contains then rejects.
        return (int) Math.floor((x - originX) / cell);
    }

    public int cellZ(double z) {
        return (int) Math.floor((z - originZ) / cell);
    }

    /** Block coordinates of a cell's center. */
    public double centerX(int cx) {
        return originX + cx * (double) cell + cell / 2.0;
    }

    public double centerZ(int cz) {
        return originZ + cz * (double) cell + cell / 2.0;
    }

    public byte kind(int cell) {
        return kinds[cell];
    }

    public int height(int cell) {
        return heights[cell];
    }

    public void set(int cx, int cz, byte kind, int height) {
        int i = index(cx, cz);
        kinds[i] = kind;
        // The height is narrowed to a short, so it must fit in -32768..32767.
        heights[i] = (short) height;
    }
}
