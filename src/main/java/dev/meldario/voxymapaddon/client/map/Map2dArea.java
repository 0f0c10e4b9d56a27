package dev.meldario.voxymapaddon.client.map;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * A {@link BlockAndTintGetter} over cached map chunks: block states and the
 * surface come from {@link Map2dChunks}; biomes and tints are sampled locally
 * and blended. Light is constant: no block light, full sky light. Columns
 * without chunk data read as air. Coordinates are world coordinates, except
 * for the {@link ColumnSource} methods, which take local columns.
 */
final class Map2dArea implements ColumnSource, BlockAndTintGetter {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    // bound of the fallback biome cache; it is cleared when full
    private static final int CACHE_LIMIT = 128 * 1024;

    private final ClientLevel level;
    private final int x0, z0;
    private final int step;
    private final int cx0, cz0, span;
    private final Map2dChunks.Chunk[] chunks;
    private final int minY, maxY;
    private final BiomeManager biomes;
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomeCache = new Long2ObjectOpenHashMap<>();
    /**
     * The mutable probe and the unsynchronized caches mean an instance serves one thread at a
     * time.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    // biome per column over the chunk area plus one block of margin on every side
    private final int gx0, gz0, gs;
    private final Holder<Biome>[] columnBiome;
    private final IdentityHashMap<ColorResolver, int[]> tints = new IdentityHashMap<>();

    Map2dArea(ClientLevel level, int x0, int z0, int cx0, int cz0, int span, Map2dChunks.Chunk[] chunks) {
        this(level, MapDim.of(level), x0, z0, cx0, cz0, span, chunks, 1);
    }

    /**
     * Local column (lx, lz) maps to the world column (x0 + lx * step, z0 + lz * step).
     */
    Map2dArea(ClientLevel level, MapDim dim, int x0, int z0, int cx0, int cz0, int span, Map2dChunks.Chunk[] chunks, int step) {
        this.level = level;
        this.x0 = x0;
        this.z0 = z0;
        this.step = step;
        this.cx0 = cx0;
        this.cz0 = cz0;
        this.span = span;
        this.chunks = chunks;
        this.minY = dim.minY();
        this.maxY = dim.maxY();
        // Biome lookups, including the manager's position fuzzing, read noise biomes through
        // noiseBiome instead of the level.
        this.biomes = level.getBiomeManager().withDifferentSource(this::noiseBiome);
        // The grid origin is one block west and north of the chunk area. Example: cx0 = 2 and span
        // = 3 give gx0 = 31 and gs = 50, covering x 31 to 80.
        this.gx0 = (cx0 << 4) - 1;
        this.gz0 = (cz0 << 4) - 1;
        this.gs = (span << 4) + 2;
        @SuppressWarnings({"unchecked", "rawtypes"})
        Holder<Biome>[] grid = new Holder[gs * gs];
        this.columnBiome = grid;
    }

    private int gridIndex(int x, int z) {
        int gx = x - gx0, gz = z - gz0;
        return gx < 0 || gx >= gs || gz < 0 || gz >= gs ? -1 : gz * gs + gx;
    }

    private Holder<Biome> columnBiome(int x, int y, int z) {
        int i = gridIndex(x, z);
        // Outside the grid, biomes are cached per full position in biomeCache.
        if (i < 0) return biome(x, y, z);
        Holder<Biome> holder = columnBiome[i];
        if (holder == null) {
            // The grid holds one biome per column, so the y of the first query decides it for
            // every height.
            holder = biomes.getBiome(probe.set(x, y, z));
            columnBiome[i] = holder;
        }
        return holder;
    }

    private Map2dChunks.Chunk chunk(int blockX, int blockZ) {
        // The arithmetic shift rounds toward negative infinity, so block -1 lies in chunk -1.
        int dx = (blockX >> 4) - cx0;
        int dz = (blockZ >> 4) - cz0;
        return dx < 0 || dx >= span || dz < 0 || dz >= span ? null : chunks[dz * span + dx];
    }

    /** The biome at a quart position, taken from its containing chunk.
     *  Positions outside the area use the nearest chunk inside it; only when
     *  that chunk has no data either is the level's own noise biome used. */
    private Holder<Biome> noiseBiome(int qx, int qy, int qz) {
        Map2dChunks.Chunk c = chunk(QuartPos.toBlock(qx), QuartPos.toBlock(qz));
        if (c == null) {
            // Since + binds tighter than <<, the bound is ((cx0 + span) << 4) - 1, the last block
            // of the area. Example: cx0 = 2 and span = 3 clamp x to 32..79.
            int bx = Math.max(cx0 << 4, Math.min((cx0 + span << 4) - 1, QuartPos.toBlock(qx)));
            int bz = Math.max(cz0 << 4, Math.min((cz0 + span << 4) - 1, QuartPos.toBlock(qz)));
            c = chunk(bx, bz);
            if (c == null) return level.getUncachedNoiseBiome(qx, qy, qz);
        }
        return c.noiseBiome(qx, qy, qz);
    }

    private Holder<Biome> biome(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        Holder<Biome> holder = biomeCache.get(key);
        if (holder == null) {
            // The cache is dropped as a whole once it is full, not trimmed.
            if (biomeCache.size() >= CACHE_LIMIT) biomeCache.clear();
            holder = biomes.getBiome(probe.set(x, y, z));
            biomeCache.put(key, holder);
        }
        return holder;
    }

    /**
     * Local columns on the {@link #step} grid; columns without chunk data
     * read as air.
     */
    @Override
    public boolean has(int lx, int lz) {
        return chunk(x0 + lx * step, z0 + lz * step) != null;
    }

    @Override
    public BlockState state(int lx, int y, int lz) {
        int bx = x0 + lx * step, bz = z0 + lz * step;
        Map2dChunks.Chunk c = chunk(bx, bz);
        // The & 15 gives the block's offset inside its chunk, negative coordinates included.
        return c == null ? AIR : c.state(bx & 15, y, bz & 15);
    }

    @Override
    public int surface(int lx, int lz) {
        int bx = x0 + lx * step, bz = z0 + lz * step;
        Map2dChunks.Chunk c = chunk(bx, bz);
        // Integer.MIN_VALUE marks a column without data.
        return c == null ? Integer.MIN_VALUE : c.surface(bx & 15, bz & 15);
    }

    @Override
    public int sectionHeight() {
        return minY - 1;
    }

    @Override
    public int blockLight(int lx, int y, int lz) {
        return 0;
    }

    @Override
    public int skyLight(int lx, int y, int lz) {
        return 15;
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
        return x0;
    }

    @Override
    public int baseZ() {
        return z0;
    }

    @Override
    public int worldX(int lx) {
        return x0 + lx * step;
    }

    @Override
    public int worldZ(int lz) {
        return z0 + lz * step;
    }

    /** The area itself answers tint queries for every column. */
    @Override
    public BlockAndTintGetter tint(int lx, int lz) {
        return this;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        Map2dChunks.Chunk c = chunk(pos.getX(), pos.getZ());
        return c == null ? AIR : c.state(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getHeight() {
        return maxY - minY;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }

    /** Biome color blended over the configured radius. Inside the biome grid
     *  the value is cached per column and resolver; outside it is blended on
     *  every call. */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        int i = gridIndex(pos.getX(), pos.getZ());
        if (i < 0) return blend(pos, resolver);
        // Each resolver gets its own tint array, keyed by identity.
        int[] cache = tints.computeIfAbsent(resolver, r -> new int[gs * gs]);
        int color = cache[i];
        if (color == 0) { // 0 is not a solid color, so it marks the unknown
            color = blend(pos, resolver);
            cache[i] = color;
        }
        return color;
    }

    private int blend(BlockPos pos, ColorResolver resolver) {
        // The radius is read on every blend, and values already cached keep the radius they were
        // computed with.
        int r = VoxyMapSettings.biomeBlending().radius();
        int red = 0, green = 0, blue = 0, count = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int x = pos.getX() + dx, z = pos.getZ() + dz;
                Holder<Biome> holder = columnBiome(x, pos.getY(), z);
                // Columns without a biome are skipped, and if none remain the result is white.
                if (holder == null) continue;
                int sample = resolver.getColor(holder.value(), x, z);
                red += sample >> 16 & 255;
                green += sample >> 8 & 255;
                blue += sample & 255;
                count++;
            }
        }
        // Channel averages truncate, the samples' alpha is ignored and the result is opaque.
        // Example: reds of 10 and 11 average to 10.
        return count == 0 ? 0xFFFFFFFF : 0xFF000000 | red / count << 16 | green / count << 8 | blue / count;
    }
}
