/*
 * Builds a NavGrid for a NavArea from Voxy's LOD sections at the area's level. prepare captures
 * the engine, the world's vertical range, whether the dimension has a ceiling, and the start
 * height. scan then walks every 32x32-column region that overlaps the area, holding an engine
 * reference for each region. scanColumn walks that region's sections from the top down and writes
 * the first surface it finds in each column. A per-instance map caches the NavBlocks code for each
 * Voxy block id.
 */
package dev.meldario.voxymapaddon.client.nav;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.Level;

/**
 * Top-down column scan over a {@link NavArea} using Voxy's LOD sections at the
 * area's level: per column, walk sections top-down, classify blocks
 * ({@link NavBlocks}), and record the first surface found in the {@link NavGrid}.
 */
final class NavTerrain {

    /**
     * One LOD section is 32x32 columns; a column index holds x in its low 5 bits and z in the next
     * 5.
     */
    private static final int COLUMNS = 32 * 32;
    /**
     * SEEK_AIR skips a roof until air or leaves are seen, SEARCH looks for the surface, and DONE
     * marks a column that is filled or outside the grid.
     */
    private static final byte SEEK_AIR = 0, SEARCH = 1, DONE = 2;
    /**
     * Ceiling dimensions (the nether): the scan starts at most this many blocks above the start
     * height and first seeks air below the roof before looking for a surface.
     */
    private static final int CEILING_HEADROOM = 24;

    private final WorldEngine engine;
    private final NavArea area;
    private final int minY, maxYExclusive;
    private final boolean ceiling;
    private final int startY;
    private final Map<Integer, Byte> codes = new HashMap<>();

    private NavTerrain(WorldEngine engine, NavArea area, int minY, int maxYExclusive, boolean ceiling, int startY) {
        this.engine = engine;
        this.area = area;
        this.minY = minY;
        this.maxYExclusive = maxYExclusive;
        this.ceiling = ceiling;
        this.startY = startY;
    }

    /** Null when the area is null or Voxy has no engine for the level. */
    static NavTerrain prepare(Level level, NavArea area, int startY) {
        if (area == null) return null;
        WorldEngine engine = WorldIdentifier.ofEngineNullable(level);
        if (engine == null) return null;
        int minY = level.getMinY();
        return new NavTerrain(engine, area, minY, minY + level.getHeight(),
                level.dimensionType().hasCeiling(), startY);
    }

    /** The extracted grid, or null when the engine reference could not be held or the scan was cancelled. */
    NavGrid scan(BooleanSupplier cancelled) {
        NavGrid grid = NavGrid.empty(area.originX(), area.originZ(), area.cell(), area.width(), area.depth());
        // A region is 32 cells of 2^level blocks; for example, level 2 gives 128 blocks.
        int regionSize = 32 << area.level();
        int firstRegionX = Math.floorDiv(area.originX(), regionSize);
        int firstRegionZ = Math.floorDiv(area.originZ(), regionSize);
        // The area's last block is origin + width * cell - 1, so this floorDiv picks the last
        // region it touches.
        int lastRegionX = Math.floorDiv(area.originX() + area.width() * area.cell() - 1, regionSize);
        int lastRegionZ = Math.floorDiv(area.originZ() + area.depth() * area.cell() - 1, regionSize);
        for (int regionZ = firstRegionZ; regionZ <= lastRegionZ; regionZ++)
            for (int regionX = firstRegionX; regionX <= lastRegionX; regionX++) {
                // Cancellation and the engine reference are checked once per region, and the
                // finally releases the reference even if scanColumn throws.
                if (cancelled.getAsBoolean() || !holdRef()) return null;
                try {
                    scanColumn(grid, regionX, regionZ, regionSize);
                } finally {
                    dropRef();
                }
            }
        return grid;
    }

    private boolean holdRef() {
        try {
            engine.acquireRef();
            return true;
        } catch (IllegalStateException closed) {
            return false;
        }
    }

    private void dropRef() {
        try {
            engine.releaseRef();
        } catch (IllegalStateException ignored) {
        }
    }

    private void scanColumn(NavGrid grid, int regionX, int regionZ, int regionSize) {
        int level = area.level();
        int step = 1 << level;
        byte[] state = new byte[COLUMNS];     // SEEK_AIR / SEARCH / DONE per column
        boolean[] underCanopy = new boolean[COLUMNS];
        int[] gridX = new int[COLUMNS], gridZ = new int[COLUMNS];
        int remaining = 0;
        byte initial = ceiling ? SEEK_AIR : SEARCH; // ceilings start below their own roof
        for (int column = 0; column < COLUMNS; column++) {
            // For example, level 1, region 3, column 5 gives blockX = 3 * 64 + 5 * 2 = 202.
            int blockX = regionX * regionSize + (column & 31) * step;
            int blockZ = regionZ * regionSize + (column >> 5) * step;
            // The step equals area.cell() and the origin is snapped to it, so the division is
            // exact.
            gridX[column] = Math.floorDiv(blockX - grid.originX(), step);
            gridZ[column] = Math.floorDiv(blockZ - grid.originZ(), step);
            if (grid.contains(gridX[column], gridZ[column])) {
                state[column] = initial;
                remaining++;
            } else {
                state[column] = DONE;
            }
        }
        // In ceiling dimensions the scan starts at most CEILING_HEADROOM above startY; for
        // example, startY 70 starts at 94, capped by the world top.
        int maxSection = ceiling ? Math.min(maxYExclusive, startY + CEILING_HEADROOM) : maxYExclusive;
        int topSection = Math.floorDiv(maxSection - 1, regionSize);
        // floorDiv keeps section indices correct when minY is negative.
        int bottomSection = Math.floorDiv(minY, regionSize);
        Mapper mapper = engine.getMapper();
        for (int sectionY = topSection; sectionY >= bottomSection && remaining > 0; sectionY--) {
            WorldSection section = engine.acquireIfExists(level, regionX, sectionY, regionZ);
            if (section == null) {
                // A missing section counts as air: columns still seeking air start searching below it.
                for (int column = 0; column < COLUMNS; column++)
                    if (state[column] == SEEK_AIR) state[column] = SEARCH;
                continue;
            }
            try {
                long[] data = section._unsafeGetRawDataArray();
                for (int localY = 31; localY >= 0 && remaining > 0; localY--) {
                    int blockY = sectionY * regionSize + localY * step;
                    // Rows at or above the cap are skipped, and rows below minY end the section
                    // because every later row is lower still.
                    if (blockY >= maxSection) continue;
                    if (blockY < minY) break;
                    for (int column = 0; column < COLUMNS; column++) {
                        if (state[column] == DONE) continue;
                        // The data index puts localY above the 10 column bits.
                        long block = data[(localY << 10) | column];
                        byte code = Mapper.isAir(block) ? NavBlocks.PASS : code(mapper, Mapper.getBlockId(block));
                        // While seeking air, any other block is treated as roof and skipped.
                        if (state[column] == SEEK_AIR) {
                            if (code == NavBlocks.PASS) state[column] = SEARCH; // a room, not the roof
                            else if (code == NavBlocks.CANOPY) state[column] = SEARCH;
                            continue;
                        }
                        if (code == NavBlocks.PASS) continue;
                        // Leaves mark the column as under canopy, and logs below a canopy are
                        // skipped so the tree isn't taken as the ground; a log with no canopy
                        // above becomes LAND.
                        if (code == NavBlocks.CANOPY) { underCanopy[column] = true; continue; }
                        if (code == NavBlocks.TRUNK && underCanopy[column]) continue;
                        // The recorded height is the top face of the LOD block, blockY + step.
                        grid.set(gridX[column], gridZ[column],
                            NavBlocks.surfaceKind(code, underCanopy[column]), blockY + step);
                        state[column] = DONE;
                        remaining--;
                    }
                }
            } finally {
                // Each acquired section is released even if reading it throws.
                section.release();
            }
        }
    }

    private byte code(Mapper mapper, int blockId) {
        // The first lookup of an id classifies its block state through the mapper, and later
        // lookups come from the map.
        Byte cached = codes.get(blockId);
        if (cached != null) return cached;
        byte code = NavBlocks.classify(mapper.getBlockStateFromBlockId(blockId));
        codes.put(blockId, code);
        return code;
    }

    /** True when any cell has a known kind. */
    static boolean anyKnown(NavGrid grid) {
        // This is false for a grid whose cells are all still UNKNOWN.
        for (byte kind : grid.kinds()) if (kind != NavKind.UNKNOWN) return true;
        return false;
    }
}
