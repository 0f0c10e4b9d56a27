// Stand-in for me.cortex.voxy.commonImpl.importers.WorldImporter: imports a folder of region
// files into a world engine on the instance's worker pool: every saved chunk is voxelized into
// the engine's LOD sections.
package me.cortex.voxy.commonImpl.importers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldUpdater;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

public class WorldImporter {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private final WorldEngine engine;
    private final Level level;
    private final ExecutorService services;
    private final Semaphore rateLimiter;
    private final CompletableFuture<Void> done = new CompletableFuture<>();
    private volatile boolean cancelled;
    private volatile boolean started;
    /** The region files (r.X.Z.mca) the import went through. */
    public final List<File> regions = new ArrayList<>();

    public WorldImporter(WorldEngine engine, Level level, ExecutorService services, Semaphore rateLimiter) {
        this.engine = engine;
        this.level = level;
        this.services = services;
        this.rateLimiter = rateLimiter;
    }

    public void importRegionDirectoryAsync(File dir) {
        started = true;
        services.execute(() -> {
            try {
                File[] files = dir.listFiles((d, name) -> REGION.matcher(name).matches());
                if (files != null) {
                    for (File file : files) {
                        if (cancelled) {
                            break;
                        }
                        importRegion(file);
                        synchronized (regions) {
                            regions.add(file);
                        }
                    }
                }
            } finally {
                done.complete(null);
            }
        });
    }

    /** Voxelizes the region's chunks, each under the rate limiter; an unreadable file is skipped. */
    private void importRegion(File file) {
        Matcher name = REGION.matcher(file.getName());
        name.matches();
        try {
            for (CompoundTag chunk : RegionFile.readAll(file.toPath(), Integer.parseInt(name.group(1)),
                    Integer.parseInt(name.group(2))).values()) {
                if (cancelled) {
                    return;
                }
                rateLimiter.acquireUninterruptibly();
                try {
                    WorldUpdater.insertChunk(engine, SerializableChunkData.read(level, chunk));
                } finally {
                    rateLimiter.release();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A damaged region imports nothing.
        }
    }

    /** Runs {@code action} once the import has ended (at once when it already has). */
    public void whenDone(Runnable action) {
        done.whenComplete((ignored, error) -> action.run());
    }

    /** Asks the import to stop and waits until it has. */
    public void shutdown() {
        cancelled = true;
        if (!started) {
            done.complete(null);
        }
        done.join();
    }
}
