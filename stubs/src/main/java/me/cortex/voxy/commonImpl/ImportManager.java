// Stand-in for me.cortex.voxy.commonImpl.ImportManager: runs at most one importer per world
// engine and forgets it once it finishes or is cancelled.
package me.cortex.voxy.commonImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.importers.WorldImporter;

public class ImportManager {
    /** Running imports by engine; guarded by this manager's monitor. */
    private final Map<WorldEngine, ImportTask> activeImporters = new HashMap<>();

    /** Creates and starts an importer unless one is already running for the engine. */
    public synchronized boolean makeAndRunIfNone(WorldEngine engine, Supplier<WorldImporter> factory) {
        if (activeImporters.containsKey(engine)) {
            return false;
        }
        WorldImporter importer = factory.get();
        ImportTask task = new ImportTask(importer);
        activeImporters.put(engine, task);
        importer.whenDone(() -> finished(engine, task));
        return true;
    }

    /** Stops the engine's import and waits for it to end. */
    public void cancelImport(WorldEngine engine) {
        ImportTask task;
        synchronized (this) {
            task = activeImporters.get(engine);
        }
        if (task != null) {
            task.importer.shutdown();
            finished(engine, task);
        }
    }

    private synchronized void finished(WorldEngine engine, ImportTask task) {
        activeImporters.remove(engine, task);
    }

    public static class ImportTask {
        protected final WorldImporter importer;

        protected ImportTask(WorldImporter importer) {
            this.importer = importer;
        }
    }
}
