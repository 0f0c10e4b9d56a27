/*
 * Inclusive rectangle of 32-block sections on X and Z. The constructor rejects unordered bounds,
 * and the block accessors expand the rectangle to whole sections with exclusive upper edges.
 */
package dev.meldario.voxymapaddon.client.map;

public record MapShareBounds(int minSectionX, int maxSectionX, int minSectionZ, int maxSectionZ) {
    private static final int SECTION_SIZE = 32;

    public MapShareBounds {
        if (minSectionX > maxSectionX || minSectionZ > maxSectionZ) {
            throw new IllegalArgumentException("Map share bounds must be normalized");
        }
    }

    public static MapShareBounds fromBlockCoordinates(double x1, double z1, double x2, double z2) {
        // floor followed by floorDiv rounds toward negative infinity: x1 = -0.5 gives block -1 and
        // section -1, while 31.9 gives section 0.
        int sectionX1 = Math.floorDiv((int) Math.floor(x1), SECTION_SIZE);
        int sectionZ1 = Math.floorDiv((int) Math.floor(z1), SECTION_SIZE);
        int sectionX2 = Math.floorDiv((int) Math.floor(x2), SECTION_SIZE);
        int sectionZ2 = Math.floorDiv((int) Math.floor(z2), SECTION_SIZE);
        // Corners may come in any order, and min/max puts them in the order the constructor
        // requires.
        return new MapShareBounds(Math.min(sectionX1, sectionX2), Math.max(sectionX1, sectionX2),
                Math.min(sectionZ1, sectionZ2), Math.max(sectionZ1, sectionZ2));
    }

    public boolean containsSection(int sectionX, int sectionZ) {
        return sectionX >= minSectionX && sectionX <= maxSectionX
                && sectionZ >= minSectionZ && sectionZ <= maxSectionZ;
    }

    public int minBlockX() { return minSectionX * SECTION_SIZE; }
    /**
     * Exclusive edge: sections 0 to 1 cover blocks 0 up to 64, so widthBlocks is 64.
     */
    public int maxBlockXExclusive() { return (maxSectionX + 1) * SECTION_SIZE; }
    public int minBlockZ() { return minSectionZ * SECTION_SIZE; }
    public int maxBlockZExclusive() { return (maxSectionZ + 1) * SECTION_SIZE; }
    public int widthBlocks() { return maxBlockXExclusive() - minBlockX(); }
    public int depthBlocks() { return maxBlockZExclusive() - minBlockZ(); }
}
