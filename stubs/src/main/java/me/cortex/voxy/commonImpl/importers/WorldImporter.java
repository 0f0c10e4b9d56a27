// Stand-in for me.cortex.voxy.commonImpl.importers.WorldImporter: imports a folder of region
// files into a world engine on the instance's worker pool (the regions are listed; turning their
// chunks into sections is not done here).
package me.cortex.voxy.commonImpl.importers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import me.cortex.voxy.common.world.WorldEngine;

import net.minecraft.world.level.Level;

public class WorldImporter {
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
                File[] files = dir.listFiles((d, name) -> name.matches("r\\.-?\\d+\\.-?\\d+\\.mca"));
                if (files != null) {
                    for (File file : files) {
                        if (cancelled) {
                            break;
                        }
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
