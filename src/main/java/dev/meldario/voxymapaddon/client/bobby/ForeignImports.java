package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.compat.MinecraftCompat;
import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.map.MapWorlds;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/**
 * Imports the Bobby caches of dimensions other than the one being played into Voxy, one batch of
 * region files at a time.
 *
 * <p>Each batch is staged, handed to a Voxy import and tracked until that import is no longer
 * busy; finished regions are noted in the {@link ImportLedger}. The dimension shown on the map
 * goes first and gets larger batches while the map is open. The others are only worked on while
 * {@link BobbyToVoxy} is idle.
 */
public final class ForeignImports {
    /** Regions per batch while the map of that dimension is on screen. */
    private static final int BATCH_SHOWN = 80;
    /** Regions per batch while nobody is watching. */
    private static final int BATCH_BACKGROUND = 16;
    /**
     * Pause between batches while the map is open: one second.
     */
    private static final long PAUSE_MAP_NANOS = 1_000_000_000L;
    /**
     * Pause between batches during play, and before the first batch after a level change: six
     * seconds.
     */
    private static final long PAUSE_PLAY_NANOS = 6_000_000_000L;
    /**
     * Each batch is staged in its own numbered subfolder of this folder under the game directory.
     */
    private static final String STAGING = "import-staging-other";

    /**
     * Import state of one dimension. It is complete once nothing is pending or there is no cache
     * to import.
     */
    private static final class Job {
        final WorldKey key;
        final WorldId id;
        List<BobbySource.RegionFile> pending;
        boolean complete;

        Job(WorldKey key) {
            this.key = key;
            this.id = new WorldId(ResourceKey.create(Registries.DIMENSION, key.dimension()), key.seedHash());
        }
    }

    /**
     * Cleared on every level change, so pending lists are read from the ledger again.
     */
    private static final Map<WorldKey, Job> JOBS = new HashMap<>();
    private static Object level;
    private static Job running;
    /**
     * The running fields describe the one batch in flight. They are set together and cleared
     * together.
     */
    private static List<BobbySource.RegionFile> runningFiles = List.of();
    private static WorldEngine runningEngine;
    private static Object runningInstance;
    private static String runningFolder;
    /**
     * Never reset, so leftover staging folders are removed only on the first tick that has a
     * level.
     */
    private static boolean stagingCleaned;
    private static int batchSeq;
    private static long nextAt;
    /** Earliest time after a failed batch at which any dimension may start again. */
    private static long retryAt;

    /** The dimension the player looked at last and should get first turn. */
    private static WorldKey priority;
    private static int priorityRx;
    private static int priorityRz;

    private ForeignImports() {
    }

    /**
     * Let the map decide which dimension imports first, starting from the given block position.
     * The next tick may start a batch right away.
     */
    public static void prioritize(WorldKey key, double x, double z) {
        priority = key;
        // Floor, then shift by 9, turns blocks into 512-block regions and rounds down for
        // negatives: x = -1.5 gives -2 >> 9 = -1, and x = 1024 gives 2.
        priorityRx = (int) Math.floor(x) >> 9;
        priorityRz = (int) Math.floor(z) >> 9;
        // A zero deadline lets the next tick start a batch without waiting out the pause.
        nextAt = 0L;
    }

    static WorldIdentifier identifier(WorldKey key) {
        // The dimension id is used both as the level key and as the dimension type key.
        return new WorldIdentifier(ResourceKey.create(Registries.DIMENSION, key.dimension()), key.seedHash(),
                ResourceKey.create(Registries.DIMENSION_TYPE, key.dimension()));
    }

    /** Extent of a dimension's cached map in regions. Zero when there is none. */
    static int extent(Minecraft mc, WorldKey key) {
        BobbySource source = BobbySource.locate(mc.gameDirectory.toPath(), key);
        if (!source.present()) {
            return 0;
        }
        source.rescan(0L);
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (long k : source.regions().keySet()) {
            minX = Math.min(minX, BobbySource.keyX(k));
            maxX = Math.max(maxX, BobbySource.keyX(k));
            minZ = Math.min(minZ, BobbySource.keyZ(k));
            maxZ = Math.max(maxZ, BobbySource.keyZ(k));
        }
        // With no regions minX stays above maxX, which gives 0. Regions x -2..3 and z 0..1 give
        // max(5, 1) + 1 = 6.
        return minX > maxX ? 0 : Math.max(maxX - minX, maxZ - minZ) + 1;
    }

    public static void tick(Minecraft mc) {
        // A new level cancels the batch in flight, forgets all jobs and waits six seconds before
        // the first batch.
        if (mc.level != level) {
            stop(mc);
            level = mc.level;
            JOBS.clear();
            nextAt = System.nanoTime() + PAUSE_PLAY_NANOS;
            retryAt = 0L;
        }
        if (mc.level == null || VoxyImports.cancelling()) {
            return;
        }
        try {
            long now = System.nanoTime();
            if (!stagingCleaned) {
                stagingCleaned = true;
                BobbyToVoxy.cleanStaging(mc.gameDirectory.toPath(), STAGING);
            }
            if (running != null) {
                VoxyImports.Status status = VoxyImports.status(runningEngine, runningInstance);
                // Only one batch runs at a time, so nothing new starts while Voxy is busy.
                if (status == VoxyImports.Status.BUSY) {
                    return;
                }
                // Only a finished batch goes into the ledger. Any other outcome drops it, and its
                // regions stay pending to be picked again.
                if (status == VoxyImports.Status.DONE) {
                    ImportLedger.record(mc, running.id, runningFiles);
                    running.pending.removeAll(runningFiles);
                    if (running.pending.isEmpty()) {
                        running.complete = true;
                        VoxyMapClient.LOGGER.info("[VoxyMap] Bobby cache of {} is fully in Voxy", running.key.dimension());
                    }
                }
                // The staging folder is removed whatever the outcome.
                BobbyToVoxy.cleanStaging(mc.gameDirectory.toPath(), runningFolder);
                running = null;
                runningFiles = List.of();
                runningEngine = null;
                runningFolder = null;
            }
            boolean onMap = MinecraftCompat.currentScreen(mc) instanceof MapScreen;
            Job job = pick(mc, onMap);
            if (job == null) {
                return;
            }
            boolean shown = job.key.equals(priority) && onMap;
            // The dimension on screen skips the pause so the open map fills quickly, but still
            // waits out the backoff after a failure.
            if (now < retryAt || (!shown && now < nextAt)) {
                return;
            }
            // The prioritized dimension starts from the place the map asked for, the others from
            // the player's position in them. The regions closest to that place go first.
            int rx;
            int rz;
            if (job.key.equals(priority)) {
                rx = priorityRx;
                rz = priorityRz;
            } else {
                int[] anchor = anchor(mc, job.key);
                rx = anchor[0];
                rz = anchor[1];
            }
            int fromRx = rx;
            int fromRz = rz;
            List<BobbySource.RegionFile> order = new ArrayList<>(job.pending);
            // The sort runs on a copy so job.pending keeps its order. The nearest regions fill the
            // batch.
            order.sort(Comparator.comparingInt(f -> BobbyToVoxy.distance(f, fromRx, fromRz)));
            List<BobbySource.RegionFile> part = new ArrayList<>(order.subList(0,
                    Math.min(order.size(), shown ? BATCH_SHOWN : BATCH_BACKGROUND)));
            String folder = STAGING + "/" + (++batchSeq);
            List<BobbyToVoxy.Batch> staged = BobbyToVoxy.stage(mc.gameDirectory.toPath(), part, folder);
            // Nothing could be staged, so try again in 30 seconds.
            if (staged.isEmpty()) {
                BobbyToVoxy.cleanStaging(mc.gameDirectory.toPath(), folder);
                nextAt = retryAt = now + 30_000_000_000L;
                return;
            }
            WorldEngine engine = identifier(job.key).getOrCreateEngine();
            // Only the first staged batch is started. Only its files are recorded when it
            // finishes, so regions in other staged batches stay pending.
            BobbyToVoxy.Batch batch = staged.get(0);
            // Captured before the start so later status checks compare against the instance that
            // was current at the start.
            Object instanceNow = VoxyImports.instance();
            if (VoxyImports.start(engine, mc.level, batch.dir().toFile(), !shown)) {
                running = job;
                runningFiles = batch.files();
                runningEngine = engine;
                runningInstance = instanceNow;
                runningFolder = folder;
                nextAt = now + (onMap ? PAUSE_MAP_NANOS : PAUSE_PLAY_NANOS);
            } else {
                BobbyToVoxy.cleanStaging(mc.gameDirectory.toPath(), folder);
                // Voxy refused the start, so the staged copy is dropped and a retry follows after
                // one second.
                nextAt = retryAt = now + PAUSE_MAP_NANOS;
            }
        } catch (LinkageError | RuntimeException e) {
            // Any failure cancels the batch in flight and backs off for a minute.
            VoxyMapClient.LOGGER.warn("[VoxyMap] Background import of another dimension into Voxy failed", e);
            stop(mc);
            nextAt = retryAt = System.nanoTime() + 60_000_000_000L;
        }
    }

    /** The prioritized dimension first; the others only while the own import is idle. */
    private static Job pick(Minecraft mc, boolean onMap) {
        if (priority != null) {
            Job job = job(mc, priority);
            if (job != null && !job.complete) {
                return job;
            }
        }
        if (!BobbyToVoxy.idle()) {
            return null;
        }
        WorldKey here = WorldKey.of(mc, mc.level);
        for (MapWorlds.Entry entry : MapWorlds.list()) {
            // Skips the dimension being played and list entries with no cached regions.
            if (entry.current() || entry.key().equals(here) || entry.regions() <= 0) {
                continue;
            }
            Job job = job(mc, entry.key());
            if (job != null && !job.complete) {
                return job;
            }
        }
        return null;
    }

    /**
     * Built once per level. Pending regions are the cache minus the ledger, and a missing cache
     * counts as already complete.
     */
    private static Job job(Minecraft mc, WorldKey key) {
        Job job = JOBS.get(key);
        if (job != null) {
            return job;
        }
        job = new Job(key);
        BobbySource source = BobbySource.locate(mc.gameDirectory.toPath(), key);
        if (!source.present()) {
            job.pending = new ArrayList<>();
            job.complete = true;
        } else {
            source.rescan(0L);
            job.pending = new ArrayList<>(ImportLedger.pending(mc, job.id, source.regions().values()));
            job.complete = job.pending.isEmpty();
            if (!job.complete) {
                VoxyMapClient.LOGGER.info("[VoxyMap] {} Bobby regions of {} are not in Voxy yet",
                        job.pending.size(), key.dimension());
            }
        }
        JOBS.put(key, job);
        return job;
    }

    /**
     * Region coordinates of the player as seen in the target dimension: Overworld and Nether are
     * 1:8, the End starts at its origin.
     */
    private static int[] anchor(Minecraft mc, WorldKey key) {
        double x = mc.player == null ? 0 : mc.player.getX();
        double z = mc.player == null ? 0 : mc.player.getZ();
        String path = key.dimension().getPath();
        String here = mc.level.dimension().identifier().getPath();
        if ("the_end".equals(path)) {
            x = 0;
            z = 0;
        } else if ("the_nether".equals(path) && !"the_nether".equals(here)) {
            x /= 8;
            z /= 8;
        } else if (!"the_nether".equals(path) && "the_nether".equals(here)) {
            x *= 8;
            z *= 8;
        }
        return new int[] {(int) Math.floor(x) >> 9, (int) Math.floor(z) >> 9};
    }

    /**
     * Cancelling finishes asynchronously. The folder is copied into a local because runningFolder
     * is cleared right after, and the callback still needs it to remove the staging copy.
     */
    private static void stop(Minecraft mc) {
        Path gameDir = mc.gameDirectory.toPath();
        if (running != null && runningEngine != null) {
            String folder = runningFolder;
            VoxyImports.cancelAsync(runningEngine, () -> BobbyToVoxy.cleanStaging(gameDir, folder));
        }
        running = null;
        runningFiles = List.of();
        runningEngine = null;
        runningFolder = null;
    }
}
