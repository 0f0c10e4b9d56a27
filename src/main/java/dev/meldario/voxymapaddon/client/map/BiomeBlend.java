/*
 * Supplies block states and biome tints for map colouring, either straight from the client level
 * or from a 3x3 ring of chunks around a centre chunk. bind() picks the mode and must be called
 * before any lookup; it also clears the per-position biome cache. In ring mode the biome manager's
 * noise source is swapped so biomes come from the ring. getBlockTint averages a resolver's colour
 * over a square of cached biome lookups sized by the biome blending setting. Light, height and
 * lighting queries always go to the level.
 */
package dev.meldario.voxymapaddon.client.map;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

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
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/** Block and tint view used for map colouring, backed by the level or by a 3x3 chunk snapshot. */
final class BiomeBlend implements BlockAndTintGetter {

    /** The biome cache is cleared once it reaches this many entries. */
    private static final int CACHE_LIMIT = 65_536;

    private ClientLevel level;
    /**
     * Nine chunks in row-major order, by z then x, around the centre chunk, or null to read the
     * live level.
     */
    private ChunkAccess[] around;
    /**
     * Chunk coordinates of the centre chunk, not block coordinates.
     */
    private int centerX;
    private int centerZ;
    private BiomeManager biomes;
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomeCache = new Long2ObjectOpenHashMap<>();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    void bind(ClientLevel level) {
        bind(level, null, 0, 0);
    }

    /**
     * Binds to a level, optionally with a 3x3 ring of chunks centred on the given chunk.
     *
     * <p>With a chunk ring, biomes are resolved from those chunks where they cover the position,
     * falling back to the level's uncached noise biome elsewhere.
     */
    void bind(ClientLevel level, ChunkAccess[] around, int centerX, int centerZ) {
        this.level = level;
        this.around = around;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // In ring mode only the noise source changes, so the biome manager's usual lookup keeps
        // working but reads through noiseBiome().
        this.biomes = around == null
            ? level.getBiomeManager()
            : level.getBiomeManager().withDifferentSource(this::noiseBiome);
        // Holders cached for a previous binding would be wrong for the new level or ring.
        this.biomeCache.clear();
    }

    private ChunkAccess chunkAt(int blockX, int blockZ) {
        if (around == null) return null;
        // Offsets run from 0 to 2 inside the ring. With centerX 5, block x 100 lies in chunk 6,
        // giving dx 2; with centerZ 5 and block z 64 (chunk 4), dz is 0, so index 2 is used.
        int dx = (blockX >> 4) - centerX + 1;
        int dz = (blockZ >> 4) - centerZ + 1;
        return dx < 0 || dx >= 3 || dz < 0 || dz >= 3 ? null : around[dz * 3 + dx];
    }

    private Holder<Biome> noiseBiome(int qx, int qy, int qz) {
        // Quart coordinates become block coordinates (four blocks per quart) to pick the chunk;
        // positions outside the ring fall back to the level.
        ChunkAccess chunk = chunkAt(QuartPos.toBlock(qx), QuartPos.toBlock(qz));
        return chunk != null ? chunk.getNoiseBiome(qx, qy, qz) : level.getUncachedNoiseBiome(qx, qy, qz);
    }

    private Holder<Biome> biome(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        Holder<Biome> holder = biomeCache.get(key);
        if (holder == null) {
            // The whole cache is dropped at 65,536 entries rather than evicting single entries.
            if (biomeCache.size() >= CACHE_LIMIT) biomeCache.clear();
            // The shared mutable probe avoids allocating a BlockPos for each lookup.
            holder = this.biomes.getBiome(this.probe.set(x, y, z));
            biomeCache.put(key, holder);
        }
        return holder;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // A chunk snapshot exposes no block entities.
        return around != null ? null : level.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (around == null) return level.getBlockState(pos);
        ChunkAccess chunk = chunkAt(pos.getX(), pos.getZ());
        // Positions outside the ring, or in a null ring slot, read as air.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // In ring mode the fluid comes from the block state, so it follows the same chunk lookup.
        return around == null ? level.getFluidState(pos) : getBlockState(pos).getFluidState();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // A radius r samples (2r+1) squared positions at the block's own y, for example 25 for
        // radius 2; a negative radius samples none.
        int radius = VoxyMapSettings.biomeBlending().radius();
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;

        // Average the resolver's colour over a square of biomes around the position.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = pos.getX() + dx;
                int z = pos.getZ() + dz;
                Holder<Biome> holder = biome(x, pos.getY(), z);
                if (holder == null) {
                    continue;
                }
                int sample = resolver.getColor(holder.value(), x, z);
                red += sample >> 16 & 0xFF;
                green += sample >> 8 & 0xFF;
                blue += sample & 0xFF;
                count++;
            }
        }

        // With no sample at all the result is -1, which is opaque white.
        if (count == 0) return -1;
        // Channels are averaged by integer division and packed as opaque ARGB; for example, red
        // samples of 100 and 101 average to 100.
        return 0xFF000000 | red / count << 16 | (green / count) << 8 | blue / count;
    }
}
