/*
 * Imports cached region files into Voxy's world engine in batches on each client tick, and widens
 * Voxy's render distance while the map camera is active. All state is static and is reset whenever
 * the client level changes. scan locates the source, drops regions the ImportLedger already holds,
 * sorts the rest by distance from the player, and stage links or copies them into numbered
 * folders. tick then starts one batch at a time through VoxyImports and waits while it is BUSY.
 * DONE batches go to the ledger and other outcomes retry the batch; the staging folder is deleted
 * once the queue drains.
 */
package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BobbyToVoxy {
    private BobbyToVoxy() {}

    /**
     * Files per staging folder: 170 pending files make folders 0, 1 and 2 holding 80, 80 and 10.
     */
    private static final int BATCH = 80;
    record Batch(Path dir, List<BobbySource.RegionFile> files) {}
    /**
     * Empty both before a scan and after finishing; done tells the two cases apart.
     */
    private static List<Batch> queue = List.of();
    /**
     * Index of the next batch to start; while a batch runs, it already points past that batch.
     */
    private static int next;
    private static Batch running;
    /** The Voxy instance that {@link #running} was handed to. */
    private static Object runningInstance;
    /**
     * Wall-clock milliseconds before which scan does nothing; 0 lets it run at once.
     */
    private static long scanAt;
    /**
     * Once set, it stays set until the level changes, so cache files added later in the same level
     * are not queued.
     */
    private static boolean done;
    private static ClientLevel level;
    private static int total;
    /** Extent (regions across) of the located cache, from the last scan. */
    private static int extentRegions;
    /** Region bounding box of the located cache, from the last scan. */
    private static int minRx, maxRx, minRz, maxRz;
    /** True once the watcher found no cache source for this world (nothing to import). */
    private static boolean sourceMissing;

    /** Import finished or no source to import, and no batch is running. */
    public static boolean idle() {
        return (done || sourceMissing) && running == null;
    }

    public static void init() {
            ClientTickEvents.END_CLIENT_TICK.register(BobbyToVoxy::tick);
    }

    private static void reset(ClientLevel newLevel) {
        // Cancel a batch still running for the previous level.
        if (running != null && level != null) {
            try {
                WorldEngine old = WorldIdentifier.ofEngineNullable(level);
                if (old != null) VoxyImports.cancelAsync(old, null);
            } catch (LinkageError | RuntimeException ignored) {
                // Voxy absent or engine-less level: nothing to cancel.
            }
        }
        sourceMissing = false;
        level = newLevel;
        queue = List.of();
        next = 0;
        running = null;
        total = 0;
        extentRegions = 0;
        // Setting the hold to now ends any map-distance hold, because the check `now - holdUntil <
        // 0` fails from then on.
        holdUntil = System.nanoTime();
        done = newLevel == null;
        scanAt = 0;
    }

    private static void tick(Minecraft mc) {
        // Compared by identity, before the null check, so leaving a world also cancels and clears.
        if (mc.level != level) reset(mc.level);
        if (level == null) {
            // Forces applyMapDistance to re-baseline against the next render system.
            appliedTo = null;
            return;
        }
        try {
            VoxyInstance voxy = VoxyCommon.getInstance();
            // Without a Voxy instance neither the distance adjustment nor the import runs.
            if (voxy == null) return;

            applyMapDistance();

            // scan may return early because of its throttle or a missing source, leaving the queue
            // empty so later ticks try again.
            if (queue.isEmpty() && !done) {
                scan(mc);
                return;
            }
            if (queue.isEmpty()) return;

            WorldEngine engine = WorldIdentifier.ofEngine(level);
            if (engine == null) return;

            // A batch's outcome is read before anything else starts, so only one batch is ever
            // handed to Voxy.
            if (running != null) {
                VoxyImports.Status st = VoxyImports.status(engine, runningInstance);
                if (st == VoxyImports.Status.BUSY) return;
                if (st == VoxyImports.Status.DONE) ImportLedger.record(mc, WorldId.of(level), running.files());
                // Not completed: redo the same batch.
                else next = Math.max(0, next - 1);
                running = null;
            }
            if (next >= queue.size()) {
                VoxyMapClient.LOGGER.info("[VoxyMap] Bobby cache imported into Voxy.");
                cleanStaging(mc.gameDirectory.toPath());
                queue = List.of();
                done = true;
                return;
            }
            Batch batch = queue.get(next);
            // Captured before start so the status check compares against the instance this batch
            // was given.
            Object target = VoxyImports.instance();
            // When start returns false nothing changes, and the same batch is tried on the next
            // tick.
            boolean started = VoxyImports.start(engine, level, batch.dir().toFile(), false);
            if (started) {
                runningInstance = target;
                running = batch;
                next++;
            }
        } catch (LinkageError | RuntimeException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Bobby cache import into Voxy failed", e);
            queue = List.of();
            done = true;
        }
    }

    private static void scan(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (now < scanAt) return;
        // Throttles scans to one every five seconds of wall-clock time.
        scanAt = now + 5000;

        // Never queue behind an import that is still being cancelled.
        if (VoxyImports.cancelling()) return;
        BobbySource source = BobbySource.locate(mc.gameDirectory.toPath(), WorldKey.of(mc, level));
        if (!source.present()) {
            // Leaves done false so that scanning repeats, while idle() still reports true.
            sourceMissing = true;
            return;
        }
        sourceMissing = false;
        source.rescan(0);
        extentRegions = extent(source);
        List<BobbySource.RegionFile> pending = ImportLedger.pending(mc, WorldId.of(level), source.regions().values());
        // A region spans 512 blocks; flooring before the shift keeps negatives right, so x = -0.5
        // gives region -1.
        int playerRx = mc.player == null ? 0 : (int) Math.floor(mc.player.getX()) >> 9;
        int playerRz = mc.player == null ? 0 : (int) Math.floor(mc.player.getZ()) >> 9;
        // Squared distance; files whose names do not parse sort last.
        pending.sort(Comparator.comparingInt(f -> distance(f, playerRx, playerRz)));
        queue = stage(mc.gameDirectory.toPath(), pending);
        next = 0;
        // Counts every pending file, including any whose batch failed to stage.
        total = pending.size();
        if (queue.isEmpty()) {
            done = true;
            return;
        }
        VoxyMapClient.LOGGER.info("[VoxyMap] Importing Bobby regions into Voxy: {} regions in {} batches", total, queue.size());
    }

    /**
     * Splits `r.-1.3.mca` into r, -1, 3 and mca; against region (0, 0) it returns 1 + 9 = 10.
     */
    static int distance(BobbySource.RegionFile file, int rx, int rz) {
        String name = file.path().getFileName().toString();
        String[] parts = name.split("\\.");
        if (parts.length < 4) return Integer.MAX_VALUE;
        try {
            int dx = Integer.parseInt(parts[1]) - rx;
            int dz = Integer.parseInt(parts[2]) - rz;
            return dx * dx + dz * dz;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Also stores the bounding box in the min and max fields. For rx from -2 to 1 and rz fixed at
     * 0, it returns max(3, 0) + 1 = 4. An empty index returns 0 and leaves the box unchanged.
     */
    private static int extent(BobbySource source) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        if (source.regions().isEmpty()) return 0;
        for (long key : source.regions().keySet()) {
            int rx = BobbySource.keyX(key), rz = BobbySource.keyZ(key);
            minX = Math.min(minX, rx); maxX = Math.max(maxX, rx);
            minZ = Math.min(minZ, rz); maxZ = Math.max(maxZ, rz);
        }
        minRx = minX; maxRx = maxX; minRz = minZ; maxRz = maxZ;
        return Math.max(maxX - minX, maxZ - minZ) + 1;
    }

    private static List<Batch> stage(Path gameDir, List<BobbySource.RegionFile> files) {
        return stage(gameDir, files, "import-staging");
    }

    static List<Batch> stage(Path gameDir, List<BobbySource.RegionFile> files, String folder) {
        // Clears the old staging tree first, so leftover files from an earlier run cannot join a
        // batch.
        cleanStaging(gameDir, folder);
        Path root = gameDir.resolve("voxymapaddon").resolve(folder);
        List<Batch> result = new ArrayList<>();
        int from = 0, n = 0;
        while (from < files.size()) {
            List<BobbySource.RegionFile> part = new ArrayList<>(files.subList(from, Math.min(files.size(), from + BATCH)));
            Path dir = root.resolve(Integer.toString(n));
            try {
                Files.createDirectories(dir);
                for (BobbySource.RegionFile f : part) {
                    Path target = dir.resolve(f.path().getFileName().toString());
                    try {
                        // A hard link avoids copying region data. Copying is the fallback and
                        // replaces any target already present.
                        Files.createLink(target, f.path());
                    } catch (IOException | UnsupportedOperationException | SecurityException e) {
                        Files.copy(f.path(), target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                result.add(new Batch(dir, part));
            } catch (IOException e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Could not stage Bobby regions", e);
            }
            from += BATCH;
            n++;
        }
        return result;
    }

    private static void cleanStaging(Path gameDir) {
        cleanStaging(gameDir, "import-staging");
    }

    static void cleanStaging(Path gameDir, String folder) {
        Path root = gameDir.resolve("voxymapaddon").resolve(folder);
        if (!Files.isDirectory(root)) return;
        try (var walk = Files.walk(root)) {
            // Reverse path order deletes children before their parent directory, and failed
            // deletes are ignored. Deleting a hard link leaves the cache file itself untouched.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** Upper bound on the render distance applied for the map. */
    private static final int MAX_DISTANCE = 64;
    /** How long the map distance holds after the map camera was last active. */
    private static final long HOLD_NANOS = 5 * 60 * 1_000_000_000L;
    /**
     * The user's own setting as of the last re-baseline; -1 until a render system has been seen.
     */
    private static float configDistance = -1;
    /**
     * The last distance written to the config and the render system; -1 forces the next write.
     */
    private static float appliedDistance = -1;
    private static long holdUntil = System.nanoTime();
    /** Largest distance the current camera travel needed, sticky like the hold. */
    private static float sessionNeed;
    /** Render system whose configured distance was last baselined. */
    private static VoxyRenderSystem appliedTo;

    /**
     * Extent (regions across) of cached terrain set from outside this class;
     * counts toward the map distance alongside this world's own cache.
     */
    static volatile int foreignExtent;

    /**
     * While the map camera is active, grows Voxy's render distance to cover
     * the camera's displacement from its anchor. The largest needed value
     * holds for {@link #HOLD_NANOS}; past that hold the configured distance
     * wins again.
     */
    private static void applyMapDistance() {
        VoxyRenderSystem system = IVoxyRenderSystemHolder.getNullable();
        VoxyConfig config = VoxyConfig.CONFIG;
        if (system == null || config == null) {
            appliedTo = null;
            return;
        }
        if (system != appliedTo) {
            // A render system not seen before: re-baseline the user's setting, unless the config
            // still holds the distance applied here (a swap rebuilds the render system).
            appliedTo = system;
            // If the config still equals the distance written here, it is left as the baseline
            // rather than adopted as the user's value.
            if (config.sectionRenderDistance != appliedDistance) configDistance = config.sectionRenderDistance;
            appliedDistance = -1;
        }
        long now = System.nanoTime();
        if (VoxyMapCameraController.isActive() && Math.max(extentRegions, foreignExtent) > 0) {
            holdUntil = now + HOLD_NANOS;
            double dx = VoxyMapCameraController.cameraX() - VoxyMapCameraController.centerX();
            double dy = VoxyMapCameraController.cameraY() - VoxyMapCameraController.centerY();
            double dz = VoxyMapCameraController.cameraZ() - VoxyMapCameraController.centerZ();
            // Scales the camera displacement by 2.2 and adds 512 blocks. A 1000-block offset gives
            // 2712, and ceil(2712 / 512) + 1 = 7.
            double reach = Math.sqrt(dx * dx + dy * dy + dz * dz) * 2.2 + 8 * 64;
            float need = (float) Math.ceil(reach / 512d) + 1;
            sessionNeed = Math.max(sessionNeed, need);
        }
        int extentNow = Math.max(extentRegions, foreignExtent);
        // Compares a difference rather than raw values so that nanoTime wraparound is handled.
        boolean map = extentNow > 0 && now - holdUntil < 0;
        if (!map) sessionNeed = 0;
        // With a configured 16 and an extent of 40, the cap is 40: a need of 7 keeps 16, and a
        // need of 50 is cut to 40. The cap never exceeds 64.
        float cap = Math.min(MAX_DISTANCE, Math.max(configDistance, extentNow));
        float wanted = map ? Math.min(cap, Math.max(configDistance, sessionNeed)) : configDistance;
        // Writes to the config and the render system only when the value changes.
        if (wanted != appliedDistance) {
            appliedDistance = wanted;
            config.sectionRenderDistance = wanted;
            system.setRenderDistance(wanted);
        }
    }
}
