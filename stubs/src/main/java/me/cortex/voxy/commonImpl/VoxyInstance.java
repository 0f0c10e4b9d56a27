// Stand-in for me.cortex.voxy.commonImpl.VoxyInstance: the running Voxy: one world engine per
// world identifier, the import manager and the worker pool imports run on.
package me.cortex.voxy.commonImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import me.cortex.voxy.common.world.WorldEngine;

public class VoxyInstance {
    private final Map<WorldIdentifier, WorldEngine> engines = new ConcurrentHashMap<>();
    private final ImportManager importManager = new ImportManager();
    private final ExecutorService services = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Voxy service");
        thread.setDaemon(true);
        return thread;
    });
    /** Bounds how many sections may be saved at once. */
    public final Semaphore savingServiceRateLimiter = new Semaphore(64);

    /** The loaded engine of the world, or null when none was created. */
    public WorldEngine getNullable(WorldIdentifier world) {
        return world == null ? null : engines.get(world);
    }

    public WorldEngine getOrCreate(WorldIdentifier world) {
        return engines.computeIfAbsent(world, key -> new WorldEngine());
    }

    public ImportManager getImportManager() {
        return importManager;
    }

    public ExecutorService getServiceManager() {
        return services;
    }
}
