// Stand-in for net.minecraft.world.level.Level: a dimension's world: its loaded chunks, biomes, light, time and weather.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * A level holds only the chunks put in {@link #chunks}; outside them it reads as air, with the
 * dimension's own biome. Time and weather are plain fields.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    /** The loaded chunks. */
    public final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    /** Ticks since the world began. */
    public long gameTime;
    /** Time of day of the overworld clock: 0 is sunrise, 6000 noon, 18000 midnight (24000 a day). */
    public long clockTime;
    public float rainLevel;
    public float thunderLevel;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    private final Holder<Biome> defaultBiome;
    private final BiomeManager biomeManager;
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem(this);

    /**
     * A level of the given dimension with the built-in registries; the dimension's type and biome are
     * those of the same name (overworld ones for other dimensions).
     */
    protected Level(ResourceKey<Level> dimension, long biomeZoomSeed) {
        this.dimension = dimension;
        this.registryAccess = RegistryAccess.builtin();
        Registry<DimensionType> types = registryAccess.lookupOrThrow(Registries.DIMENSION_TYPE);
        this.dimensionType = types.get(dimension.identifier()).map(Holder::value)
                .orElseGet(() -> types.getValue(OVERWORLD.identifier()));
        Registry<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        String biome = dimension.equals(NETHER) ? "nether_wastes" : dimension.equals(END) ? "the_end" : "plains";
        this.defaultBiome = biomes.get(Identifier.withDefaultNamespace(biome)).orElseThrow();
        this.biomeManager = new BiomeManager(this::noiseBiome, biomeZoomSeed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    /** The highest block height inside the level. */
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public int getSeaLevel() {
        return dimension.equals(NETHER) ? 32 : dimension.equals(END) ? 0 : 63;
    }

    /** A column's height of the given kind at world x and z; minY where no chunk is loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(new ChunkPos(x >> 4, z >> 4));
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15);
    }

    /** A loaded chunk; a not-loaded one is null, or an empty placeholder when {@code load} asks for one. */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(pos);
        return chunk == null && load ? new EmptyLevelChunk(this, pos) : chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeManager.getBiome(pos);
    }

    /** The biome a cell has without any chunk data: the dimension's own biome. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return defaultBiome;
    }

    private Holder<Biome> noiseBiome(int quartX, int quartY, int quartZ) {
        LevelChunk chunk = chunks.get(new ChunkPos(quartX >> 2, quartZ >> 2));
        return chunk == null ? getUncachedNoiseBiome(quartX, quartY, quartZ) : chunk.getNoiseBiome(quartX, quartY, quartZ);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLightValue(layer, pos);
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    /**
     * How much darker than full day the sky is, 0..11: from the sun's height over the horizon on the
     * overworld clock, dimmed further by rain and thunder.
     */
    public int getSkyDarken() {
        double sun = Math.cos(2.0 * Math.PI * (clockTime - 6000L) / 24000.0);
        double daylight = Math.max(0.0, Math.min(1.0, sun * 2.0 + 0.5));
        daylight *= 1.0 - getRainLevel(1.0F) * 5.0 / 16.0;
        daylight *= 1.0 - getThunderLevel(1.0F) * 5.0 / 16.0;
        return (int) ((1.0 - daylight) * 11.0);
    }
}
