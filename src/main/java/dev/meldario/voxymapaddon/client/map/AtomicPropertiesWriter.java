/*
 * Schedules properties-file saves on one daemon worker thread and replaces each target file
 * through a temporary file. save() copies the properties and replaces any pending write for the
 * same target, so saves arriving within 100 ms collapse into the last one. flush() takes every
 * pending write, runs them on the worker and waits for them to finish. Before each replacement,
 * the existing target is copied to the backup path if it still parses. looksTruncated() lets
 * callers tell a blank or zero-filled file from a real one.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Writes snapshots of properties files on a background thread, debounced and replaced atomically. */
public final class AtomicPropertiesWriter {

    /**
     * A save waits this long; another save() for the same target within that time cancels and
     * supersedes it.
     */
    private static final long DEBOUNCE_MILLIS = 100L;
    /**
     * One thread runs every write in submission order, so two writes never touch the same files at
     * once; as a daemon it does not keep the JVM running.
     */
    private static final ScheduledThreadPoolExecutor WORKER = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "VoxyMap-Config-Writer");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object LOCK = new Object();
    /**
     * Holds at most one write per target, guarded by LOCK; the entry is the write that is still
     * allowed to run.
     */
    private static final Map<Path, PendingWrite> PENDING = new HashMap<>();

    static {
        // Cancelled debounce tasks leave the queue at once instead of waiting out their delay.
        WORKER.setRemoveOnCancelPolicy(true);
    }

    private AtomicPropertiesWriter() {
    }

    public static void save(Path target, Path backup, Path temporary, Properties properties, String comment) {
        // The copy lets the caller keep changing its Properties without affecting the scheduled
        // write.
        Properties snapshot = new Properties();
        snapshot.putAll(properties);
        synchronized (LOCK) {
            PendingWrite previous = PENDING.remove(target);
            if (previous != null && previous.future != null) {
                // cancel(false) does not interrupt a write already in progress; that write
                // finishes and the new one follows it on the same thread.
                previous.future.cancel(false);
            }
            PendingWrite pending = new PendingWrite(target, backup, temporary, snapshot, comment);
            pending.future = WORKER.schedule(() -> persistAndRemove(pending), DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
            PENDING.put(target, pending);
        }
    }

    public static void flush() {
        List<PendingWrite> writes;
        synchronized (LOCK) {
            // Pending writes are taken out and their timers cancelled under the lock, so none of
            // them also runs through persistAndRemove().
            writes = new ArrayList<>(PENDING.values());
            PENDING.clear();
            writes.forEach(write -> {
                if (write.future != null) write.future.cancel(false);
            });
        }
        try {
            // On the single worker, this task runs after any write already executing, so when
            // get() returns every earlier write has finished.
            Future<?> barrier = WORKER.submit(() -> writes.forEach(AtomicPropertiesWriter::persist));
            // Waits at most 10 seconds; a timeout, interruption or failure is logged, and the
            // writes may still complete later on the worker.
            barrier.get(10, TimeUnit.SECONDS);
        } catch (Exception exception) {
            VoxyMapClient.LOGGER.error("[VoxyMap] Timed out flushing client configuration", exception);
        }
    }

    private static void persistAndRemove(PendingWrite write) {
        synchronized (LOCK) {
            // Skips a write that a newer save() or a flush() has already taken over, in case its
            // cancellation came too late.
            if (PENDING.get(write.target) != write) return;
            PENDING.remove(write.target);
        }
        persist(write);
    }

    private static void persist(PendingWrite write) {
        try {
            Files.createDirectories(write.target.getParent());
            // Data is written to the temporary file and synced to disk before the target is
            // touched, so a crash at this point leaves the old target intact.
            try (FileOutputStream output = new FileOutputStream(write.temporary.toFile());
                 Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                write.properties.store(writer, write.comment);
                writer.flush();
                output.getFD().sync();
            }
            // The backup is refreshed only from a target that exists, is not blank and loads as
            // properties, so a damaged file never overwrites a good backup.
            if (isReadableProperties(write.target)) {
                Files.copy(write.target, write.backup, StandardCopyOption.REPLACE_EXISTING);
            }
            replaceAtomically(write.temporary, write.target);
        } catch (IOException exception) {
            VoxyMapClient.LOGGER.error("[VoxyMap] Could not save {}", write.target, exception);
            // Removes a half-written temporary file; a failure here is attached to the logged
            // exception as suppressed.
            try {
                Files.deleteIfExists(write.temporary);
            } catch (IOException suppressed) {
                exception.addSuppressed(suppressed);
            }
        }
    }

    /**
     * True for an existing file made only of zero bytes and whitespace, including an empty file; a
     * missing or unreadable file gives false.
     */
    public static boolean looksTruncated(Path path) {
        try {
            if (!Files.exists(path)) return false;
            byte[] bytes = Files.readAllBytes(path);
            for (byte value : bytes) if (value != 0 && !Character.isWhitespace(value)) return false;
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isReadableProperties(Path path) {
        if (!Files.exists(path) || looksTruncated(path)) return false;
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            new Properties().load(reader);
            return true;
        } catch (IllegalArgumentException | IOException ignored) {
            return false;
        }
    }

    private static void replaceAtomically(Path source, Path target) throws IOException {
        try {
            // Falls back to a plain replacing move on file systems that cannot move atomically.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static final class PendingWrite {
        private final Path target;
        private final Path backup;
        private final Path temporary;
        private final Properties properties;
        private final String comment;
        /**
         * Set right after scheduling while LOCK is held, and null-checked wherever it is read.
         */
        private ScheduledFuture<?> future;

        private PendingWrite(Path target, Path backup, Path temporary, Properties properties, String comment) {
            this.target = target;
            this.backup = backup;
            this.temporary = temporary;
            this.properties = properties;
            this.comment = comment;
        }
    }
}
