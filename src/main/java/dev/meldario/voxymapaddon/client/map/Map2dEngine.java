package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.BobbySource;
import dev.meldario.voxymapaddon.client.bobby.WorldKey;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The 2D layer: a top-down terrain map built from Bobby's region files and from the chunks
 * loaded around the player.
 *
 * <p>Regions (32x32 chunks, 512x512 blocks) are decoded on worker threads into colour levels of
 * 512, 256 and 128 px plus per-block surface heights, cached in memory and on disk, and served as
 * 128x128 tiles. Coarser tiles (levels 3 to 7) are assembled from their four children.
 *
 * <p>Besides the surface, cave and cap layers are computed per Y as separate variants. Changed
 * chunks in live worlds are patched into the cached surface once they settle, and regions whose
 * Bobby source is newer than the cache are rebuilt in the background.
 */
public final class Map2dEngine {
    /**
     * Tile edge in pixels. A level-L tile covers 128 << L blocks, so levels 0 to 2 subdivide one
     * region and level 7 spans 32x32 regions.
     */
    static final int W = 128;
    static final int MAX_LEVEL = 7;
    /** Bobby region edge, blocks. */
    static final int REGION = 512;

    /** Variant id of the surface map. */
    public static final int SURFACE = Integer.MIN_VALUE;
    /**
     * Layer ids are base + Y. isCap is tested before the cave test, because cap ids also exceed
     * CAVE_BASE / 2. The split points at half of each base let negative Y values still land in the
     * right range. For example, caveVariant(-64) = 16777152 is above 8388608, and capVariant(-64)
     * = 67108800 is above 33554432.
     */
    private static final int CAVE_BASE = 0x1000000;
    private static final int CAP_BASE = 0x4000000;

    /** Cache format, the seed of the store signature. */
    private static final int FORMAT = 3;

    /** Foreground worker count. */
    private static final int THREADS = Math.max(4, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));
    /** Byte budget of the decoded-region cache. */
    private static final long MEMORY_BUDGET = 256L * 1024 * 1024;
    /** Byte budget of parsed source chunks, reused by cave and cap layers. */
    private static final long PARSED_BUDGET = 192L * 1024 * 1024;
    /**
     * Flush every 8 s, rescan every 20 s, and patch a chunk 1 s after its first mark.
     */
    private static final long FLUSH_NANOS = 8_000_000_000L;
    private static final long RESCAN_NANOS = 20_000_000_000L;
    private static final long SETTLE_NANOS = 1_000_000_000L;
    /** Job priorities; lower values run first. */
    private static final double PRIO_PATCH = 5.0e7;
    /**
     * Within a lane, patches run before stale rebuilds, which run before prebuilds.
     */
    private static final double PRIO_STALE = 2.0e8;
    private static final double PRIO_PREBUILD = 1.0e9;

    private static Map2dEngine current;
    /** Engine for another world shown on the map. */
    private static Map2dEngine viewed;
    private static boolean mapOpen;

    /** A finished tile for the screen; null pixels mean no data, invalidate asks to drop the tile. */
    record Ready(int lvl, int tx, int tz, int variant, int[] pixels, boolean invalidate) {}

    private record RegionKey(int rx, int rz, int variant) {}

    /** One region job; the step is the sampling stride, so equal quality coalesces. */
    private record JobKey(int rx, int rz, int variant, int step) {}

    /** One overview or region tile of a variant. */
    private record LevelKey(int lvl, int x, int z, int variant) {}

    /** One region's decoded levels, surface heights and cap cells. */
    private static final class RegionData {
        final int[] l0; // 512x512, null for coarse passes
        final int[] l1; // 256x256, null for the coarsest pass
        final int[] l2; // 128x128, always present
        final short[] tops; // 512x512 surface height per block, null for coarse passes
        BlockState[] capStates; // 512x512 states at the cap's Y, null unless a full cap pass
        int[] capTints; // 512x512 biome tints, -1 where untinted

        RegionData(int[] l0, int[] l1, int[] l2, short[] tops) {
            this.l0 = l0;
            this.l1 = l1;
            this.l2 = l2;
            this.tops = tops;
        }

        int[] level(int lvl) {
            return lvl == 0 ? l0 : lvl == 1 ? l1 : l2;
        }

        /** The finest level this data carries. */
        int finest() {
            return l0 != null ? 0 : (l1 != null ? 1 : 2);
        }
    }

    /** A prioritised job; lower priority runs first, ties in submission order. */
    private abstract static class Job implements Runnable, Comparable<Job> {
        /**
         * Equal priorities run in submission order.
         */
        private static final AtomicLong SEQ = new AtomicLong();
        final double priority;
        final boolean background;
        final long seq = SEQ.incrementAndGet();

        Job(double priority, boolean background) {
            this.priority = priority;
            this.background = background;
        }

        @Override
        public int compareTo(Job o) {
            int c = Double.compare(priority, o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    private final Minecraft mc;
    final ClientLevel level;
    final WorldKey key;
    final MapDim dim;
    /** True for the world being played right now. */
    private final boolean live;
    private final Map2dStore store;
    /** Stores for non-surface variants, opened on first use. */
    private final Map<Integer, Map2dStore> variantStores = new ConcurrentHashMap<>();

    private final int storeSignature;
    private final BobbySource source;
    private final ShadeEnv baseEnv;
    private final boolean ceiling;
    private final Holder<Biome> fallbackBiome;
    /** Foreground and background workers; both run their queues in priority order. */
    private final ThreadPoolExecutor pool;
    private final ThreadPoolExecutor background;
    /**
     * Each worker reuses one TerrainTone. Its last* arrays are read right after the compute call
     * on the same thread.
     */
    private final ThreadLocal<TerrainTone> writers = ThreadLocal.withInitial(TerrainTone::new);
    private final java.util.Map<String, Holder<Biome>> biomeCache = new ConcurrentHashMap<>();

    /** Completed tiles, drained by the screen. */
    private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
    /** Region work queued by workers, submitted from the main thread by pump. */
    private final ConcurrentLinkedQueue<long[]> regionNeeds = new ConcurrentLinkedQueue<>();

    /** Work in flight, so repeated requests coalesce. */
    private final java.util.Map<LevelKey, Boolean> tileInflight = new ConcurrentHashMap<>();
    private final java.util.Map<JobKey, Double> regionInflight = new ConcurrentHashMap<>();
    /** When each region job last finished, to skip jobs queued before that. */
    private final Map<JobKey, Long> computedAt = new ConcurrentHashMap<>();
    /** Cached store stamps per surface region. */
    private final java.util.Map<Long, Long> knownStamps = new ConcurrentHashMap<>();
    /** One lock per region, so writes and patches of the same region don't interleave. */
    private final java.util.Map<Long, Object> regionLocks = new ConcurrentHashMap<>();
    /**
     * Bumped when a region's tiles change. An overview stores only if its children did not change
     * while it was read.
     */
    private final java.util.Map<LevelKey, Integer> overviewGen = new ConcurrentHashMap<>();
    /** Surface regions patched in memory and not yet written. */
    private final java.util.Map<Long, Boolean> dirtyRegions = new ConcurrentHashMap<>();
    /** Chunks awaiting a patch, with the time they were marked. */
    private final Long2LongOpenHashMap dirtyChunks = new Long2LongOpenHashMap();

    private final Map2dTiles tiles = new Map2dTiles(this);
    /** Decoded region data, LRU-bounded by bytes. */
    private final LinkedHashMap<RegionKey, RegionData> regionCache = new LinkedHashMap<>(64, 0.75f, true);
    /** Overviews by tile. */
    private final LinkedHashMap<LevelKey, int[]> overviewCache = new LinkedHashMap<>(256, 0.75f, true);
    /** Parsed source chunks per region, reused by every cave/cap slice. */
    private final LinkedHashMap<Long, Map2dChunks.Chunk[]> parsedCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * cacheBytes is guarded by the regionCache lock, and parsedBytes by the parsedCache lock.
     */
    private long cacheBytes;
    private long parsedBytes;

    /** The layer the map currently shows. */
    private volatile int wantedVariant = SURFACE;

    private volatile boolean closed;
    private long lastFlush = System.nanoTime();
    private long lastRescan;
    private volatile boolean rescanning;
    /** Last time a non-surface layer was wanted; parsed chunks are dropped after a while without one. */
    private long lastLayerUse;
    private final long createdAt = System.nanoTime();
    private boolean prewarmed;
    /** Observability. */
    private int computedRegions;
    private final AtomicInteger dbgRequests = new AtomicInteger();
    private final AtomicInteger dbgNull = new AtomicInteger();
    private final AtomicInteger dbgPixels = new AtomicInteger();
    private final AtomicInteger dbgFgRegions = new AtomicInteger();
    private final AtomicInteger dbgEmit = new AtomicInteger();
    private long computeNanos;
    private static final int DEFAULT_TERRAIN_HASH = 924513;

    private Map2dEngine(Minecraft mc, ClientLevel level, WorldKey key, MapDim dim, boolean live) {
        this.mc = mc;
        this.level = level;
        this.key = key;
        this.dim = dim;
        this.live = live;
        this.ceiling = dim.ceiling();
        Path gameDir = mc.gameDirectory.toPath();
        this.source = BobbySource.locateForMap(gameDir, key);
        this.storeSignature = signature(mc);
        this.store = new Map2dStore(key.cacheDir(gameDir.resolve("voxymapaddon").resolve("map2d")), storeSignature);

        ShadeEnv env = TerrainTone.environment(level, dim, TerrainTone.NO_CAVE);
        this.baseEnv = env.sliced(ShadeEnv.NO_CAVE, ShadeEnv.CAVE_DEPTH, false, false);

        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        // Falls back to the first registered biome without plains. It throws if the registry is
        // empty.
        this.fallbackBiome = biomes.get(Biomes.PLAINS).map(value -> (Holder<Biome>) value)
                .orElseGet(() -> biomes.listElements().findFirst().orElseThrow());

        // The queue is unbounded, so the pool never grows past its core size, and idle threads
        // exit after 30 s. Jobs must be Comparable, hence the Job wrapper in submit.
        this.pool = new ThreadPoolExecutor(
                THREADS, THREADS, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), runnable -> {
                    var thread = new Thread(runnable, "VoxyMap 2D map");
                    thread.setDaemon(true);
                    thread.setPriority(3);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        // One thread normally. setMapOpen and setWantedVariant raise it to three.
        this.background = new ThreadPoolExecutor(
                1, 1, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), runnable -> {
                    var thread = new Thread(runnable, "VoxyMap 2D map background");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                });
        background.allowCoreThreadTimeOut(true);
        VoxyMapClient.LOGGER.info(
                "[VoxyMap] 2D map: cache {}, Bobby source {}",
                store.dir(),
                source.present() ? ((source.save() ? "save " : "") + source.dirs().get(0)) : "none");
    }

    /** The terrain-shading settings, hashed. */
    private static int terrainSettingsHash() {
        int value = 1;
        value = 31 * value + VoxyMapSettings.terrainSlopes().ordinal();
        value = 31 * value + (VoxyMapSettings.terrainDepth() ? 1 : 0);
        value = 31 * value + VoxyMapSettings.biomeBlending().ordinal();
        value = 31 * value + VoxyMapSettings.minimapColors().ordinal();
        value = 31 * value + (VoxyMapSettings.waterTransparency() ? 1 : 0);
        value = 31 * value + (VoxyMapSettings.stainedGlassDisplayed() ? 1 : 0);
        value = 31 * value + (VoxyMapSettings.flowersDisplayed() ? 1 : 0);
        value = 31 * value + (VoxyMapSettings.adjustHeightForShortBlocks() ? 1 : 0);
        value = 31 * value + VoxyMapSettings.caveModeDepth();
        value = 31 * value + (VoxyMapSettings.mapLighting() ? 1 : 0);
        return value;
    }

    /** Fingerprint of the active visual configuration; caches with another one are not reused. */
    private static int signature(Minecraft mc) {
        // Selected resource packs, except server packs and mods' own packs.
        int value = FORMAT;
        try {
            List<String> sources = new ArrayList<>();
            for (String id : mc.getResourcePackRepository().getSelectedIds()) {
                if (!id.startsWith("server/")
                        && !FabricLoader.getInstance().isModLoaded(id)) {
                    sources.add(id);
                }
            }
            // Sorted, so the same set of packs gives the same signature in any order.
            Collections.sort(sources);
            for (String id : sources) {
                value = 31 * value + id.hashCode();
            }
            // Default terrain settings leave the signature unchanged.
            boolean defaults = VoxyMapSettings.terrainSlopes() == VoxyMapSettings.TerrainSlopes.DEFAULT_3D
                    && VoxyMapSettings.terrainDepth()
                    && VoxyMapSettings.biomeBlending() == VoxyMapSettings.BiomeBlending.NORMAL
                    && VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.TEXTURES
                    && VoxyMapSettings.waterTransparency()
                    && VoxyMapSettings.stainedGlassDisplayed()
                    && VoxyMapSettings.flowersDisplayed()
                    && VoxyMapSettings.adjustHeightForShortBlocks()
                    && VoxyMapSettings.caveModeDepth() == 30
                    && VoxyMapSettings.mapLighting();
            // Only a non-default configuration mixes its hash into the signature.
            if (!defaults) {
                value = 31 * value + terrainSettingsHash();
            }
        } catch (RuntimeException ignored) {
            // Resource enumeration is never allowed to block map rendering.
        }
        return value;
    }

    /**
     * A minimap terrain setting changed: the engines are closed, and the next one opens with the
     * new signature.
     */
    public static void onTerrainSettingsChanged() {
        Minecraft mc = Minecraft.getInstance();
        // Engines are only closed on the main thread; off-thread calls are re-posted.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(Map2dEngine::onTerrainSettingsChanged);
            return;
        }
        if (current != null) {
            current.close();
            current = null;
        }
        closeViewed();
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            Map2dEngine engine = get();
            if (engine != null) {
                engine.tick();
            }
            Map2dEngine v = viewed;
            if (v != null && engine != null) {
                // The viewed engine ticks only while a current engine exists.
                v.tick(); // another world works while this one plays
            }
        });
    }

    /**
     * The engine for the given world: the current one, or a separate engine for another known
     * world.
     */
    public static Map2dEngine view(WorldKey mapKey) {
        Map2dEngine base = get();
        if (base == null || mapKey == null || mapKey.equals(base.key)) {
            closeViewed();
            return base;
        }
        // Rebuilt when the level or the viewed world changes.
        if (viewed != null && (viewed.level != base.level || !viewed.key.equals(mapKey))) {
            closeViewed();
        }
        if (viewed == null) {
            // Not live: no prewarm, no chunk patching and no live chunks.
            viewed = new Map2dEngine(
                    base.mc, base.level, mapKey, MapDim.forDimension(base.level, mapKey.dimension()), false);
            viewed.setWantedVariant(SURFACE);
        }
        return viewed;
    }

    /** Closes the engine viewing another world, if any. */
    public static void closeViewed() {
        if (viewed != null) {
            viewed.close();
            viewed = null;
        }
    }

    public WorldKey key() {
        return key;
    }

    public MapDim dim() {
        return dim;
    }

    /** The engine for the world currently loaded, starting it on first ask. */
    public static Map2dEngine get() {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Closing here also drops the viewed engine, which shares the level.
        if (current != null && current.level != level) { // dimension change or reconnect
            current.close();
            current = null;
            closeViewed();
        }
        if (level == null) {
            return null;
        }
        if (current == null) {
            current = new Map2dEngine(mc, level, WorldKey.of(mc, level), MapDim.of(level), true);
        }
        return current;
    }

    /** Called by the screen on open and close. */
    public static void setMapOpen(boolean open) {
        mapOpen = open;
        Map2dEngine engine = current;
        if (engine != null && !engine.closed) {
            // Raising the maximum before the core size, and lowering the core size before the
            // maximum, keeps core <= maximum at every step. ThreadPoolExecutor rejects any call
            // that would break that with IllegalArgumentException.
            int threads = open ? 3 : 1;
            if (open) {
                engine.background.setMaximumPoolSize(threads);
                engine.background.setCorePoolSize(threads);
            } else {
                engine.background.setCorePoolSize(threads);
                engine.background.setMaximumPoolSize(threads);
            }
        }
    }

    public Map2dTiles tiles() {
        return tiles;
    }

    /** Marks a chunk for patching into the map once it has settled. */
    public static void chunkDirty(int cx, int cz) {
        Map2dEngine engine = current;
        if (engine == null || engine.closed) {
            return;
        }
        long key = chunkKey(cx, cz);
        // Long2LongOpenHashMap is not synchronized, so every caller must be on the thread that
        // runs tick. A chunk already pending keeps its first stamp, so repeated changes do not
        // push its settling back.
        if (!engine.dirtyChunks.containsKey(key)) {
            // Over 20,000 pending chunks, new marks are dropped rather than queued later.
            if (engine.dirtyChunks.size() > 20_000) {
                return; // pending set is full
            }
            engine.dirtyChunks.put(key, System.nanoTime());
        }
    }

    /** Marks a block's chunk, and the +x/+z neighbour chunk when the block sits on that edge. */
    public static void blockChanged(int x, int z) {
        chunkDirty(x >> 4, z >> 4);
        // x >> 4 is floor division, so this also holds for negatives. For example, x = -1 is local
        // column 15 of chunk -1 and also marks chunk 0.
        if ((x & 15) == 15) {
            chunkDirty((x >> 4) + 1, z >> 4);
        }
        if ((z & 15) == 15) {
            chunkDirty(x >> 4, (z >> 4) + 1);
        }
    }

    private static long chunkKey(int x, int z) {
        // z is masked so a negative z does not sign-extend over x. Callers decode it with (int)
        // (key >> 32) and (int) key.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static long regionKey(int rx, int rz) {
        return ((long) rx << 32) | (rz & 0xffffffffL);
    }

    // ---------- main-thread work ----------

    private void tick() {
        if (closed) {
            return;
        }
        pump();
        tiles.drain();
        long now = System.nanoTime();

        // Shortly after joining, load the 5x5 regions around the player in the background.
        if (live && !prewarmed && now - createdAt > 2_000_000_000L && mc.player != null) {
            prewarmed = true;
            int prx = mc.player.getBlockX() >> 9;
            int prz = mc.player.getBlockZ() >> 9;
            // region() only loads from memory or disk; it never computes a missing region.
            submit(new Job(PRIO_STALE, true) {
                @Override
                public void run() {
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            region(prx + dx, prz + dz, SURFACE);
                        }
                    }
                }
            });
        }

        // Patch changed chunks into the map once they have settled.
        if (live) {
            processDirtyChunks(now);
        }

        // Write patched regions to disk periodically.
        if (now - lastFlush > FLUSH_NANOS) {
            lastFlush = now;
            flushDirty();
        }

        // Periodically rescan Bobby's files and rebuild regions whose source is newer.
        if (!rescanning && source.present() && (lastRescan == 0 || now - lastRescan > RESCAN_NANOS)) {
            lastRescan = now;
            rescanning = true;
            submit(new Job(PRIO_PREBUILD - 1, true) {
                @Override
                public void run() {
                    rescanAndPrebuild();
                }
            });
        }

        // Parsed source chunks are kept only while a cave/cap layer has been in use recently.
        if (wantedVariant == SURFACE && now - lastLayerUse > 30_000_000_000L) {
            synchronized (parsedCache) {
                if (!parsedCache.isEmpty()) {
                    parsedCache.clear();
                    parsedBytes = 0;
                }
            }
        }
    }

    /** Submits queued region work, at most 64 jobs per call. */
    void pump() {
        // Bounds main-thread work per tick; the remaining needs wait for the next tick.
        int guard = 64;
        long[] need;
        // Fields: rx, rz, variant, priority bits, background flag, step.
        while (guard-- > 0 && (need = regionNeeds.poll()) != null) {
            requestRegion(
                    (int) need[0],
                    (int) need[1],
                    (int) need[2],
                    Double.longBitsToDouble(need[3]),
                    need[4] != 0,
                    (int) need[5]);
        }
    }

    /**
     * Sets the layer the map shows. The background lane runs three threads only while the map
     * is open on the surface.
     */
    void setWantedVariant(int variant) {
        if (variant != wantedVariant) {
            int threads = mapOpen && variant == SURFACE ? 3 : 1;
            // Same ordering rule as setMapOpen: the core size may never exceed the maximum pool
            // size, even between the two calls.
            if (threads > background.getMaximumPoolSize()) {
                background.setMaximumPoolSize(threads);
                background.setCorePoolSize(threads);
            } else {
                background.setCorePoolSize(threads);
                background.setMaximumPoolSize(threads);
            }
        }
        wantedVariant = variant;
        if (variant != SURFACE) {
            lastLayerUse = System.nanoTime();
        }
    }

    /** Completed pixels for the map to upload to the GPU, called by the screen. */
    Ready poll() {
        return ready.poll();
    }

    private void emit(RegionData data, int lvl, int tx, int tz, int variant) {
        if (data.level(lvl) == null || !tiles.wants(lvl, tx, tz, variant)) {
            return; // nobody shows this tile
        }
        dbgEmit.incrementAndGet();
        ready.add(new Ready(lvl, tx, tz, variant, slice(data, lvl, tx, tz), false));
    }

    /** Asks for a tile; the result arrives through {@link #poll}. */
    void request(int lvl, int tx, int tz, int variant, double priority) {
        var key = new LevelKey(lvl, tx, tz, variant);
        // Concurrent requests for the same tile coalesce until the first one finishes.
        if (tileInflight.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }
        submit(new Job(priority, false) {
            @Override
            public void run() {
                try {
                    // The inflight mark is cleared even when loadTile throws, so the tile can be
                    // asked for again.
                    loadTile(key, priority);
                } finally {
                    tileInflight.remove(key);
                }
            }
        });
    }

    /**
     * Queues a region computation, unless the same job is already queued at an equal or better
     * rank. Background jobs rank last.
     */
    private void requestRegion(int rx, int rz, int variant, double priority, boolean background, int step) {
        if (closed) {
            return;
        }
        JobKey key = new JobKey(rx, rz, variant, step);
        // Background jobs rank as Double.MAX_VALUE, so any foreground request for the same key
        // outranks a queued background one.
        double rank = background ? Double.MAX_VALUE : priority;
        Double queued = regionInflight.get(key);
        if (queued != null && queued <= rank * 0.999) {
            return;
        }
        regionInflight.put(key, rank);
        long submittedAt = System.nanoTime();
        // Captured on the main thread, where chunk objects are safe to read.
        LevelChunk[] live = liveChunks(rx, rz);
        if (!background) {
            dbgFgRegions.incrementAndGet();
        }
        submit(new Job(priority, background) {
            @Override
            public void run() {
                try {
                    // The inflight entry is still cleared by the finally block.
                    if (variant != SURFACE && variant != wantedVariant) {
                        return; // another layer was picked while this waited
                    }
                    // Already computed after this job was queued.
                    Long done = computedAt.get(key);
                    // The nanoTime values are compared by difference, which stays correct across
                    // wrap-around. Equal-key jobs queued earlier or later than this one skip once
                    // either has finished after this one was queued.
                    if (done != null && done - submittedAt > 0) {
                        return;
                    }
                    computeRegion(rx, rz, variant, live, step);
                    computedAt.put(key, System.nanoTime());
                } catch (RuntimeException | LinkageError e) {
                    VoxyMapClient.LOGGER.warn("[VoxyMap] 2D region {} {} failed", rx, rz, e);
                } finally {
                    // Removes the entry only while it still holds this job's rank. If a
                    // better-ranked copy was queued meanwhile, finishing this one leaves that
                    // newer entry in place.
                    regionInflight.remove(key, rank);
                }
            }
        });
    }

    /** The loaded real chunk at this position; empty and fake placeholders count as none. */
    private LevelChunk realChunk(int cx, int cz) {
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
        if (chunk == null
                || chunk instanceof EmptyLevelChunk
                || chunk.getClass().getSimpleName().contains("FakeChunk")) {
            return null;
        }
        return chunk;
    }

    /**
     * Live chunks around a region, captured on the main thread where objects are safe to read.
     * Index: (cz - (rz*32 - 1)) * 33 + (cx - (rx*32 - 1)), covering [rx*32 - 1, rx*32 + 31].
     */
    private LevelChunk[] liveChunks(int rx, int rz) {
        // The window covers the region plus one border chunk on the -x and -z sides, clipped to
        // render distance + 2. For example, rx = 0 gives cx from -1 to 31. The array is created
        // only once a real chunk is found, so none loaded yields null.
        if (!live || mc.player == null) {
            return null;
        }
        int pcx = mc.player.chunkPosition().x();
        int pcz = mc.player.chunkPosition().z();
        int radius = mc.options.getEffectiveRenderDistance() + 2;
        int cx0 = rx * 32 - 1;
        int cz0 = rz * 32 - 1;
        int fromX = Math.max(cx0, pcx - radius);
        int toX = Math.min(cx0 + 32, pcx + radius);
        int fromZ = Math.max(cz0, pcz - radius);
        int toZ = Math.min(cz0 + 32, pcz + radius);
        if (fromX > toX || fromZ > toZ) {
            return null;
        }
        LevelChunk[] result = null;
        for (int cz = fromZ; cz <= toZ; cz++) {
            for (int cx = fromX; cx <= toX; cx++) {
                LevelChunk chunk = realChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }
                if (result == null) {
                    result = new LevelChunk[33 * 33];
                }
                result[(cz - cz0) * 33 + (cx - cx0)] = chunk;
            }
        }
        return result;
    }

    private void submit(Job job) {
        if (closed) {
            return;
        }
        // The queues are priority queues, so the wrapper must stay a comparable Job.
        (job.background ? background : pool).execute(new Job(job.priority, job.background) {
            @Override
            public void run() {
                if (!closed) {
                    try {
                        job.run();
                    } catch (RuntimeException | LinkageError e) {
                        VoxyMapClient.LOGGER.warn("[VoxyMap] 2D map job failed", e);
                    }
                }
            }
        });
    }

    // ---------- chunk patching ----------

    /** Submits patches for settled dirty chunks, a bounded number per tick. */
    private void processDirtyChunks(long now) {
        if (dirtyChunks.isEmpty()) {
            return;
        }
        // The budget counts submitted patches only. Unsettled and unloaded chunks do not use it
        // up.
        int budget = mapOpen ? 48 : 3;
        ObjectIterator<Long2LongMap.Entry> iterator = dirtyChunks.long2LongEntrySet().fastIterator();
        while (iterator.hasNext() && budget > 0) {
            Long2LongMap.Entry entry = iterator.next();
            // Measured from the chunk's first mark.
            if (now - entry.getLongValue() < SETTLE_NANOS) {
                continue; // not settled yet: leave it pending
            }
            long key = entry.getLongKey();
            iterator.remove();
            int cx = (int) (key >> 32);
            int cz = (int) key;
            LevelChunk chunk = realChunk(cx, cz);
            if (chunk == null) {
                continue; // no longer loaded
            }
            ChunkAccess[] around = new ChunkAccess[9];
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // Neighbours only when fully loaded, null otherwise.
                    around[(dz + 1) * 3 + dx + 1] =
                            dx == 0 && dz == 0 ? chunk : level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, false);
                }
            }
            budget--;
            submit(new Job(PRIO_PATCH, !mapOpen) {
                @Override
                public void run() {
                    patchChunk(cx, cz, around);
                }
            });
        }
    }

    /** Queues every loaded chunk within render distance for patching, as already settled. */
    public void refreshLoadedChunks() {
        if (!live || mc.player == null) {
            return;
        }
        int pcx = mc.player.chunkPosition().x();
        int pcz = mc.player.chunkPosition().z();
        int radius = mc.options.getEffectiveRenderDistance();
        // Stamped as already settled, so they are processed right away.
        long settled = System.nanoTime() - SETTLE_NANOS;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (realChunk(pcx + dx, pcz + dz) != null) {
                    dirtyChunks.putIfAbsent(chunkKey(pcx + dx, pcz + dz), settled);
                }
            }
        }
    }

    // ---------- tiles (pool workers) ----------

    private Object lock(int rx, int rz) {
        return regionLocks.computeIfAbsent(regionKey(rx, rz), key -> new Object());
    }

    private void loadTile(LevelKey key, double priority) {
        if (key.variant() != SURFACE && key.variant() != wantedVariant) {
            return; // no longer the requested layer
        }
        // For example, level-0 tile tx = -1 maps to rx = -1, since there are four level-0 tiles
        // per region edge.
        if (key.lvl() <= 2) {
            int shift = 2 - key.lvl();
            int rx = key.x() >> shift;
            int rz = key.z() >> shift;
            dbgRequests.incrementAndGet();
            RegionData data = region(rx, rz, key.variant());
            if (data == null || data.level(key.lvl()) == null) {
                // Absence is not cached: Bobby may write the region later.
                dbgNull.incrementAndGet();
                // Null pixels tell the screen there is no data yet.
                ready.add(new Ready(key.lvl(), key.x(), key.z(), key.variant(), null, false));
                if (hasSource(rx, rz)) {
                    // The surface is always built at block resolution. A layer is built at the
                    // stride its level needs, for example step 4 for a level-2 tile.
                    int step = key.variant() == SURFACE ? 1 : (1 << key.lvl());
                    needRegion(rx, rz, key.variant(), priority, false, step);
                    if (key.variant() != SURFACE && step < 4 && (data == null || data.l2 == null)) {
                        // Also a coarse pass, slightly ahead, so something shows sooner.
                        needRegion(rx, rz, key.variant(), priority - 500.0, false, 4);
                    }
                }
                return;
            }
            dbgPixels.incrementAndGet();
            ready.add(new Ready(key.lvl(), key.x(), key.z(), key.variant(), slice(data, key.lvl(), key.x(), key.z()), false));
            // A stale surface is served now and rebuilt behind it, at PRIO_STALE plus the request
            // priority.
            if (key.variant() == SURFACE && isStale(rx, rz)) {
                needRegion(rx, rz, SURFACE, PRIO_STALE + priority, false, 1);
            }
        } else {
            int[] px = overview(key.lvl(), key.x(), key.z(), key.variant(), priority);
            ready.add(new Ready(key.lvl(), key.x(), key.z(), key.variant(), px, false));
        }
    }

    /** Queues (to pump) a region the cache can't serve, unless it is already queued as well. */
    private void needRegion(int rx, int rz, int variant, double priority, boolean background, int step) {
        Double queued = regionInflight.get(new JobKey(rx, rz, variant, step));
        // A job already queued no more than 0.1% worse is left alone. For example, queued 1000
        // blocks a new request at 999.5 (limit 1000.4995) but not one at 998 (limit 998.998).
        if (queued == null || queued > (background ? Double.MAX_VALUE : priority) * 1.001) {
            regionNeeds.add(new long[] {
                rx, rz, variant, Double.doubleToLongBits(priority), background ? 1 : 0, step
            });
        }
    }

    /** Whether Bobby has a region file here. */
    private boolean hasSource(int rx, int rz) {
        return source.region(BobbySource.key(rx, rz)) != null;
    }

    /** The source region file's modification stamp, 0 if there is none. */
    private long sourceStamp(int rx, int rz) {
        BobbySource.RegionFile file = source.region(BobbySource.key(rx, rz));
        return file == null ? 0 : file.modified();
    }

    /** The surface store's stamp for a region, read once and then remembered. */
    private long cacheStamp(int rx, int rz) {
        return knownStamps.computeIfAbsent(regionKey(rx, rz), key -> store.regionStamp(rx, rz, true));
    }

    /** Whether the surface cache is missing or older than its source. */
    private boolean isStale(int rx, int rz) {
        long have = cacheStamp(rx, rz);
        return have < 0 || sourceStamp(rx, rz) > have;
    }

    /** Copies one 128x128 tile out of a region level. */
    private int[] slice(RegionData data, int lvl, int tx, int tz) {
        int[] src = data.level(lvl);
        if (src == null) {
            return null;
        }
        // side / W gives 4, 2 and 1 tiles per region edge at levels 0 to 2. floorMod keeps
        // negative tiles inside the region. For example, tx = -1 at level 0 gives ox = 384.
        int side = REGION >> lvl;
        int per = side / W;
        int ox = Math.floorMod(tx, per) * W;
        int oz = Math.floorMod(tz, per) * W;
        // A fresh buffer: the consumer keeps a reference to it.
        int[] out = new int[W * W];
        synchronized (data) { // patches splice in place; copy under the same lock
            for (int z = 0; z < W; z++) {
                System.arraycopy(src, (oz + z) * side + ox, out, z * W, W);
            }
        }
        return out;
    }

    private RegionData region(int rx, int rz, int variant) {
        RegionKey key = new RegionKey(rx, rz, variant);
        synchronized (regionCache) {
            RegionData data = regionCache.get(key);
            // A surface entry must carry the finer levels.
            if (data != null && variant == SURFACE && (data.l0 == null || data.l1 == null)) {
                regionCache.remove(key);
                data = null;
            }
            if (data != null) {
                return data;
            }
        }
        Map2dStore disk = storeFor(variant);
        if (variant != SURFACE) {
            // Layer pages are used only if the source has not moved past them.
            long stamp = disk.regionStamp(rx, rz);
            if (stamp < 0 || sourceStamp(rx, rz) > stamp) {
                return null;
            }
        }
        int[] l2 = disk.readRegionLevel(rx, rz, 2);
        if (l2 == null) {
            return null;
        }
        int[] l1 = disk.readRegionLevel(rx, rz, 1);
        int[] l0 = disk.readRegionLevel(rx, rz, 0);
        short[] tops = disk.readTops(rx, rz);
        // Only the surface variant must be whole; layers may be coarse passes.
        if (variant == SURFACE && (l1 == null || l0 == null || tops == null)) {
            return null;
        }
        RegionData data = new RegionData(l0, l1, l2, tops);
        remember(key, data);
        return data;
    }

    /**
     * Caches region data, never replacing a finer layer entry with a coarser one, and evicts the
     * least recently used entries over budget, keeping dirty surface regions.
     */
    private void remember(RegionKey key, RegionData data) {
        synchronized (regionCache) {
            RegionData kept = regionCache.get(key);
            // A layer entry is never replaced by a coarser one. A surface entry is always
            // replaced.
            if (kept != null && key.variant() != SURFACE && kept.finest() < data.finest()) {
                return;
            }
            RegionData old = regionCache.put(key, data);
            if (old != null) {
                cacheBytes -= bytes(old);
            }
            cacheBytes += bytes(data);
            Iterator<Map.Entry<RegionKey, RegionData>> it = regionCache.entrySet().iterator();
            // Evicts in access order, skipping the new entry and dirty surface regions. If only
            // those remain, the cache stays over budget.
            while (cacheBytes > MEMORY_BUDGET && it.hasNext()) {
                var entry = it.next();
                if (!entry.getKey().equals(key)
                        && !(dirtyRegions.containsKey(regionKey(entry.getKey().rx(), entry.getKey().rz()))
                                && entry.getKey().variant()
                                        == SURFACE)) {
                    cacheBytes -= bytes(entry.getValue());
                    it.remove();
                }
            }
        }
    }

    private static long bytes(RegionData d) {
        // For example, a full surface region is (262144 + 65536 + 16384) * 4 + 262144 * 2 =
        // 1900544 bytes, so the 256 MiB budget holds about 141 of them.
        return ((d.l0 == null ? 0 : d.l0.length) + (d.l1 == null ? 0 : d.l1.length) + d.l2.length) * 4L
                + (d.tops == null ? 0 : d.tops.length * 2L);
    }

    /**
     * The surface height under a block, from the regions already in memory. NaN where there is
     * no answer.
     */
    public double topAt(double x, double z) {
        // Flooring before >> 9 and & 511 keeps negative coordinates in the right region and local
        // cell.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        RegionData data;
        synchronized (regionCache) {
            data = regionCache.get(new RegionKey(bx >> 9, bz >> 9, SURFACE));
        }
        if (data == null || data.tops == null) {
            return Double.NaN;
        }
        int top = data.tops[(bz & 511) * REGION + (bx & 511)];
        return top == Short.MIN_VALUE ? Double.NaN : top;
    }

    private Map2dStore storeFor(int variant) {
        if (variant == SURFACE) {
            return store;
        }
        return variantStores.computeIfAbsent(variant, v -> {
            // Directory names: "K" + cap Y, "C" + cave Y, and "L" + Y for plain slices. For
            // example, caveVariant(-64) is stored under "C-64".
            String name = isCap(v)
                    ? "K" + (v - CAP_BASE)
                    : v > CAVE_BASE / 2 ? "C" + (v - CAVE_BASE) : "L" + v;
            return new Map2dStore(store.dir().resolve("v").resolve(name), storeSignature);
        });
    }

    /**
     * Writes an area to a PNG from the cached data, in a background job. Uses the finest level
     * that keeps the longest side at most 4096 px, and samples with a stride beyond that.
     * Completes with the file written.
     */
    public CompletableFuture<Path> exportArea(
            int x0, int z0, int x1, int z1, int variant, Path dir) {
        CompletableFuture<Path> result = new CompletableFuture<>();
        submit(new Job(0, false) {
            @Override
            public void run() {
                try {
                    result.complete(writeArea(x0, z0, x1, z1, variant, dir));
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            }
        });
        return result;
    }

    private Path writeArea(int x0, int z0, int x1, int z1, int variant, Path dir)
            throws IOException {
        int lvl = 0;
        // For example, a 20000-block span stays capped at level 2, with unit 4, stride ceil(20000
        // / 4 / 4096) = 2 and width 2500 px.
        while (lvl < 2 && Math.max(x1 - x0, z1 - z0) >> lvl > 4096) {
            lvl++;
        }
        final int level0 = lvl;
        final int unit = 1 << level0; // world blocks per pixel at that level
        // Beyond 4096 px at level 2, sample every stride-th pixel.
        final int stride = Math.max(
                1, (int) Math.ceil(Math.max(x1 - x0, z1 - z0) / (double) unit / 4096));
        final int w = Math.max(1, (x1 - x0) / unit / stride);
        final int h = Math.max(1, (z1 - z0) / unit / stride);
        final int side = REGION >> level0;
        var image = new NativeImage(w, h, true);
        try {
            Map<Long, int[]> regions = new HashMap<>();
            for (int py = 0; py < h; py++) {
                int bz = z0 + py * stride * unit;
                for (int px = 0; px < w; px++) {
                    int bx = x0 + px * stride * unit;
                    int rx = bx >> 9;
                    int rz = bz >> 9;
                    // One lookup per region. An empty array marks no data, which leaves the pixel
                    // at 0.
                    int[] pixels = regions.computeIfAbsent(regionKey(rx, rz), key -> {
                        RegionData data = region(rx, rz, variant);
                        int[] level = data == null ? null : data.level(level0);
                        // A coarser level beats a hole.
                        if (level == null && data != null) {
                            level = data.l2;
                        }
                        return level == null ? new int[0] : level;
                    });
                    int argb = 0;
                    if (pixels.length > 0) {
                        // s is 512, 256 or 128, and k is the number of blocks per pixel (1, 2 or
                        // 4), so the l2 fallback indexes correctly.
                        int s = (int) Math.round(Math.sqrt(pixels.length));
                        int k = REGION / s;
                        argb = pixels[((bz & 511) / k) * s + ((bx & 511) / k)];
                    }
                    // NativeImage takes ABGR, hence the conversion.
                    image.setPixelABGR(px, py, MinimapRenderer.argbToAbgr(argb));
                }
            }
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
            var file = dir.resolve("voxymap-area-" + stamp + ".png");
            image.writeToFile(file);
            return file;
        } finally {
            image.close();
        }
    }

    /** Cap-slice block states and tints for one tile. */
    record CapCells(BlockState[] states, int[] tints) {}

    /**
     * Cap-slice cells for level-0 tile (tx, tz), or null while its region has not been computed
     * at full resolution - in which case the region is queued.
     */
    CapCells capCells(int tx, int tz, int slice, double priority) {
        // Four level-0 tiles per region edge.
        int variant = capVariant(slice);
        // Four level-0 tiles per region edge.
        int rx = tx >> 2;
        int rz = tz >> 2;
        RegionData data;
        synchronized (regionCache) {
            data = regionCache.get(new RegionKey(rx, rz, variant));
        }
        // Cap states exist only after a step-1 cap pass.
        if (data == null || data.capStates == null) {
            if (hasSource(rx, rz)) {
                needRegion(rx, rz, variant, priority, false, 1);
            }
            return null;
        }
        BlockState[] states = new BlockState[W * W];
        int[] tints = new int[W * W];
        int ox = Math.floorMod(tx, 4) * W;
        int oz = Math.floorMod(tz, 4) * W;
        for (int z = 0; z < W; z++) {
            System.arraycopy(data.capStates, (oz + z) * REGION + ox, states, z * W, W);
            System.arraycopy(data.capTints, (oz + z) * REGION + ox, tints, z * W, W);
        }
        return new CapCells(states, tints);
    }

    /** Cave-variant ids carry the Y. */
    public static int caveVariant(int y) {
        return CAVE_BASE + y;
    }

    /** Cap-slice variant ids carry the cap Y, above the cave range. */
    public static int capVariant(int y) {
        return CAP_BASE + y;
    }

    private static boolean isCap(int variant) {
        // Everything above 33554432 (CAP_BASE / 2) counts as a cap. Cave ids sit between 8388608
        // and that threshold, and plain slice ids sit below 8388608.
        return variant != SURFACE && variant > CAP_BASE / 2;
    }

    /** The shading environment for a variant; a cap shades like the plain slice at its Y. */
    private ShadeEnv env(int variant) {
        if (isCap(variant)) {
            // Recursing with the bare Y makes the id fall into the plain-slice branch below.
            return env(variant - CAP_BASE);
        }
        // Read at dispatch, so a settings change applies to jobs submitted afterwards.
        boolean lighting = VoxyMapSettings.mapLighting();
        int depth = VoxyMapSettings.caveModeDepth();
        if (variant != SURFACE && variant > CAVE_BASE / 2) {
            return baseEnv.sliced(variant - CAVE_BASE, depth, false, lighting);
        }
        if (variant != SURFACE) {
            // The depth reaches from this Y down to the bottom of the world. For example, minY -64
            // and Y 10 give 75 blocks.
            return baseEnv.sliced(variant, variant - dim.minY() + 1, true, lighting);
        }
        if (ceiling) {
            // Dimensions with a ceiling are sliced below their roof.
            int top = dim.minY() + dim.logicalHeight() - 1;
            return baseEnv.sliced(top, top - dim.minY() + 1, false, lighting);
        }
        return lighting
                ? baseEnv
                : baseEnv.sliced(
                        ShadeEnv.NO_CAVE,
                        depth,
                        false,
                        false);
    }

    // ---------- region computation (pool workers) ----------

    /**
     * The region's chunks plus a one-chunk border: parsed source data (cached per region for
     * layers), with live chunks standing where the client has them. Row-major (dz + 1) * 33 + dx + 1.
     */
    private Map2dChunks.Chunk[] gather(int rx, int rz, int variant, LevelChunk[] live) {
        // Grid row and column 0 hold the border taken from the regions at -x and -z. Surface
        // parses are not cached.
        long rkey = regionKey(rx, rz);
        Map2dChunks.Chunk[] parsed = null;
        if (variant != SURFACE) {
            synchronized (parsedCache) {
                parsed = parsedCache.get(rkey);
            }
        }
        if (parsed == null) {
            parsed = new Map2dChunks.Chunk[33 * 33];
            readInto(parsed, rx, rz, 0, 0, 31, 31, 1, 1);
            // Only the last column of the -x region, the last row of the -z region, and the corner
            // chunk of the diagonal region.
            readInto(parsed, rx - 1, rz, 31, 0, 31, 31, 0, 1);
            readInto(parsed, rx, rz - 1, 0, 31, 31, 31, 1, 0);
            readInto(parsed, rx - 1, rz - 1, 31, 31, 31, 31, 0, 0);
            if (variant != SURFACE) { // layer slices reuse the parsed chunks
                long size = 0;
                for (Map2dChunks.Chunk c : parsed) {
                    size += c == null ? 0 : c.bytes();
                }
                synchronized (parsedCache) {
                    parsedCache.put(rkey, parsed);
                    parsedBytes += size;
                    var it = parsedCache.entrySet().iterator();
                    // The entry just added is never evicted, even when it alone exceeds the
                    // budget.
                    while (parsedBytes > PARSED_BUDGET && parsedCache.size() > 1 && it.hasNext()) {
                        var entry = it.next();
                        if (entry.getKey() == rkey) {
                            continue;
                        }
                        for (Map2dChunks.Chunk c : entry.getValue()) {
                            parsedBytes -= c == null ? 0 : c.bytes();
                        }
                        it.remove();
                    }
                }
            }
        }
        // A copy: the cached array is shared, live chunks override only in this one.
        Map2dChunks.Chunk[] chunks = parsed.clone();
        if (live != null) {
            for (int i = 0; i < live.length; i++) {
                if (live[i] != null) {
                    chunks[i] = new Map2dChunks.LiveChunk(live[i]);
                }
            }
        }
        return chunks;
    }

    private void readInto(
            Map2dChunks.Chunk[] grid, int rx, int rz, int fromX, int fromZ, int toX, int toZ, int gx, int gz) {
        BobbySource.RegionFile file = source.region(BobbySource.key(rx, rz));
        if (file == null) {
            return; // whole region never explored
        }
        try (var mca = Map2dRegionFile.open(file.path())) {
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    // Chunk index inside the region file: local x + local z * 32.
                    int i = z * 32 + x;
                    if (!mca.has(i)) {
                        continue;
                    }
                    CompoundTag nbt = mca.read(i);
                    if (nbt != null && source.save()
                            && !nbt.getStringOr("Status", "minecraft:full").equals("minecraft:full")) {
                        // A world save also holds unfinished chunks; only full ones are drawn.
                        continue;
                    }
                    var chunk = Map2dChunks.fromNbt(nbt, rx * 32 + x, rz * 32 + z, level, dim.minY(), biomeCache, fallbackBiome);
                    if (chunk != null) {
                        // For example, the -x region's column 31 (fromX 31, gx 0) lands in grid
                        // column 0.
                        grid[(gz + z - fromZ) * 33 + (gx + x - fromX)] = chunk;
                    }
                }
            }
        } catch (IOException e) {
            VoxyMapClient.LOGGER.debug("[VoxyMap] cannot read {}", file.path(), e);
        }
    }

    private void computeRegion(int rx, int rz, int variant, LevelChunk[] live, int step) {
        if (variant == SURFACE) {
            // The step is forced to 1 here, while the job key keeps the requested step.
            step = 1; // the surface is always computed at block resolution
        }
        // A current, cached surface region needs no recompute unless live chunks are involved.
        if (variant == SURFACE && live == null && !isStale(rx, rz) && region(rx, rz, SURFACE) != null) {
            return;
        }
        // log2 of the stride equals the finest level index the pass produces: step 1 gives 0, step
        // 2 gives 1, step 4 gives 2.
        int coarse = Integer.numberOfTrailingZeros(step);
        if (variant != SURFACE) {
            RegionData have;
            synchronized (regionCache) {
                have = regionCache.get(new RegionKey(rx, rz, variant));
            }
            // Fine enough already; a full cap pass also needs its cap states.
            if (have != null && have.finest() <= coarse && (!isCap(variant) || step != 1 || have.capStates != null)) {
                return;
            }
        }
        long started = System.nanoTime();
        // Read before any chunk: a save mid-pass is then newer than the stamp and shows up
        // as stale on the next scan.
        long stamp = sourceStamp(rx, rz);
        Map2dChunks.Chunk[] chunks = gather(rx, rz, variant, live);
        boolean any = false;
        // Only the region's own 32x32 chunks count, not the border. A region with none is still
        // written, with transparent pixels and unknown heights.
        for (int z = 1; z < 33 && !any; z++) {
            for (int x = 1; x < 33; x++) {
                if (chunks[z * 33 + x] != null) {
                    any = true;
                    break;
                }
            }
        }
        // Pixels per region edge and per chunk edge. For example, step 4 gives w = 128 and cell =
        // 4.
        int w = REGION / step;
        int cell = 16 / step;
        BlockState[] capStates = null;
        int[] capTints = null;
        int[] base = new int[w * w];
        short[] tops = step == 1 ? new short[w * w] : null;
        if (tops != null) {
            Arrays.fill(tops, Short.MIN_VALUE);
        }
        if (any) {
            var area = new Map2dArea(level, dim, rx * REGION, rz * REGION, rx * 32 - 1, rz * 32 - 1, 33, chunks, step);
            var writer = writers.get();
            var px = writer.computeGrid(env(variant), area, w, 0)[0];
            int[] heights = writer.lastHeights;
            boolean[] found = writer.lastFound;
            int[] firstY = writer.lastFirstY;
            // A full cap pass records the state and tint of each cell at the cap's Y.
            int capY = isCap(variant) ? variant - CAP_BASE : Integer.MIN_VALUE;
            if (capY != Integer.MIN_VALUE && step == 1) {
                capStates = new BlockState[w * w];
                capTints = new int[w * w];
            }
            var capPos = new BlockPos.MutableBlockPos();
            for (int cz = 0; cz < 32; cz++) {
                for (int cx = 0; cx < 32; cx++) {
                    if (chunks[(cz + 1) * 33 + cx + 1] == null) {
                        continue; // nothing seen: the cells stay 0
                    }
                    for (int z = 0; z < cell; z++) {
                        int row = (cz * cell + z) * w + cx * cell;
                        // The height grid is (w + 1) wide, with one border row and column before
                        // the region, hence the +1 offsets.
                        int hrow = (cz * cell + z + 1) * (w + 1) + cx * cell + 1;
                        for (int x = 0; x < cell; x++) {
                            int i = row + x;
                            // A cap pass paints only columns whose first block is at the cap's Y.
                            // All other cells stay 0 and transparent.
                            if (capY != Integer.MIN_VALUE && firstY[i] != capY) {
                                continue; // column not topped at the cap's Y
                            }
                            // Forced opaque so mipArea counts the cell as data.
                            base[i] = px[i] | 0xff000000;
                            if (capStates != null) {
                                int lx = cx * cell + x;
                                int lz = cz * cell + z;
                                BlockState state = area.state(lx, capY, lz);
                                capStates[i] = state;
                                capPos.set(rx * REGION + lx, capY, rz * REGION + lz);
                                BlockTone.Info info = BlockTone.info(state, level, capPos);
                                capTints[i] = info.tintIndex() >= 0
                                        ? BlockTone.tintColor(state, info, area, capPos)
                                        : -1;
                            }
                            // Unknown height stays Short.MIN_VALUE, not 0.
                            if (tops == null) {
                                continue;
                            }
                            int h = heights[hrow + x];
                            if (found[i] && h != Integer.MIN_VALUE) {
                                // Clamped to [-32767, 32767], so Short.MIN_VALUE keeps meaning
                                // unknown.
                                tops[i] = (short) Math.max(Short.MIN_VALUE + 1, Math.min(Short.MAX_VALUE, h));
                            }
                        }
                    }
                }
            }
        }
        // For example, step 1 gives l0 = base (512), l1 = mip (256), l2 = mip (128). Step 2 starts
        // at l1 = base (256). Step 4 yields only l2 = base (128).
        int[] l0 = step == 1 ? base : null;
        int[] l1 = step == 1 ? mip(base, REGION) : step == 2 ? base : null;
        int[] l2 = step == 4 ? base : mip(l1, REGION / 2);
        var data = new RegionData(l0, l1, l2, tops);
        data.capStates = capStates;
        data.capTints = capTints;
        // Lock order is always the region lock first, then the regionCache lock or the data array;
        // patchChunk and writeDirty follow the same order. A path that took them the other way
        // round could deadlock against a patch.
        synchronized (lock(rx, rz)) {
            remember(new RegionKey(rx, rz, variant), data);
            try {
                // The stamp was read before the chunks were gathered, so a source written during
                // the pass stays newer than the cache.
                storeFor(variant).writeRegion(rx, rz, stamp, l0, l1, l2, tops);
                if (variant == SURFACE) {
                    knownStamps.put(regionKey(rx, rz), stamp);
                    dirtyRegions.remove(regionKey(rx, rz)); // the full write supersedes pending patches
                }
            } catch (IOException e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] cannot write 2D cache for region {} {}", rx, rz, e);
            }
        }
        // Hand every tile of this region at levels 0 to 2 to the screen, if it wants it.
        for (int lvl = 0; lvl <= 2; lvl++) {
            // Tiles per region edge are 4, 2 and 1 at levels 0, 1 and 2. The global tile index is
            // rx * per + tx.
            int per = 4 >> lvl;
            for (int tz = 0; tz < per; tz++) {
                for (int tx = 0; tx < per; tx++) {
                    int gx = rx * per + tx;
                    int gz = rz * per + tz;
                    emit(data, lvl, gx, gz, variant);
                }
            }
        }
        invalidateAncestors(rx, rz, variant);
        long took = System.nanoTime() - started;
        // Same monitor as stats and computedRegions.
        synchronized (this) {
            computedRegions++;
            computeNanos += took;
        }
    }

    /** 2x2 reduction of a square grid; transparent pixels (alpha 0) are ignored. */
    static int[] mip(int[] src, int side) {
        // side must be even. For example, 512 becomes 256.
        int half = side / 2;
        int[] out = new int[half * half];
        mipArea(src, side, out, 0, 0, half, half);
        return out;
    }

    /** 2x2 reduction of the w x h output area at (ox, oz) of a grid into its half-size grid. */
    private static void mipArea(int[] src, int side, int[] out, int ox, int oz, int w, int h) {
        int half = side / 2;
        for (int z = oz; z < oz + h; z++) {
            for (int x = ox; x < ox + w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dz = 0; dz < 2; dz++) {
                    int row = (z * 2 + dz) * side + x * 2;
                    for (int dx = 0; dx < 2; dx++) {
                        int c = src[row + dx];
                        // Transparent samples are skipped and the rest averaged with truncation.
                        // For example, opaque reds 200 and 100 plus two holes give 150. The output
                        // alpha is always 0 or 255.
                        if (c >>> 24 != 0) {
                            r += (c >> 16) & 255;
                            g += (c >> 8) & 255;
                            b += c & 255;
                            n++;
                        }
                    }
                }
                out[z * half + x] = n == 0 ? 0 : 0xff000000 | (r / n << 16) | (g / n << 8) | (b / n);
            }
        }
    }

    /**
     * Re-renders one settled changed chunk, patches it into the cached surface region and
     * re-mips the area it covers. Without a cached region, the region is queued instead.
     */
    private void patchChunk(int cx, int cz, ChunkAccess[] around) {
        int rx = cx >> 5;
        int rz = cz >> 5;
        RegionData data = region(rx, rz, SURFACE);
        // Without a full cached surface, the whole region is queued instead. It runs in the
        // background lane while the map is closed.
        if (data == null || data.l0 == null || data.l1 == null) {
            needRegion(rx, rz, SURFACE, PRIO_PATCH, !mapOpen, 1);
            return;
        }
        var writer = writers.get();
        var px = writer.computeChunk(env(SURFACE), around, cx, cz, 0);
        int[] heights = writer.lastHeights;
        boolean[] found = writer.lastFound;
        // & 31 also works for negatives. For example, cx = -1 is local chunk 31 at block offset
        // 496.
        int lx = (cx & 31) * 16;
        int lz = (cz & 31) * 16;
        synchronized (lock(rx, rz)) {
            synchronized (data) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int i = (lz + z) * REGION + lx + x;
                        data.l0[i] = px[z * 16 + x] | 0xff000000;
                        // The chunk height grid is 17 wide, with one border row and column before
                        // the chunk.
                        int h = heights[(z + 1) * 17 + x + 1];
                        if (data.tops != null) {
                            data.tops[i] = found[z * 16 + x] && h != Integer.MIN_VALUE
                                    ? (short) Math.max(Short.MIN_VALUE + 1, Math.min(Short.MAX_VALUE, h))
                                    : Short.MIN_VALUE;
                        }
                    }
                }
                // Only the patched area is re-mipped.
                mipArea(data.l0, REGION, data.l1, lx / 2, lz / 2, 8, 8);
                mipArea(data.l1, REGION / 2, data.l2, lx / 4, lz / 4, 4, 4);
            }
            // Set under the region lock, so writeDirty sees the patch and the flag together.
            dirtyRegions.put(regionKey(rx, rz), Boolean.TRUE); // written to disk by flushDirty
        }
        // Level-0 tiles span 8 chunks and level-1 tiles span 16. Level 2 is the region.
        emit(data, 0, cx >> 3, cz >> 3, SURFACE);
        emit(data, 1, cx >> 4, cz >> 4, SURFACE);
        emit(data, 2, rx, rz, SURFACE);
    }

    /** Writes patched regions to disk in a background job. */
    private void flushDirty() {
        if (dirtyRegions.isEmpty()) {
            return;
        }
        List<Long> keys = new ArrayList<>(dirtyRegions.keySet());
        submit(new Job(PRIO_PATCH, true) {
            @Override
            public void run() {
                for (long key : keys) {
                    writeDirty((int) (key >> 32), (int) key);
                }
            }
        });
    }

    private void writeDirty(int rx, int rz) {
        long stamp;
        synchronized (lock(rx, rz)) { // never snapshot the arrays while a patch splices them
            // The flag is cleared under the lock, so a later patch sets it again and gets its own
            // write.
            if (dirtyRegions.remove(regionKey(rx, rz)) == null) {
                return; // already written
            }
            RegionData data;
            synchronized (regionCache) {
                data = regionCache.get(new RegionKey(rx, rz, SURFACE));
            }
            if (data == null) {
                return; // evicted from the cache
            }
            try {
                stamp =
                        Math.max(0, knownStamps.getOrDefault(regionKey(rx, rz), sourceStamp(rx, rz)));
                synchronized (data) { // keep the arrays still while writing
                    store.writeRegion(rx, rz, stamp, data.l0, data.l1, data.l2, data.tops);
                }
            } catch (IOException e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] cannot write 2D cache for region {} {}", rx, rz, e);
            }
        }
        // Overviews above are dropped only once the patched region is written, not on each patch.
        invalidateAncestors(rx, rz, SURFACE);
    }

    /** Drops the overview tiles (levels 3 to 7) above a changed region. */
    private void invalidateAncestors(int rx, int rz, int variant) {
        for (int lvl = 3; lvl <= MAX_LEVEL; lvl++) {
            // A level-3 tile covers 2x2 regions and a level-7 tile covers 32x32.
            int tx = rx >> (lvl - 2);
            int tz = rz >> (lvl - 2);
            // Bump BEFORE dropping: a worker between its read and its store then sees the new
            // generation and declines to cache what it read (see overview()).
            var key = new LevelKey(lvl, tx, tz, variant);
            // The generation is bumped before the cache entry and disk page are dropped. An
            // overview() that read its children before this point then finds a changed generation
            // and does not store its result.
            overviewGen.merge(key, 1, Integer::sum);
            synchronized (overviewCache) {
                overviewCache.remove(key);
            }
            storeFor(variant).deleteOverview(lvl, tx, tz);
            if (tiles.wants(lvl, tx, tz, variant)) {
                ready.add(new Ready(lvl, tx, tz, variant, null, true));
            }
        }
    }

    /** A coarse tile assembled from its four children; missing children leave holes. */
    private int[] overview(int lvl, int tx, int tz, int variant, double priority) {
        var key = new LevelKey(lvl, tx, tz, variant);
        synchronized (overviewCache) {
            int[] px = overviewCache.get(key);
            if (px != null) {
                return px;
            }
        }
        int[] cached = storeFor(variant).readOverview(lvl, tx, tz);
        if (cached != null) {
            rememberOverview(key, cached);
            return cached;
        }
        // Read before any child, so a change during assembly shows up as a different value at the
        // check below.
        int gen = overviewGen.getOrDefault(key, 0);
        int[] out = new int[W * W];
        boolean any = false;
        for (int dz = 0; dz < 2; dz++) {
            for (int dx = 0; dx < 2; dx++) {
                int[] child = null;
                if (lvl == 3) {
                    int rx = tx * 2 + dx;
                    int rz = tz * 2 + dz;
                    RegionData data = region(rx, rz, variant);
                    child = data == null ? null : data.l2;
                    // Missing regions with a source are queued; layers need only a coarse pass here.
                    if (data == null && hasSource(rx, rz)) {
                        // The +1e6 makes the children of overviews queue behind direct tile
                        // requests of similar priority.
                        needRegion(
                                rx,
                                rz,
                                variant,
                                priority + 1e6,
                                false,
                                variant == SURFACE ? 1 : 4);
                    }
                } else {
                    child = overview(lvl - 1, tx * 2 + dx, tz * 2 + dz, variant, priority);
                }
                if (child == null) {
                    continue; // stays a hole
                }
                any = true;
                int[] half = new int[(W / 2) * (W / 2)];
                mipArea(child, W, half, 0, 0, W / 2, W / 2);
                for (int z = 0; z < W / 2; z++) {
                    // The child's 64x64 reduction goes into quadrant (dx, dz) of the 128x128 tile.
                    System.arraycopy(half, z * (W / 2), out, (dz * W / 2 + z) * W + dx * W / 2, W / 2);
                }
            }
        }
        // Cached only if no child changed meanwhile; written to disk only if not empty.
        if (overviewGen.getOrDefault(key, 0) == gen) {
            rememberOverview(key, out);
            if (any) {
                try {
                    storeFor(variant).writeOverview(lvl, tx, tz, out);
                } catch (IOException e) {
                    VoxyMapClient.LOGGER.debug("[VoxyMap] cannot write overview", e);
                }
            }
        }
        return out;
    }

    /** Bounded to 600 entries, least recently used out first. */
    private void rememberOverview(LevelKey key, int[] px) {
        synchronized (overviewCache) {
            overviewCache.put(key, px);
            // 600 tiles of 128 * 128 * 4 bytes come to about 37.5 MiB.
            while (overviewCache.size() > 600) {
                var it = overviewCache.entrySet().iterator();
                it.next();
                it.remove();
            }
        }
    }

    // ---------- prebuild (drains in the background QUEUE) ----------

    /**
     * Rescans Bobby's files and queues every region whose source is newer than the cache,
     * nearest the player first, as background work.
     */
    private void rescanAndPrebuild() {
        try {
            source.rescan(0);
            double px = mc.player == null ? 0 : mc.player.getX();
            double pz = mc.player == null ? 0 : mc.player.getZ();
            List<long[]> stale = new ArrayList<>();
            for (var e : source.regions().entrySet()) {
                int rx = BobbySource.keyX(e.getKey());
                int rz = BobbySource.keyZ(e.getKey());
                if (isStale(rx, rz)) {
                    double dx = rx * 512.0 + 256 - px;
                    double dz = rz * 512.0 + 256 - pz;
                    // Squared distance from the region centre (+256 blocks) to the player. It
                    // becomes the priority offset in blocks, so nearer regions run first.
                    stale.add(new long[] {rx, rz, (long) (dx * dx + dz * dz)});
                }
            }
            stale.sort((a, b) -> Long.compare(a[2], b[2]));
            for (long[] s : stale) {
                needRegion((int) s[0], (int) s[1], SURFACE, PRIO_PREBUILD + Math.sqrt(s[2]), true, 1);
            }
            if (!stale.isEmpty()) {
                VoxyMapClient.LOGGER.info(
                        "[VoxyMap] 2D map: {} of {} Bobby regions need (re)building",
                        stale.size(),
                        source.regions().size());
            }
        } finally {
            // Cleared even if the scan throws, so later ticks can rescan.
            rescanning = false;
        }
    }

    // ---------- diagnostics ----------

    public synchronized String stats() {
        return String.format(
                Locale.ROOT,
                "req=%d null=%d px=%d fgReg=%d emit=%d regions=%d avg=%.0fms queue=%d",
                dbgRequests.get(),
                dbgNull.get(),
                dbgPixels.get(),
                dbgFgRegions.get(),
                dbgEmit.get(),
                computedRegions,
                computedRegions == 0 ? 0 : computeNanos / 1e6 / computedRegions,
                pool.getQueue().size() + background.getQueue().size());
    }

    /** Regions this engine has computed. */
    public synchronized int computedRegions() {
        return computedRegions;
    }

    /** Jobs queued or running in the foreground pool, plus jobs queued in the background. */
    public int queued() {
        return pool.getQueue().size() + pool.getActiveCount() + background.getQueue().size();
    }

    // ---------- lifecycle ----------

    private void close() {
        // Runs before the caches are cleared below: writeDirty takes its data from regionCache, so
        // after the clear a patched region would not be written.
        flushDirtyNow(); // synchronous: patched regions reach the disk
        closed = true;
        // Queued jobs are dropped. A job already running finishes, but new submissions and wrapped
        // jobs check closed first.
        pool.shutdownNow();
        background.shutdownNow();
        tiles.close();
        synchronized (regionCache) {
            regionCache.clear();
        }
        synchronized (parsedCache) {
            parsedCache.clear();
        }
    }

    private void flushDirtyNow() {
        for (long key : new ArrayList<>(dirtyRegions.keySet())) {
            writeDirty((int) (key >> 32), (int) key);
        }
    }
}
