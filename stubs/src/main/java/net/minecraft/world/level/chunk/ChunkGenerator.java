// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: a small terrain generator from a seed (value-noise hills, the Nether, the End islands).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Overworld: hills from a few octaves of value noise, mostly above sea level (63, water below it), with
 * plains (grass, some oak trees), desert (sand) and snowy plains (snow) chosen by a slow
 * temperature noise. Nether: netherrack between a bedrock floor and a bedrock roof at 127, hollowed
 * by 3D noise, with a lava sea up to y 31. End: a main island of end stone around 0, 0 and small
 * islands from 800 blocks out, over the void. Everything is a pure function of seed and position.
 */
public class ChunkGenerator {
    private static final int SEA_LEVEL = 63;
    private static final int NETHER_LAVA_LEVEL = 31;
    private static final int NETHER_ROOF = 127;

    private final long seed;
    private final ResourceKey<Level> dimension;
    private final Holder<Biome> plains;
    private final Holder<Biome> desert;
    private final Holder<Biome> snowy;
    private final Holder<Biome> netherWastes;
    private final Holder<Biome> theEnd;

    /**
     * Minecraft's generators take a BiomeSource and settings and get the seed per call through a
     * RandomState; here the seed and dimension are fixed at construction and biomes come from the
     * built-in registry.
     */
    public ChunkGenerator(long seed, ResourceKey<Level> dimension) {
        this.seed = seed;
        this.dimension = dimension;
        Registry<Biome> biomes = RegistryAccess.builtin().lookupOrThrow(Registries.BIOME);
        this.plains = biome(biomes, "plains");
        this.desert = biome(biomes, "desert");
        this.snowy = biome(biomes, "snowy_plains");
        this.netherWastes = biome(biomes, "nether_wastes");
        this.theEnd = biome(biomes, "the_end");
    }

    private static Holder<Biome> biome(Registry<Biome> biomes, String name) {
        return biomes.get(Identifier.withDefaultNamespace(name)).orElseThrow();
    }

    /** A new chunk of the level at the position, filled with this generator's terrain and biomes. */
    public LevelChunk generate(Level level, ChunkPos pos) {
        // One call here builds the whole chunk; Minecraft fills terrain, surface and features in
        // separate chunk status stages, and features can write into neighbouring chunks.
        LevelChunk chunk = new LevelChunk(level, pos);
        if (dimension.equals(Level.NETHER)) {
            fillNether(chunk);
        } else if (dimension.equals(Level.END)) {
            fillEnd(chunk);
        } else {
            fillOverworld(chunk);
        }
        setBiomes(chunk);
        return chunk;
    }

    /** The biome at a block column (the overworld's from temperature; the others have one biome). */
    public Holder<Biome> biomeAt(int x, int z) {
        if (dimension.equals(Level.NETHER)) return netherWastes;
        if (dimension.equals(Level.END)) return theEnd;
        // Only a temperature noise per column picks the biome here; Minecraft's multi-noise biomes
        // also use humidity, continentalness, erosion, weirdness and depth.
        double temperature = noise(x / 384.0, z / 384.0, 7);
        return temperature < 0.36 ? snowy : temperature > 0.64 ? desert : plains;
    }

    /** The overworld's terrain height (the top solid block) at a column. */
    public int overworldHeight(int x, int z) {
        double hills = fbm(x / 256.0, z / 256.0, 1, 5);
        double roughness = 0.5 + noise(x / 512.0, z / 512.0, 2);
        return SEA_LEVEL + 8 + (int) Math.round((hills - 0.5) * 110.0 * roughness);
    }

    private void fillOverworld(LevelChunk chunk) {
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        int minY = chunk.getMinY();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = baseX + lx;
                int z = baseZ + lz;
                int top = overworldHeight(x, z);
                Holder<Biome> biome = biomeAt(x, z);
                boolean underwater = top < SEA_LEVEL - 1;
                BlockState surface;
                BlockState under;
                if (biome == desert || underwater && top > SEA_LEVEL - 6) {
                    surface = Blocks.SAND.defaultBlockState();
                    under = surface;
                } else if (underwater) {
                    surface = Blocks.DIRT.defaultBlockState();
                    under = surface;
                } else {
                    surface = (biome == snowy ? Blocks.SNOW_BLOCK : Blocks.GRASS_BLOCK).defaultBlockState();
                    under = Blocks.DIRT.defaultBlockState();
                }
                set(chunk, lx, minY, lz, Blocks.BEDROCK.defaultBlockState());
                // Bedrock was set only at minY, one layer; Minecraft's overworld floor mixes
                // bedrock through its bottom five layers.
                for (int y = minY + 1; y <= top; y++) {
                    set(chunk, lx, y, lz, y == top ? surface : y > top - 4 ? under : stone);
                }
                for (int y = top + 1; y < SEA_LEVEL; y++) set(chunk, lx, y, lz, water);
            }
        }
        // Trees whose leaves reach into this chunk: trunks up to two blocks outside it count.
        for (int z = baseZ - 2; z < baseZ + 18; z++) {
            for (int x = baseX - 2; x < baseX + 18; x++) {
                if (hash(x, z, 3) >= 1.0 / 90.0 || biomeAt(x, z) != plains) continue;
                int ground = overworldHeight(x, z);
                if (ground < SEA_LEVEL) continue;
                placeTree(chunk, x, ground + 1, z, 4 + (int) (hash(x, z, 4) * 3));
            }
        }
    }

    private void placeTree(LevelChunk chunk, int x, int bottom, int z, int height) {
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        int top = bottom + height - 1;
        for (int y = top - 2; y <= top + 1; y++) {
            int radius = y <= top - 1 ? 2 : 1;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int lx = x + dx - baseX;
                    int lz = z + dz - baseZ;
                    if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && radius > 1) continue;
                    if (chunk.getBlockState(new BlockPos(lx, y, lz)).isAir()) set(chunk, lx, y, lz, leaves);
                }
            }
        }
        int lx = x - baseX;
        int lz = z - baseZ;
        if (lx < 0 || lx > 15 || lz < 0 || lz > 15) return;
        for (int y = bottom; y <= top; y++) set(chunk, lx, y, lz, Blocks.OAK_LOG.defaultBlockState());
        set(chunk, lx, bottom - 1, lz, Blocks.DIRT.defaultBlockState());
    }

    private void fillNether(LevelChunk chunk) {
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState netherrack = Blocks.NETHERRACK.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = baseX + lx;
                int z = baseZ + lz;
                // The floor rises towards the lava level, so the sea is a few blocks deep.
                int floor = 18 + (int) (fbm(x / 48.0, z / 48.0, 11, 2) * 16.0);
                int ceiling = 100 + (int) (fbm(x / 40.0, z / 40.0, 12, 2) * 22.0);
                for (int y = 0; y <= NETHER_ROOF; y++) {
                    boolean edge = y < 1 + hash(x, z, 13 + y) * 4 || y > NETHER_ROOF - 1 - hash(x, z, 20 + y) * 4;
                    if (edge) {
                        set(chunk, lx, y, lz, bedrock);
                    } else if (y <= floor || y >= ceiling || fbm3(x / 32.0, y / 20.0, z / 32.0, 14) < 0.55) {
                        set(chunk, lx, y, lz, netherrack);
                    } else if (y <= NETHER_LAVA_LEVEL) {
                        set(chunk, lx, y, lz, lava);
                    }
                }
            }
        }
    }

    private void fillEnd(LevelChunk chunk) {
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        BlockState endStone = Blocks.END_STONE.defaultBlockState();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = baseX + lx;
                int z = baseZ + lz;
                double distance = Math.sqrt((double) x * x + (double) z * z);
                double thickness;
                double top;
                if (distance < 800) {
                    // The main island: an edge that wobbles with noise, thicker towards the middle.
                    double radius = 70.0 + noise(x / 48.0, z / 48.0, 21) * 50.0;
                    thickness = (radius - distance) * 0.45;
                    top = 58.0 + noise(x / 24.0, z / 24.0, 22) * 6.0;
                } else {
                    double island = fbm(x / 64.0, z / 64.0, 23, 2);
                    thickness = (island - 0.66) * 90.0;
                    top = 52.0 + noise(x / 96.0, z / 96.0, 24) * 16.0;
                }
                if (thickness <= 0) continue;
                int high = (int) top;
                int low = (int) (top - Math.min(thickness, 50.0)) - 1;
                for (int y = Math.max(1, low); y <= high; y++) set(chunk, lx, y, lz, endStone);
            }
        }
    }

    private void setBiomes(LevelChunk chunk) {
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        for (LevelChunkSection section : chunk.getSections()) {
            for (int cz = 0; cz < 4; cz++) {
                for (int cx = 0; cx < 4; cx++) {
                    Holder<Biome> biome = biomeAt(baseX + cx * 4 + 2, baseZ + cz * 4 + 2);
                    // Every height of a column gets the same biome here, so there are no cave
                    // biomes as in Minecraft.
                    for (int cy = 0; cy < 4; cy++) section.setNoiseBiome(cx, cy, cz, biome);
                }
            }
        }
    }

    /** Sets a block at local x and z; light-giving blocks go through the chunk so it records them. */
    private static void set(LevelChunk chunk, int lx, int y, int lz, BlockState state) {
        if (state.getLightEmission() > 0) {
            chunk.setBlockState(new BlockPos(lx, y, lz), state);
            return;
        }
        int index = (y >> 4) - chunk.getMinSectionY();
        if (index < 0 || index >= chunk.getSections().length) return;
        chunk.getSections()[index].setBlockState(lx, y & 15, lz, state);
    }

    /** A repeatable pseudo-random number in [0, 1) for a grid point. */
    private double hash(long x, long z, long salt) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L + salt * 0x27D4EB2F165667C5L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    private double hash3(long x, long y, long z, long salt) {
        return hash(x, z * 0x5851F42D4C957F2DL + y, salt);
    }

    /** Value noise: grid values blended with a smooth step, in [0, 1). */
    private double noise(double x, double z, long salt) {
        long x0 = (long) Math.floor(x);
        long z0 = (long) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = lerp(fx, hash(x0, z0, salt), hash(x0 + 1, z0, salt));
        double b = lerp(fx, hash(x0, z0 + 1, salt), hash(x0 + 1, z0 + 1, salt));
        return lerp(fz, a, b);
    }

    private double noise3(double x, double y, double z, long salt) {
        long x0 = (long) Math.floor(x);
        long y0 = (long) Math.floor(y);
        long z0 = (long) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double[] layer = new double[2];
        for (int dy = 0; dy < 2; dy++) {
            double a = lerp(fx, hash3(x0, y0 + dy, z0, salt), hash3(x0 + 1, y0 + dy, z0, salt));
            double b = lerp(fx, hash3(x0, y0 + dy, z0 + 1, salt), hash3(x0 + 1, y0 + dy, z0 + 1, salt));
            layer[dy] = lerp(fz, a, b);
        }
        return lerp(fy, layer[0], layer[1]);
    }

    /** Octaves of value noise, each twice as fine and half as strong, normalised to [0, 1). */
    private double fbm(double x, double z, long salt, int octaves) {
        double sum = 0;
        double weight = 1;
        double total = 0;
        for (int i = 0; i < octaves; i++) {
            sum += noise(x, z, salt + i * 101L) * weight;
            total += weight;
            x *= 2;
            z *= 2;
            weight /= 2;
        }
        return sum / total;
    }

    private double fbm3(double x, double y, double z, long salt) {
        return (noise3(x, y, z, salt) * 2 + noise3(x * 2, y * 2, z * 2, salt + 1)) / 3;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
