/*
 * Finds the Voxy surface under a ray, such as the cursor ray on the map. The ray is walked off the
 * client thread on a single daemon worker. pickAsync() first checks that Voxy is present and that
 * the requested world matches the loaded level, and otherwise completes with null at once. The
 * worker holds an engine reference for the whole walk. It feeds VoxelRayPicker an occupancy test
 * that reads level-0 sections through a reader holding one acquired section at a time. The result
 * is copied into this class's own Hit record.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.WorldId;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;

public final class VoxyMapPicker {
    /**
     * A single worker runs picks one after another. Its daemon thread does not keep the game
     * process alive.
     */
    private static final ExecutorService PICKER_EXECUTOR = Executors.newSingleThreadExecutor(command -> {
        Thread thread = new Thread(command, "VoxyMap surface picker");
        thread.setDaemon(true);
        return thread;
    });

    private VoxyMapPicker() {
    }

    public static CompletableFuture<Hit> pickAsync(WorldId worldId, Ray ray, double maxDistance, int minBlockY, int maxBlockYExclusive) {
        Minecraft minecraft = Minecraft.getInstance();
        WorldIdentifier active = worldId != null && VoxyPresence.voxy() && minecraft.level != null ? WorldIdentifier.of(minecraft.level) : null;
        // A pick for a world other than the loaded level completes with null instead of reading a
        // different engine.
        if (active == null || ray == null || !active.getWorldId().equals(worldId.getWorldId())) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.supplyAsync(() -> pick(active, ray, maxDistance, minBlockY, maxBlockYExclusive), PICKER_EXECUTOR);
    }

    private static Hit pick(WorldIdentifier worldId, Ray ray, double maxDistance, int minBlockY, int maxBlockYExclusive) {
        WorldEngine engine = VoxySectionBridge.liveEngine(worldId);
        // When holdRef fails, the method returns before the try, so no matching dropRef is made.
        if (engine == null || !VoxySectionBridge.holdRef(engine)) {
            return null;
        }

        try (SectionReader reader = new SectionReader(engine, minBlockY, maxBlockYExclusive)) {
            // A voxel counts as solid only if NetherRoofController does not hide it and the reader
            // finds it non-air.
            VoxelRayPicker.Hit hit = VoxelRayPicker.pick(ray.originX(), ray.originY(), ray.originZ(), ray.directionX(), ray.directionY(), ray.directionZ(), maxDistance, (x, y, z) -> !NetherRoofController.isHiddenForMapPick(x, y, z) && reader.occupied(x, y, z));
            return hit == null ? null : new Hit(hit.x(), hit.y(), hit.z(), hit.blockX(), hit.blockY(), hit.blockZ(), hit.face());
        } catch (LinkageError | RuntimeException exception) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not pick the Voxy surface under the cursor.", exception);
            return null;
        } finally {
            // Runs after the reader's close() has released its last section, so the engine
            // reference outlives every section acquired under it.
            VoxySectionBridge.dropRef(engine);
        }
    }

    public record Ray(double originX, double originY, double originZ, double directionX, double directionY, double directionZ) {
    }

    public record Hit(double x, double y, double z, int blockX, int blockY, int blockZ, Direction face) {
    }

    private static final class SectionReader implements AutoCloseable {
        private final WorldEngine engine;
        private final int minBlockY;
        private final int maxBlockYExclusive;
        private WorldSection section;
        private long[] data;
        /**
         * Integer.MIN_VALUE means no section is selected yet, which forces an acquire on the first
         * lookup.
         */
        private int sectionX = Integer.MIN_VALUE;
        private int sectionY = Integer.MIN_VALUE;
        private int sectionZ = Integer.MIN_VALUE;

        private SectionReader(WorldEngine engine, int minBlockY, int maxBlockYExclusive) {
            this.engine = engine;
            this.minBlockY = minBlockY;
            this.maxBlockYExclusive = maxBlockYExclusive;
        }

        private boolean occupied(int blockX, int blockY, int blockZ) {
            // Heights outside the allowed range count as empty before any section is touched.
            if (blockY < minBlockY || blockY >= maxBlockYExclusive) {
                return false;
            }

            int nextSectionX = Math.floorDiv(blockX, 32);
            int nextSectionY = Math.floorDiv(blockY, 32);
            int nextSectionZ = Math.floorDiv(blockZ, 32);
            // Consecutive steps of a ray usually stay in one 32-voxel section, so a new section is
            // acquired only when the step crosses a section boundary.
            if (nextSectionX != sectionX || nextSectionY != sectionY || nextSectionZ != sectionZ) {
                select(nextSectionX, nextSectionY, nextSectionZ);
            }

            if (data == null) {
                return false;
            }

            int index = WorldSection.getIndex(Math.floorMod(blockX, 32), Math.floorMod(blockY, 32), Math.floorMod(blockZ, 32));
            return !Mapper.isAir(data[index]);
        }

        private void select(int nextSectionX, int nextSectionY, int nextSectionZ) {
            // The previous section is released before the next is acquired, so at most one section
            // is held at a time.
            closeCurrent();
            sectionX = nextSectionX;
            sectionY = nextSectionY;
            sectionZ = nextSectionZ;
            // Level 0 is always used here, so the ray works at full block resolution.
            section = engine.acquireIfExists(0, nextSectionX, nextSectionY, nextSectionZ);
            data = section == null ? null : section._unsafeGetRawDataArray();
        }

        private void closeCurrent() {
            if (section != null) {
                section.release();
                section = null;
                data = null;
            }
        }

        @Override
        public void close() {
            closeCurrent();
        }
    }
}
