package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.VoxySectionBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.ImportManager;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.importers.WorldImporter;

import net.minecraft.world.level.Level;

/**
 * Wrapper over Voxy's {@code ImportManager}. The table of running importers
 * is read reflectively on first use; a failure leaves {@link #unsupported}
 * set for the rest of the session.
 */
public final class VoxyImports {
	/** Importers this addon started, weakly keyed, with their background flag. */
	private static final Map<Object, Boolean> OURS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Cached once the "activeImporters" field has been found. It is written without locking, so
	 * two threads may both look it up, which only repeats the lookup.
	 */
	private static Field active;
	/**
	 * Volatile so a failure seen on one thread stops status and start on every thread. Nothing in
	 * this class resets it.
	 */
	private static volatile boolean unsupported;
	/** Number of {@link #cancelAsync} calls whose cancel and {@code after}
	 *  callback have not finished yet. */
	private static final AtomicInteger CANCELLING = new AtomicInteger();

	private VoxyImports() {
	}

	public enum Status {
		/** The instance still has an importer running for the engine. */
		BUSY,
		/** No importer is running for the engine any more. */
		DONE,
		/** Voxy is absent, its instance changed, or its importer table could
		 *  not be read. */
		LOST
	}

	/** The current Voxy instance, or null when there is none. Capture it when
	 *  starting an import and pass it back to {@link #status}. */
	public static Object instance() {
		return VoxyCommon.getInstance();
	}

	/**
	 * The state of an import into {@code engine} started under {@code instance}:
	 * BUSY while that same, still-current instance has an importer for
	 * {@code engine}, DONE when it has none, and LOST when the instance is gone
	 * or replaced, the engine is null, or the table cannot be read.
	 */
	public static Status status(WorldEngine engine, Object instance) {
		VoxyInstance current = VoxyCommon.getInstance();
		// A current instance other than the captured one means the import belongs to an instance
		// that is no longer current, so it cannot be tracked and reports LOST rather than DONE.
		if (current == null || current != instance || engine == null || unsupported)
			return Status.LOST;
		ImportManager manager = current.getImportManager();
		try {
			Field f = active;
			if (f == null) {
				f = ImportManager.class.getDeclaredField("activeImporters");
				f.setAccessible(true);
				active = f;
			}
			// Holding the manager's monitor only excludes other code that also synchronizes on the
			// manager.
			synchronized (manager) {
				return ((Map<?, ?>) f.get(manager)).containsKey(engine) ? Status.BUSY : Status.DONE;
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any failure, including a ClassCastException from the map cast, switches off status
			// and start for the rest of the session.
			unsupported = true;
			VoxyMapClient.LOGGER.warn("[VoxyMap] Voxy import table not readable; Bobby import into Voxy is off", e);
			return Status.LOST;
		}
	}

	/** Whether any cancel started through {@link #cancelAsync} is still in
	 *  flight. */
	public static boolean cancelling() {
		return CANCELLING.get() > 0;
	}

	/** Cancel {@code engine}'s import on a daemon thread, since the cancel call
	 *  blocks. {@code after} runs on that thread once the cancel has returned
	 *  or failed; until then {@link #cancelling} reports true. */
	public static void cancelAsync(WorldEngine engine, Runnable after) {
		// Captured now so the cancel targets the instance current at call time.
		VoxyInstance instance = VoxyCommon.getInstance();
		// Incremented before the thread starts so cancelling() is already true when this method
		// returns. The matching decrement sits in the innermost finally, so it runs even if after
		// throws.
		CANCELLING.incrementAndGet();
		Thread t = new Thread(() -> {
			try {
				// The cancel runs only if the engine can be held. The hold is released whether
				// cancelImport returns or throws.
				if (instance != null && engine != null && VoxySectionBridge.holdRef(engine)) {
					try {
						instance.getImportManager().cancelImport(engine);
					} finally {
						VoxySectionBridge.dropRef(engine);
					}
				}
			} catch (LinkageError | RuntimeException ignored) {
				// a failed cancel is ignored; the callback below still runs
			} finally {
				try {
					if (after != null)
						after.run();
				} finally {
					CANCELLING.decrementAndGet();
				}
			}
		}, "VoxyMap import cancel");
		// Daemon so a blocked cancel cannot keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Start importing {@code dir}'s regions into {@code engine} for the
	 * dimension {@code level}. {@code background} is recorded for
	 * {@link #background}.
	 * @return whether the import was started — false when Voxy is absent, the
	 *         table is unreadable, the engine could not be held, or an import
	 *         was already running for the engine
	 */
	public static boolean start(WorldEngine engine, Level level, File dir, boolean background) {
		VoxyInstance instance = VoxyCommon.getInstance();
		if (instance == null || engine == null || level == null || unsupported)
			return false;
		// Keep the engine referenced while the importer is created.
		if (!VoxySectionBridge.holdRef(engine))
			return false;
		try {
			// Starts an importer only if none is running for the engine.
			return instance.getImportManager().makeAndRunIfNone(engine, () -> {
				WorldImporter importer = new WorldImporter(engine, level, instance.getServiceManager(),
						instance.savingServiceRateLimiter);
				// Recorded before the import begins, so ours() and background() already see the
				// importer while it runs. Weak keys let the entry vanish once nothing else
				// references the importer.
				OURS.put(importer, background);
				importer.importRegionDirectoryAsync(dir);
				return importer;
			});
		} finally {
			// The hold spans only the makeAndRunIfNone call and is released whether it returns or
			// throws.
			VoxySectionBridge.dropRef(engine);
		}
	}

	/** Whether this addon started the importer. */
	public static boolean ours(Object importer) {
		return importer != null && OURS.containsKey(importer);
	}

	/** Whether this addon started the importer as a background import. */
	public static boolean background(Object importer) {
		// A missing entry and a false flag both give false.
		return importer != null && Boolean.TRUE.equals(OURS.get(importer));
	}
}
