package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Cache of minimap tiles with a single background worker that computes missing ones.
 * Finished tiles are moved into the cache on the client thread by {@link #drain}.
 */
final class MinimapTileCache {

    /** Blocks per tile edge; one tile per chunk. */
    static final int TILE_SIZE = 16;
    static final int Y_TOLERANCE_BLOCKS = 8;
    /** The roof must be more than this many blocks above the player for cave mode. */
    static final int ROOF_CLEARANCE_BLOCKS = 3;
    /** A cave scan gives up after this many solid blocks below its start. */
    static final int CAVE_SOLID_SKIP_BLOCKS = 8;

    /** Results of request(). */
    static final int QUEUED = 0;
    static final int BUSY = 1;
    static final int UNLOADED = 2;
    static final int PENDING = 3;

    /**
     * Caps the jobs waiting on the worker; request() returns BUSY at this count instead of
     * queueing more.
     */
    private static final int MAX_PENDING = 96;
    /**
     * One static thread serves every cache, so jobs run one at a time in submission order. It is a
     * daemon so it never keeps the JVM alive, and its priority is lowered below normal.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VoxyMap minimap tiles");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private final Map<Long, Tile> tiles = new ConcurrentHashMap<>();

    /** The level the cached tiles were computed against. */
    private Level currentLevel;

    /** Drops all tiles and forgets the bound level. */
    void forget() {
        clear();
        currentLevel = null;
    }

    /** Computes the textured tiles. */
    private final TerrainTone writer = new TerrainTone();
    /** Template ShadeEnv for the textured path. */
    private ShadeEnv environment;

    /**
     * Both sets are plain fastutil sets, so they are touched only from the client thread: in
     * request, drain, invalidate and clear.
     */
    private final LongOpenHashSet pending = new LongOpenHashSet();
    private final LongOpenHashSet changedWhilePending = new LongOpenHashSet();
    private final Queue<Done> done = new ConcurrentLinkedQueue<>();
    /** Client-thread-only: bumped on clear() so in-flight results are ignored. */
    private int generation;

    /** Distance gate the worker checks before computing a queued tile. */
    private volatile long focus = key(0, 0);
    /**
     * Integer.MAX_VALUE until focus() is first called, so every queued tile is computed.
     */
    private volatile int focusRadius = Integer.MAX_VALUE;

    /** Clears the cache when the levels, lighting or brightness of the environment change. */
    void setEnvironment(ShadeEnv env) {
        ShadeEnv old = environment;
        // No clear on the first call (old is null). Shadow colour changes alone never clear.
        if (old != null
                && (old.levels() != env.levels()
                || old.lighting() != env.lighting()
                || old.singleLevelBrightness() != env.singleLevelBrightness())) {
            clear();
        }
        environment = env;
    }

    /** Clears the cache when the level changes. */
    void bindLevel(Level level) {
        if (level != currentLevel) {
            clear();
            currentLevel = level;
        }
    }

    /** Sets the square outside which queued tiles are skipped by the worker. */
    void focus(int centerChunkX, int centerChunkZ, int radiusChunks) {
        focus = key(centerChunkX, centerChunkZ);
        focusRadius = radiusChunks;
    }

    /**
     * Queue a background compute for a tile, together with its 3x3 chunk neighbourhood.
     * Returns {@link #QUEUED}, or {@link #PENDING}, {@link #BUSY} or {@link #UNLOADED}.
     */
    int request(Level level, int chunkX, int chunkZ, ScanMode mode, int playerY) {
        long key = key(chunkX, chunkZ);
        if (pending.contains(key)) return PENDING;
        if (pending.size() >= MAX_PENDING) return BUSY;
        ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (chunk == null) return UNLOADED;
        // Snapshot of the 3x3 neighbourhood taken on the client thread. The centre is index 4,
        // north (dz -1) is index 1 and west (dx -1) is index 3. Unloaded neighbours are null.
        ChunkAccess[] around = new ChunkAccess[9];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                around[(dz + 1) * 3 + dx + 1] = (dx == 0 && dz == 0) ? chunk
                        : level.getChunk(chunkX + dx, chunkZ + dz, ChunkStatus.FULL, false);
            }
        }
        // Requires a ClientLevel because compute() casts to it on the textured path.
        boolean xaero = VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES
                && level instanceof ClientLevel && environment != null;
        /* Snapshot per-job so the worker does not read the settings itself. */
        Set<MapOverlay> overlays = VoxyMapSettings.mapOverlays();
        Long slimeSeed = overlays.contains(MapOverlay.SLIME_CHUNKS) ? MinimapOverlays.slimeSeed(level) : null;
        // Captured now, so a later setEnvironment() does not change a job that is already queued.
        ShadeEnv template = environment;
        // The generation at queue time; drain() drops the result if clear() has run since.
        int gen = generation;
        pending.add(key);
        WORKER.execute(() -> {
            int[][] colors = null;
            // Reads focus and focusRadius as two separate volatile reads, so a concurrent focus()
            // call can pair the old centre with the new radius.
            if (wanted(chunkX, chunkZ)) { // may no longer be inside the gate
                try {
                    colors = compute(level, around, chunkX, chunkZ, mode, playerY, xaero, template, overlays, slimeSeed);
                } catch (RuntimeException e) {
                    VoxyMapClient.LOGGER.debug("[VoxyMap] minimap tile {} {} failed",
                            chunkX, chunkZ, e);
                }
            }
            // A Done is queued even when nothing was computed, so drain() always takes the key out
            // of pending; otherwise skipped or failed jobs would fill pending up to MAX_PENDING.
            done.add(new Done(key, gen, colors, mode, playerY));
        });
        return QUEUED;
    }

    private boolean wanted(int chunkX, int chunkZ) {
        long f = focus;
        int r = focusRadius;
        return Math.abs(chunkX - keyX(f)) <= r && Math.abs(chunkZ - keyZ(f)) <= r;
    }

    /**
     * Move finished background tiles into the cache and report each arrival.
     * Stale (cleared) and failed results are dropped.
     */
    void drain(LongConsumer arrived) {
        Done d;
        while ((d = done.poll()) != null) {
            // Results from before clear() leave pending and changedWhilePending alone, since clear()
            // emptied both and the key may now belong to a newer job.
            if (d.generation() != generation) continue;
            pending.remove(d.key());
            // changedWhilePending is emptied for failed or skipped keys too, so a stale mark
            // cannot carry over to a later request.
            if (d.colors() == null) {
                changedWhilePending.remove(d.key());
                continue;
            }
            // remove() returns true if invalidate() hit this key while it was computing, so the
            // new tile is stored already stale.
            tiles.put(d.key(), new Tile(d.colors(), d.mode(), d.playerY(), changedWhilePending.remove(d.key())));
            arrived.accept(d.key());
        }
    }

    /** Drop tiles outside the square around the centre chunk. */
    void retainWithin(int centerChunkX, int centerChunkZ, int radiusChunks) {
        // Only stored tiles are dropped. Pending jobs are left alone, and a result that arrives
        // later is still stored by drain().
        tiles.keySet().removeIf(key ->
                Math.abs(keyX(key) - centerChunkX) > radiusChunks
                        || Math.abs(keyZ(key) - centerChunkZ) > radiusChunks);
    }

    /** Mark a tile as out-of-date, including one that is still being computed. */
    void invalidate(int chunkX, int chunkZ) {
        // A key that is still computing has no tile yet, so the mark is held until drain() stores
        // the result.
        if (pending.contains(key(chunkX, chunkZ))) {
            changedWhilePending.add(key(chunkX, chunkZ));
        }
        // Stale tiles keep their colours, so cached() can still draw them until a fresh one
        // arrives.
        tiles.computeIfPresent(key(chunkX, chunkZ), (key, tile) ->
                new Tile(tile.colors(), tile.mode(), tile.playerY(), true));
    }

    int size() {
        return tiles.size();
    }

    void clear() {
        tiles.clear();
        pending.clear();
        changedWhilePending.clear();
        // Results already in flight carry the old generation and are discarded by drain().
        generation++;
    }

    /** True when a non-stale tile exists for this chunk and matches the target mode/Y. */
    boolean isFreshFor(int chunkX, int chunkZ, ScanMode mode, int playerY) {
        Tile cached = tiles.get(key(chunkX, chunkZ));
        return cached != null && !cached.stale() && isFresh(cached.mode(), cached.playerY(), mode, playerY);
    }

    /** The cached colour arrays (possibly stale) or null. */
    int[][] cached(int chunkX, int chunkZ) {
        Tile cached = tiles.get(key(chunkX, chunkZ));
        return cached == null ? null : cached.colors();
    }

    /** Cached scans are valid only for the scan mode and Y band they were produced for. */
    static boolean isFresh(ScanMode cachedMode, int cachedPlayerY, ScanMode mode, int playerY) {
        if (cachedMode != mode) return false;
        // Surface tiles ignore the player's Y; cave and layer tiles need the exact same Y.
        return mode == ScanMode.SURFACE || cachedPlayerY == playerY;
    }

    static ScanMode scanMode(boolean dimensionHasCeiling, int playerY, int solidRoofTopY) {
        if (dimensionHasCeiling) return ScanMode.CAVE;
        // With playerY 64, a roof top of 68 gives CAVE (67 < 68), but 67 gives SURFACE.
        return playerY + ROOF_CLEARANCE_BLOCKS < solidRoofTopY ? ScanMode.CAVE : ScanMode.SURFACE;
    }

    static long key(int chunkX, int chunkZ) {
        // Z is masked to its low 32 bits so a negative Z does not sign-extend over X; key(1, -1)
        // is 0x00000001FFFFFFFF, and keyZ casts the low half back to -1.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    static int keyX(long key) {
        // The arithmetic shift keeps the sign of X, so keyX(key(-3, 5)) is -3.
        return (int) (key >> 32);
    }

    static int keyZ(long key) {
        return (int) key;
    }

    /** Worker thread: computes the tile colours, one array per level on the textured path. */
    private int[][] compute(Level level, ChunkAccess[] around, int chunkX, int chunkZ, ScanMode mode, int playerY,
                            boolean xaero, ShadeEnv template, Set<MapOverlay> overlays, Long slimeSeed) {
        ChunkAccess chunk = around[4];
        if (!xaero) {
            return new int[][]{computeTile(level, chunk, around[1], around[3], chunkX, chunkZ, mode, playerY, overlays, slimeSeed)};
        }
        ClientLevel client = (ClientLevel) level;
        // Surface mode passes NO_CAVE in place of the player's Y.
        ShadeEnv env = new ShadeEnv(client, mode != ScanMode.SURFACE ? playerY : ShadeEnv.NO_CAVE,
                template.levels(), template.lighting(), template.singleLevelBrightness(),
                template.shadowR(), template.shadowG(), template.shadowB());
        if (mode == ScanMode.LAYERS) {
            env = env.sliced(playerY, playerY - level.getMinY() + 1, true, false);
        }
        int[][] colors = writer.computeTile(env, around, chunkX, chunkZ);
        if (!overlays.isEmpty()) {
            // overlay heights from the chunk's own heightmap, border cells left empty
            int[] heights = new int[17 * 17];
            int minY = level.getMinY();
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    // Clamped to minY + 1 so biome samples and spawn checks never land at or below
                    // the bottom of the world.
                    heights[(lz + 1) * 17 + lx + 1] = Math.max(minY + 1,
                            chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz));
                }
            }
            for (int[] levelColors : colors) {
                applyOverlays(level, chunk, chunkX, chunkZ, heights, 17, minY, levelColors, overlays, slimeSeed);
            }
        }
        return colors;
    }

    /** Compute a single-level tile, looking up the north and west neighbour chunks itself. */
    static int[] computeTile(Level level, ChunkAccess chunk, int chunkX, int chunkZ, ScanMode mode, int playerY) {
        Set<MapOverlay> overlays = VoxyMapSettings.mapOverlays();
        return computeTile(level, chunk,
                level.getChunk(chunkX, chunkZ - 1, ChunkStatus.FULL, false),
                level.getChunk(chunkX - 1, chunkZ, ChunkStatus.FULL, false),
                chunkX, chunkZ, mode, playerY, overlays,
                overlays.contains(MapOverlay.SLIME_CHUNKS) ? MinimapOverlays.slimeSeed(level) : null);
    }

    private static int[] computeTile(Level level, ChunkAccess chunk, ChunkAccess north, ChunkAccess west,
                                     int chunkX, int chunkZ, ScanMode mode, int playerY,
                                     Set<MapOverlay> overlays, Long slimeSeed) {
        boolean textured = VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES;
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        int minY = level.getMinY();
        // Clamped so the cave scan starts above minY even when the player is below it.
        int caveStartY = Math.max(playerY, minY + 1);
        int stride = TILE_SIZE + 1;
        // A 17x17 grid: row 0 is the north neighbour's last row, column 0 is the west neighbour's
        // last column, and the corner cell is never filled or read.
        int[] heights = new int[stride * stride];
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int lz = -1; lz < TILE_SIZE; lz++) {
            for (int lx = -1; lx < TILE_SIZE; lx++) {
                if (lz < 0 && lx < 0) {
                    continue;
                }
                ChunkAccess source = lz < 0 ? north : lx < 0 ? west : chunk;
                int index = (lz + 1) * stride + lx + 1;
                // Integer.MIN_VALUE marks a column from an unloaded neighbour; the loop below
                // replaces it.
                heights[index] = source == null
                        ? Integer.MIN_VALUE
                        : columnHeight(level, source, scan, baseX + lx, baseZ + lz, mode, caveStartY, minY);
            }
        }
        // missing neighbour chunks copy the adjacent edge of this chunk
        for (int i = 1; i < stride; i++) {
            // Copying the edge gives equal heights across the border, so border pixels get flat
            // shading instead of a false slope.
            if (heights[i] == Integer.MIN_VALUE) heights[i] = heights[stride + i];
            if (heights[i * stride] == Integer.MIN_VALUE) heights[i * stride] = heights[i * stride + 1];
        }

        int[] colors = new int[TILE_SIZE * TILE_SIZE];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < TILE_SIZE; lz++) {
            for (int lx = 0; lx < TILE_SIZE; lx++) {
                int height = heights[(lz + 1) * stride + lx + 1];
                int northHeight = heights[lz * stride + lx + 1];
                int westHeight = heights[(lz + 1) * stride + lx];
                // A height at or below minY means the scan found no floor; 0 is the empty pixel.
                colors[lz * TILE_SIZE + lx] = height <= minY
                        ? 0
                        : textured
                        ? texturedColor(level, chunk, pos, baseX + lx, height, baseZ + lz,
                        minY, northHeight, westHeight)
                        : classicColor(level, chunk, pos, baseX + lx, height, baseZ + lz, northHeight);
            }
        }
        if (!overlays.isEmpty()) {
            applyOverlays(level, chunk, chunkX, chunkZ, heights, stride, minY, colors, overlays, slimeSeed);
        }
        return colors;
    }

    /**
     * Tints the finished colour array with the enabled map overlays. {@code heights} holds the
     * column heights with the given stride, offset by one row and one column.
     */
    private static void applyOverlays(Level level, ChunkAccess chunk, int chunkX, int chunkZ,
                                      int[] heights, int stride, int minY, int[] colors,
                                      Set<MapOverlay> overlays, Long seed) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (overlays.contains(MapOverlay.BIOMES)) {
            // one biome sample per 4x4 quadrant, taken at its centre column
            for (int qz = 0; qz < 4; qz++) {
                for (int qx = 0; qx < 4; qx++) {
                    // Samples the centre columns 2, 6, 10 and 14 of each 4x4 quadrant.
                    int sampleX = qx * 4 + 2;
                    int sampleZ = qz * 4 + 2;
                    int height = Math.max(heights[(sampleZ + 1) * stride + sampleX + 1], minY + 1);
                    pos.set(baseX + sampleX, height, baseZ + sampleZ);
                    int biome = level.getBiome(pos).unwrapKey()
                            .map(key -> MinimapOverlays.biomeColor(key.identifier().toString()))
                            .orElse(0);
                    if (biome == 0) continue;
                    for (int lz = qz * 4; lz < qz * 4 + 4; lz++) {
                        for (int lx = qx * 4; lx < qx * 4 + 4; lx++) {
                            int index = lz * TILE_SIZE + lx;
                            // Empty pixels stay transparent under the biome tint.
                            if (colors[index] == 0) continue; // leave empty pixels alone
                            colors[index] = MapColorMath.lerp(colors[index], biome, 0.45);
                        }
                    }
                }
            }
        }
        if (overlays.contains(MapOverlay.SLIME_CHUNKS)
                && seed != null && MinimapOverlays.isSlimeChunk(seed, chunkX, chunkZ)) {
            for (int lz = 0; lz < TILE_SIZE; lz++) {
                for (int lx = 0; lx < TILE_SIZE; lx++) {
                    int index = lz * TILE_SIZE + lx;
                    // The outer ring of pixels gets a stronger weight so the chunk outline stands
                    // out.
                    boolean border = lx == 0 || lz == 0 || lx == TILE_SIZE - 1 || lz == TILE_SIZE - 1;
                    // empty pixels get a dark base before the tint
                    colors[index] = MapColorMath.lerp(
                            colors[index] == 0 ? 0xFF101820 : colors[index],
                            MinimapOverlays.SLIME_COLOR, border ? 0.65 : 0.3);
                }
            }
        }
        if (overlays.contains(MapOverlay.SPAWN_LIGHT)) {
            BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
            for (int lz = 0; lz < TILE_SIZE; lz++) {
                for (int lx = 0; lx < TILE_SIZE; lx++) {
                    int index = lz * TILE_SIZE + lx;
                    int height = heights[(lz + 1) * stride + lx + 1];
                    if (colors[index] == 0 || height <= minY) continue;
                    // The floor block is height - 1, and the mob would stand in the air cell at
                    // height.
                    pos.set(baseX + lx, height - 1, baseZ + lz);
                    above.set(baseX + lx, height, baseZ + lz);
                    if (mobsCanSpawn(level, chunk, pos, above)) {
                        colors[index] = MapColorMath.lerp(colors[index], 0xFFFF3030,
                                ((lx + lz) & 1) == 0 ? 0.7 : 0.3);
                    }
                }
            }
        }
    }

    /**
     * Spawn test: no fluid and no collision above the floor, a floor a zombie may spawn on,
     * and no block light in the cell above.
     */
    private static boolean mobsCanSpawn(Level level, ChunkAccess chunk, BlockPos floor, BlockPos above) {
        BlockState aboveState = chunk.getBlockState(above);
        if (!aboveState.getFluidState().isEmpty() || !aboveState.getCollisionShape(level, above).isEmpty()) {
            return false;
        }
        BlockState floorState = chunk.getBlockState(floor);
        if (!floorState.isValidSpawn(level, floor, EntityTypes.ZOMBIE)) {
            return false;
        }
        // Block light only: the test ignores sky light.
        return level.getBrightness(LightLayer.BLOCK, above) == 0;
    }

    private static int columnHeight(Level level, ChunkAccess source, BlockPos.MutableBlockPos scan,
                                    int x, int z, ScanMode mode, int caveStartY, int minY) {
        // Clamped to minY + 1 so the downward scan runs at least once.
        int startY = mode == ScanMode.SURFACE
                ? Math.max(source.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), minY + 1)
                : caveStartY;
        AirCheck air = (sx, sy, sz) -> {
            BlockState state = source.getBlockState(scan.set(sx, sy, sz));
            // Blocks with no map colour count as air, so the scan passes through them to the block
            // below.
            return state.isAir() || state.getMapColor(level, scan) == MapColor.NONE;
        };
        return mode == ScanMode.SURFACE
                ? surfaceHeight(air, x, z, startY, minY)
                : caveFloorHeight(air, x, z, startY, minY);
    }

    private static int classicColor(Level level, ChunkAccess chunk, BlockPos.MutableBlockPos pos,
                                    int x, int height, int z, int northHeight) {
        pos.set(x, height - 1, z);
        MapColor mapColor = chunk.getBlockState(pos).getMapColor(level, pos);
        return mapColor == MapColor.NONE
                ? 0
                : mapColor.calculateARGBColor(toMapColorBrightness(shadeOf(height, northHeight)));
    }

    /** Block texture colours, water blended over its floor by depth, and slope shading. */
    private static int texturedColor(Level level, ChunkAccess chunk, BlockPos.MutableBlockPos pos,
                                     int x, int height, int z, int minY, int northHeight, int westHeight) {
        pos.set(x, height - 1, z);
        BlockState state = chunk.getBlockState(pos);
        int color;
        if (isWater(state)) {
            // count water blocks below the surface (up to 24) to find the floor
            int water = MinimapBlockColors.waterColor(level, pos);
            if (water == 0) water = mapColor(level, state, pos);
            // Depth counts the surface block itself. With water at height-1 and height-2 over
            // stone, the loop ends with depth 2 and floorY = height-3.
            int depth = 1;
            int floorY = height - 2;
            while (floorY > minY && depth < 24 && isWater(chunk.getBlockState(pos.set(x, floorY, z)))) {
                depth++;
                floorY--;
            }
            BlockState floor = chunk.getBlockState(pos.set(x, floorY, z));
            // No floor colour when the scan hit the world bottom or stopped on water after 24
            // blocks; the water is then drawn alone, darkened to 0.8.
            int floorColor = floorY <= minY || isWater(floor) ? 0 : baseColor(level, floor, pos);
            color = floorColor == 0
                    ? MapColorMath.scale(water, 0.8)
                    : MapColorMath.lerp(floorColor, water, MapColorMath.waterOpacity(depth));
        } else {
            color = baseColor(level, state, pos);
        }
        return color == 0 ? 0 : MapColorMath.scale(
                color, MapColorMath.slopeFactor(height, northHeight, westHeight));
    }

    private static int baseColor(Level level, BlockState state, BlockPos pos) {
        int textured = MinimapBlockColors.blockColor(level, state, pos);
        // A texture colour of 0 means none was found, so the block's map colour is used instead.
        return textured != 0 ? textured : mapColor(level, state, pos);
    }

    private static int mapColor(Level level, BlockState state, BlockPos pos) {
        MapColor mapColor = state.getMapColor(level, pos);
        return mapColor == MapColor.NONE ? 0 : mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().getType().isSame(Fluids.WATER);
    }

    /** Shade rungs: slope down (north higher) darkens, slope up lightens. */
    static Shade shadeOf(int height, int northHeight) {
        // Only north is compared; west height is used only by the textured path.
        if (northHeight > height) return Shade.LOW;
        if (northHeight < height) return Shade.HIGH;
        return Shade.NORMAL;
    }

    private static net.minecraft.world.level.material.MapColor.Brightness toMapColorBrightness(Shade shade) {
        return switch (shade) {
            case LOW -> net.minecraft.world.level.material.MapColor.Brightness.LOW;
            case NORMAL -> net.minecraft.world.level.material.MapColor.Brightness.NORMAL;
            case HIGH -> net.minecraft.world.level.material.MapColor.Brightness.HIGH;
        };
    }

    /** Resolve the rendered cave floor for a column, starting at the player's Y. */
    static int caveFloorHeight(AirCheck airCheck, int x, int z, int startY, int minY) {
        int y = startY;
        while (y > minY && !airCheck.isAir(x, y, z)) {
            // Starting at Y 40, solid blocks at 40 down to 33 are skipped, but reaching a solid
            // block at 32 (8 below) returns minY, which draws as empty.
            if (startY - y >= CAVE_SOLID_SKIP_BLOCKS) return minY;
            y--;
        }
        // From the first air cell, the scan continues down to the floor beneath it.
        return y <= minY ? minY : surfaceHeight(airCheck, x, z, y, minY);
    }

    /** Resolve the rendered floor for a column. */
    static int surfaceHeight(AirCheck airCheck, int x, int z, int startY, int minY) {
        for (int y = startY; y > minY; y--) {
            // Returns minY below when every block down to minY + 1 is air, which the callers draw
            // as empty.
            if (!airCheck.isAir(x, y, z)) return y + 1; // heightmap convention: first air above
        }
        return minY;
    }

    @FunctionalInterface
    interface AirCheck {
        boolean isAir(int x, int y, int z);
    }

    enum ScanMode {
        SURFACE,
        CAVE,
        LAYERS
    }

    enum Shade {LOW, NORMAL, HIGH}

    private record Tile(int[][] colors, ScanMode mode, int playerY, boolean stale) {
        /**
         * New tiles start fresh; only invalidate() and drain() create stale ones.
         */
        Tile(int[][] colors, ScanMode mode, int playerY) {
            this(colors, mode, playerY, false);
        }
    }

    /**
     * colors is null when the worker skipped the tile outside the focus square or the compute
     * failed.
     */
    private record Done(long key, int generation, int[][] colors, ScanMode mode, int playerY) {
    }
}
