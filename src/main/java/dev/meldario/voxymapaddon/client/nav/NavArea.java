package dev.meldario.voxymapaddon.client.nav;

/**
 * The grid window around a start→goal pair: origin snapped to the cell size,
 * extent = the pair's bounding box plus a 30% margin (96 blocks minimum). The grid
 * is capped at 1,600,000 cells: longer journeys use coarser cells, up to the
 * coarsest level and no further.
 */
public record NavArea(int level, int originX, int originZ, int width, int depth) {

    /** Cell budget and the coarsest level: 0 (1-block cells) up to 4 (16-block cells). */
    static final int MAX_CELLS = 1_600_000, MAX_LEVEL = 4;
    /**
     * Margin is 30% of the straight distance, never under 96 blocks. Example: 1000 blocks gives
     * 300.
     */
    static final double MIN_MARGIN = 96, MARGIN_SHARE = 0.3;
    /** Distance thresholds for the finest level tried: close targets scan fine. */
    static final double FINE_DISTANCE = 400, MEDIUM_DISTANCE = 1500;

    public int cell() {
        return 1 << level;
    }

    public long cells() {
        return (long) width * depth;
    }

    /**
     * The adaptive window for this journey, or {@code null} when even the coarsest
     * grid can't cover it within the cell budget.
     */
    public static NavArea around(double startX, double startZ, double goalX, double goalZ) {
        double span = Math.hypot(goalX - startX, goalZ - startZ);
        double margin = Math.max(MIN_MARGIN, span * MARGIN_SHARE);
        double minX = Math.min(startX, goalX) - margin;
        double maxX = Math.max(startX, goalX) + margin;
        double minZ = Math.min(startZ, goalZ) - margin;
        double maxZ = Math.max(startZ, goalZ) + margin;
        // Finest level tried: under 400 blocks 1-block cells, under 1500 blocks 2-block cells,
        // else 4-block cells. Coarser levels are used only when the budget is exceeded.
        int floor = span < FINE_DISTANCE ? 0 : span < MEDIUM_DISTANCE ? 1 : 2;
        for (int level = floor; level <= MAX_LEVEL; level++) {
            NavArea area = of(level, minX, minZ, maxX, maxZ);
            // cells() is a long so width × depth can't overflow int before the comparison.
            if (area.cells() <= MAX_CELLS) return area;
        }
        return null;
    }

    private static NavArea of(int level, double minX, double minZ, double maxX, double maxZ) {
        int cell = 1 << level;
        // floorDiv snaps down even for negative coordinates. Example: minX -5.5, cell 4 gives
        // floor -6, then -2 × 4 = -8.
        int originX = Math.floorDiv((int) Math.floor(minX), cell) * cell;
        int originZ = Math.floorDiv((int) Math.floor(minZ), cell) * cell;
        // The +1 includes the cell containing the max edge. Example: origin -8, maxX 10, cell 4
        // gives ceil(18/4) + 1 = 6 cells.
        int width = (int) Math.ceil((maxX - originX) / cell) + 1;
        int depth = (int) Math.ceil((maxZ - originZ) / cell) + 1;
        return new NavArea(level, originX, originZ, width, depth);
    }
}
