/*
 * Reads Voxy voxel data for one map tile so the renderer can query block states, surface heights,
 * light and biome tint per column. The constructor takes a reference on the world engine. It then
 * acquires every existing section that covers the tile plus a one-voxel border and keeps their raw
 * long arrays. All later reads index those arrays directly. Coordinates are in voxels of the given
 * level of detail, so one voxel spans 2^lvl blocks. The sections and the engine reference stay
 * held until close(), which releases them.
 */
package dev.meldario.voxymapaddon.client.map;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/** Per-column live-voxel read off acquired WorldSections for one tile. Holds references only until close(). */
final class VoxyCols implements ColumnSource, AutoCloseable {
    /**
     * Edge length of a Voxy section in voxels. Section indices come from floorDiv by this value
     * and in-section offsets from floorMod, so negative coordinates still land in the correct
     * section.
     */
    private static final int S = 32;
    private final WorldEngine engine;
    /**
     * Records whether holdRef succeeded. When it is false no section is acquired, every voxel
     * reads 0L, and close() skips dropRef because no reference was taken.
     */
    private final boolean engineHeld;
    private final Mapper mapper;
    private final ClientLevel level;
    private final int lvl;
    private final int w;
    private final int x0, z0;
    private final int minY, maxY, secX0, secZ0, secW, secY0, secYCount;
    private final WorldSection[] sections;
    private final long[][] data;
    private final BlockState[] stateById;
    private final Biome[] biomeById;
    /**
     * Biome id of the most recent non-air voxel that state() read. tint() uses it rather than its
     * own column, so tint() gives the right biome only after state() has read that column.
     */
    private int lastBiome;
    private final Tint tint = new Tint();

    VoxyCols(WorldEngine engine, ClientLevel level, int lvl, int tileX, int tileZ, int w) {
        this.engine = engine;
        this.mapper = engine.getMapper();
        this.level = level;
        this.lvl = lvl;
        this.w = w;
        // Tile origin in voxels of this level of detail, not in blocks. baseX() and baseZ() shift
        // it back into block units.
        this.x0 = tileX * w;
        this.z0 = tileZ * w;
        int unit = 1 << lvl;
        // Both bounds are in voxel units. With getMinY -64, getMaxY 319 and lvl 1, minY is -32 and
        // maxY is 160.
        this.minY = Math.floorDiv(level.getMinY(), unit);
        this.maxY = Math.floorDiv(level.getMaxY(), unit) + 1;
        // The grid starts one voxel before the tile and ends one voxel past it, so neighbours of
        // edge columns can be read. For example, x0 128 and w 64 give secX0 3 and secW 4, which
        // covers x 96..223. The same secW is used for z, so the tile is assumed square.
        this.secX0 = Math.floorDiv(x0 - 1, S);
        this.secZ0 = Math.floorDiv(z0 - 1, S);
        this.secW = Math.floorDiv(x0 + w, S) - secX0 + 1;
        this.secY0 = Math.floorDiv(minY, S);
        this.secYCount = Math.floorDiv(maxY, S) - secY0 + 1;
        int total = secW * secW * secYCount;
        this.sections = new WorldSection[total];
        this.data = new long[total][];
        // Cache of block states indexed by Voxy block id. Ids at or above 4096 bypass it and are
        // looked up on every call.
        this.stateById = new BlockState[4096];
        this.biomeById = new Biome[512];
        // The engine reference is taken before any section is acquired. In close() it is dropped
        // only after all sections are released.
        this.engineHeld = VoxySectionBridge.holdRef(engine);
        if (engineHeld) {
            for (int sz = 0; sz < secW; sz++) {
                for (int sx = 0; sx < secW; sx++) {
                    for (int sy = 0; sy < secYCount; sy++) {
                        WorldSection section = engine.acquireIfExists(lvl, secX0 + sx, secY0 + sy, secZ0 + sz);
                        int index = sectionIndex(sx, sy, sz);
                        sections[index] = section;
                        data[index] = section == null ? null : section._unsafeGetRawDataArray();
                    }
                }
            }
        }
    }

    /**
     * Flattened layout with z outermost, then x, and y innermost. The constructor and both readers
     * must use this same order.
     */
    private int sectionIndex(int sx, int sy, int sz) {
        return (sz * secW + sx) * secYCount + sy;
    }

    private long voxel(int lx, int y, int lz) {
        int gx = x0 + lx;
        int gz = z0 + lz;
        int sx = Math.floorDiv(gx, S) - secX0;
        int sz = Math.floorDiv(gz, S) - secZ0;
        int sy = Math.floorDiv(y, S) - secY0;
        // Voxels outside the acquired grid give 0L, the same value a missing section gives.
        if (sx < 0 || sx >= secW || sz < 0 || sz >= secW || sy < 0 || sy >= secYCount) {
            return 0L;
        }
        long[] arr = data[sectionIndex(sx, sy, sz)];
        if (arr == null) {
            return 0L;
        }
        return arr[WorldSection.getIndex(Math.floorMod(gx, S), Math.floorMod(y, S), Math.floorMod(gz, S))];
    }

    @Override
    public boolean has(int lx, int lz) {
        return true;
    }

    @Override
    public BlockState state(int lx, int y, int lz) {
        long v = voxel(lx, y, lz);
        if (Mapper.isAir(v)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Air voxels return before this line, so they leave lastBiome unchanged.
        lastBiome = Mapper.getBiomeId(v);
        int id = Mapper.getBlockId(v);
        if (id >= stateById.length) {
            BlockState s = mapper.getBlockStateFromBlockId(id);
            return s == null ? Blocks.AIR.defaultBlockState() : s;
        }
        BlockState cached = stateById[id];
        // A block id that the mapper cannot resolve is cached as air, so the lookup is not
        // repeated.
        if (cached == null) {
            BlockState s = mapper.getBlockStateFromBlockId(id);
            cached = s == null ? Blocks.AIR.defaultBlockState() : s;
            stateById[id] = cached;
        }
        return cached;
    }

    @Override
    public int surface(int lx, int lz) {
        int gx = x0 + lx;
        int gz = z0 + lz;
        int sx = Math.floorDiv(gx, S) - secX0;
        int sz = Math.floorDiv(gz, S) - secZ0;
        // Integer.MIN_VALUE marks a column outside the grid. It is distinct from minY - 1, which
        // marks a column with no solid voxel.
        if (sx < 0 || sx >= secW || sz < 0 || sz >= secW) {
            return Integer.MIN_VALUE;
        }
        // Scans sections from the top down, then voxels from the top down within each section,
        // skipping sections that are absent. The result is one above the highest non-air voxel.
        // For example, a hit at yy 5 in a section whose secY0 + sy is 2 gives base 64 and returns
        // 70.
        for (int sy = secYCount - 1; sy >= 0; sy--) {
            long[] arr = data[sectionIndex(sx, sy, sz)];
            if (arr == null) {
                continue;
            }
            int base = (secY0 + sy) * S;
            for (int yy = S - 1; yy >= 0; yy--) {
                if (!Mapper.isAir(arr[WorldSection.getIndex(Math.floorMod(gx, S), yy, Math.floorMod(gz, S))])) {
                    return base + yy + 1;
                }
            }
        }
        return minY - 1;
    }

    @Override
    public int sectionHeight() {
        return maxY - 1;
    }

    @Override
    public int blockLight(int lx, int y, int lz) {
        // The block light sits in the upper nibble of the light id and the sky light in the lower
        // one. A light id of 0xA7 gives block light 10 and sky light 7.
        return (Mapper.getLightId(voxel(lx, y, lz)) >> 4) & 0xF;
    }

    @Override
    public int skyLight(int lx, int y, int lz) {
        return Mapper.getLightId(voxel(lx, y, lz)) & 0xF;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int baseX() {
        // Converts the voxel origin to blocks. For example, x0 128 at lvl 2 gives 512.
        return x0 << lvl;
    }

    @Override
    public int baseZ() {
        return z0 << lvl;
    }

    @Override
    public BlockAndTintGetter tint(int lx, int lz) {
        // One shared Tint instance is returned on every call. A getter returned earlier therefore
        // reports the biome from the latest tint() call.
        tint.biome = biome(lastBiome);
        return tint;
    }

    private Biome biome(int id) {
        // Only ids in 0..511 are cached. Other ids repeat the registry lookup each time.
        Biome cached = id >= 0 && id < biomeById.length ? biomeById[id] : null;
        if (cached != null) {
            return cached;
        }
        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        Mapper.BiomeEntry[] entries = mapper.getBiomeEntries();
        Biome result = null;
        if (entries != null && id >= 0 && id < entries.length && entries[id] != null) {
            Identifier name = Identifier.tryParse(entries[id].biome);
            if (name != null) {
                result = registry.get(name).map(Holder::value).orElse(null);
            }
        }
        // Ids with no entry, a name that fails to parse, or a biome that is not registered all
        // fall back to plains.
        if (result == null) {
            result = registry.getValue(Identifier.withDefaultNamespace("plains"));
        }
        if (id >= 0 && id < biomeById.length) {
            biomeById[id] = result;
        }
        return result;
    }

    /**
     * Minimal getter for block colour resolvers. It reports air for every block and fluid, passes
     * light, height and cardinal lighting through to the client level, and tints with the single
     * biome held in its field.
     */
    private final class Tint implements BlockAndTintGetter {
        Biome biome;

        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        public BlockState getBlockState(BlockPos pos) {
            return Blocks.AIR.defaultBlockState();
        }

        public FluidState getFluidState(BlockPos pos) {
            return Blocks.AIR.defaultBlockState().getFluidState();
        }

        public LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        public int getHeight() {
            return level.getHeight();
        }

        public int getMinY() {
            return level.getMinY();
        }

        public CardinalLighting cardinalLighting() {
            return level.cardinalLighting();
        }

        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            // Forces a fully opaque alpha onto the colour from the resolver. It returns -1 only
            // when no biome has been set.
            return biome == null ? -1 : 0xFF000000 | resolver.getColor(biome, pos.getX(), pos.getZ());
        }
    }

    @Override
    public void close() {
        // Releases every section acquired in the constructor. After this the cached data arrays
        // must not be read.
        for (WorldSection section : sections) {
            if (section != null) {
                section.release();
            }
        }
        if (engineHeld) {
            VoxySectionBridge.dropRef(engine);
        }
    }
}
