package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import me.cortex.voxy.client.ICheekyClientChunkCache;
import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Feeds the chunks the server itself delivers straight into Voxy while Bobby is installed.
 *
 * <p>Newly loaded chunks are ingested after a short wait, a few per tick. Opening the map queues
 * every loaded chunk around the player once more.
 */
public final class LiveIngest {
    /** Ticks a newly loaded chunk waits before it is ingested. */
    private static final int SETTLE_TICKS = 40;
    /**
     * Ticks a rejected chunk waits before it is tried again.
     */
    private static final int RETRY_TICKS = 60;
    /**
     * At most this many ingest attempts per tick.
     */
    private static final int PER_TICK = 2;
    /**
     * Attempts in total, first try included: attempts 0 to 3 run, and a fourth rejection is not
     * queued again.
     */
    private static final int MAX_ATTEMPTS = 4;

    private record Pending(int x, int z, long due, int attempts) {
    }

    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    private static final Map<Long, Long> KNOWN = new HashMap<>();
    private static ClientLevel level;
    private static boolean mapWasOpen;
    /**
     * Counts client ticks and is never reset. Every due value is measured against it.
     */
    private static long tick;

    private LiveIngest() {
    }

    public static void init() {
        // Only needed alongside Bobby.
        if (!FabricLoader.getInstance().isModLoaded("bobby")) {
            return;
        }
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // Chunks of other levels, and chunks the cache does not hold at their position, are
            // not queued.
            if (world == Minecraft.getInstance().level && isReal(world, chunk)) {
                QUEUE.add(new Pending(chunk.getPos().x(), chunk.getPos().z(), tick + SETTLE_TICKS, 0));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(LiveIngest::tick);
    }

    /** Whether the loaded chunk is the one the client chunk cache actually holds at its position. */
    private static boolean isReal(ClientLevel world, LevelChunk chunk) {
        // False when the chunk source is not Voxy's cache.
        return world.getChunkSource() instanceof ICheekyClientChunkCache cache
                && cache.voxy$cheekyGetChunk(chunk.getPos().x(), chunk.getPos().z()) == chunk;
    }

    private static void tick(Minecraft mc) {
        tick++;
        // A new level drops every queued chunk of the old one.
        if (mc.level != level) {
            level = mc.level;
            QUEUE.clear();
            KNOWN.clear();
            mapWasOpen = false;
        }
        if (level == null || !(level.getChunkSource() instanceof ICheekyClientChunkCache cache)) {
            return;
        }
        // Opening the map queues every loaded chunk around the player once.
        boolean mapOpen = VoxyMapCameraController.isActive();
        if (mapOpen && !mapWasOpen && mc.player != null) {
            int px = mc.player.chunkPosition().x();
            int pz = mc.player.chunkPosition().z();
            // At least radius 2. A render distance of 12 checks 25 x 25 = 625 positions.
            int radius = Math.max(2, mc.options.getEffectiveRenderDistance());
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (cache.voxy$cheekyGetChunk(px + dx, pz + dz) != null) {
                        QUEUE.add(new Pending(px + dx, pz + dz, tick, 0));
                    }
                }
            }
        }
        mapWasOpen = mapOpen;
        int budget = PER_TICK;
        // Looks at each queued entry at most once per tick, so entries that are not due yet and
        // get put back cannot loop forever.
        int guard = QUEUE.size();
        while (budget > 0 && guard-- > 0) {
            Pending job = QUEUE.poll();
            if (job == null) {
                break;
            }
            // A chunk that is not due goes to the back of the queue without using the budget.
            if (job.due() > tick) {
                QUEUE.add(job);
                continue;
            }
            LevelChunk chunk = cache.voxy$cheekyGetChunk(job.x(), job.z());
            if (chunk == null) {
                // A chunk unloaded in the meantime is dropped without using the budget.
                continue;
            }
            budget--;
            boolean accepted;
            try {
                accepted = VoxelIngestService.tryAutoIngestChunk(chunk);
            } catch (LinkageError | RuntimeException e) {
                VoxyMapClient.LOGGER.debug("[VoxyMap] live ingest failed for {}", new ChunkPos(job.x(), job.z()), e);
                // A throwing chunk counts as accepted so it is not retried.
                accepted = true;
            }
            // A rejected chunk is retried later, a bounded number of times.
            if (!accepted && job.attempts() + 1 < MAX_ATTEMPTS) {
                QUEUE.add(new Pending(job.x(), job.z(), tick + RETRY_TICKS, job.attempts() + 1));
            }
        }
    }
}
