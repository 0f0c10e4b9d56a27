/*
 * Shares Voxy terrain between two players through an HTTP relay, keeping all sender and receiver
 * state in static volatile fields that the UI reads through the getters. On the sending side,
 * startSharing stores a six-digit code and submits shareLoop. That loop repeats sendOnce, which
 * registers at /wait, polls /status for the receiver's decision and then uploads a gzip export
 * that writeExport builds on a helper thread through a pipe. On the receiving side, startReceiving
 * fetches /info, confirmReceive posts /confirm and then receiveDataOnce streams the data into
 * readImport, while declineReceive posts /decline. Workers compare their captured share code or
 * receive session number with the current one, so a stopped or replaced task stops writing shared
 * state.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;

/**
 * Map sharing over an HTTP relay. Sender side: {@link #startSharing} registers a code on the
 * relay and, whenever a receiver confirms it, streams the explored level-0 sections of the
 * current Voxy world (optionally limited to bounds) gzip-compressed, then goes back to waiting
 * so more people can claim the same code. Receiver side: {@link #startReceiving} looks up a
 * code, and after {@link #confirmReceive} imports the sections into Voxy, skipping
 * chunk-sections it already has.
 */
public final class MapShareClient {
    /**
     * First int of every stream; readImport rejects a stream whose first four bytes differ before
     * reading anything else.
     */
    private static final int MAGIC = 0x564D4150; // "VMAP"
    /**
     * Written by writeExport; readImport accepts versions from MIN_SUPPORTED_PROTOCOL_VERSION up
     * to this one. Features are gated by version: the declared total from v3, the end marker from
     * v4 and the dimension string from v5.
     */
    private static final byte PROTOCOL_VERSION = 5;
    private static final int FIRST_VERSION_WITH_DIMENSION = 5;
    private static final int FIRST_VERSION_WITH_END_MARKER = 4;
    /**
     * Equals Integer.MIN_VALUE and is written in place of an x coordinate after the last
     * chunk-section; the receiver treats it as the end only for v4 and later streams.
     */
    private static final int END_OF_SECTIONS = 0x80000000;
    private static final byte MIN_SUPPORTED_PROTOCOL_VERSION = 2;
    /**
     * One chunk-section is 16×16×16 voxels, each sent as a long, so every chunk-section costs
     * 32,768 payload bytes plus 12 bytes of coordinates.
     */
    private static final int CHUNK_SECTION_VOXELS = 4096;
    /**
     * Both sides log every 2000 chunk-sections, so a full 250,000-section share of 2,000,000
     * chunk-sections logs 1000 progress lines.
     */
    private static final int PROGRESS_LOG_INTERVAL = 2000; // chunk-sections
    private static final String ESTIMATED_BYTES_HEADER = "X-VoxyMap-Estimated-Bytes";
    private static final String SENDER_TOKEN_HEADER = "X-VoxyMap-Sender-Token";
    private static final String RECEIVER_TOKEN_HEADER = "X-VoxyMap-Receiver-Token";
    /**
     * Pause after a failed attempt before shareLoop registers again; a delivery, a 408 expiry or a
     * declined or timed-out claim re-registers without it.
     */
    private static final long SHARE_RETRY_DELAY_MILLIS = 3000L;
    /**
     * With a 400 ms pause between polls, a 130 s deadline allows roughly 325 status requests per
     * claim, fewer when requests themselves take time.
     */
    private static final long CONFIRMATION_POLL_TIMEOUT_SECONDS = 130L;
    private static final long CONFIRMATION_POLL_INTERVAL_MILLIS = 400L;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Used for the short requests (/status, /info, /confirm, /decline); /wait, the upload and the
     * download use TRANSFER_REQUEST_TIMEOUT because they can stay open for a long transfer or a
     * long wait.
     */
    private static final Duration CONTROL_REQUEST_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration TRANSFER_REQUEST_TIMEOUT = Duration.ofMinutes(31);
    /**
     * One client shared by every request in this class, pinned to HTTP/1.1 with a four-thread
     * executor of its own.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(CONNECT_TIMEOUT)
            .executor(Executors.newFixedThreadPool(4, runnable -> {
                final Thread thread = new Thread(runnable, "VoxyMap-MapShare-Http");
                // Daemon threads do not keep the JVM alive when the game exits while a request is
                // still pending.
                thread.setDaemon(true);
                return thread;
            }))
            .build();
    // Worker pool for the share and receive loops; the HTTP client runs on its own executor.
    private static final ExecutorService WORKERS =
            Executors.newFixedThreadPool(2, runnable -> {
                final Thread thread = new Thread(runnable, "VoxyMap-MapShare-Worker");
                // Two workers let a share loop and a receive task run at the same time;
                // declineReceive also submits its one-off request here.
                thread.setDaemon(true);
                return thread;
            });

    // ---- sender state ----
    private static volatile boolean sharingActive = false;
    /**
     * Written by the share worker and by startSharing/stopSharing, and read by the UI; volatile
     * makes each write visible across threads.
     */
    private static volatile ShareStatus shareStatus = ShareStatus.IDLE;
    private static volatile int shareCompletedCount = 0;
    /**
     * Reset at the start of every sendOnce and advanced once per chunk-section written by
     * writeExport.
     */
    private static volatile int shareSectionsSentThisAttempt = 0; // chunk-sections
    /**
     * Set by writeExport to eight times the exported level-0 section count, the same value it
     * declares in the stream.
     */
    private static volatile int shareSectionsTotalThisAttempt = 0; // chunk-sections
    /**
     * Stays 0 until the relay has returned a sender token, so the UI only sees a size for a
     * claimed registration.
     */
    private static volatile long shareEstimatedBytes = 0;
    /**
     * Also identifies the running loop: isCurrentShare compares a loop's captured code with this
     * field, so clearing or replacing it retires the old loop.
     */
    private static volatile String shareCode = null;
    private static volatile String shareError = null;
    /**
     * Compared with the current world by stopIfWorldChanged and by startSharing when it decides
     * whether to reuse the running share.
     */
    private static volatile WorldIdentifier sharingWorldId = null;
    private static volatile MapShareBounds sharingBounds = null;

    // ---- receiver state ----
    private static volatile ReceiveStatus receiveStatus = ReceiveStatus.IDLE;
    private static volatile int receiveImportedCount = 0;
    /**
     * Counts chunk-sections for which importChunkSection returned false.
     */
    private static volatile int receiveSkippedCount = 0; // chunk-sections Voxy already had
    /**
     * Stays 0 for v2 senders, which declare no total.
     */
    private static volatile int receiveTotalCount = 0; // from the sender's export header
    private static volatile long receiveEstimatedBytes = 0;
    private static volatile String receiveError = null;
    private static volatile WorldIdentifier receivingWorldId = null;
    /**
     * Base URL, code and token kept from the /info step so that confirmReceive and declineReceive
     * can call the relay later.
     */
    private static volatile String receivingBaseUrl = null;
    private static volatile String receivingCode = null;
    private static volatile String receivingToken = null;
    /**
     * Incremented by startReceiving and stopReceiving; each receive task captures its value and
     * drops its state writes once the value has moved on.
     */
    private static volatile int receiveSession = 0;
    /**
     * Kept so stopSharing and cancelActiveReceiveTask can interrupt the running task.
     */
    private static volatile Future<?> activeShareTask = null;
    private static volatile Future<?> activeReceiveTask = null;

    /**
     * Static members only; never instantiated.
     */
    private MapShareClient() {
    }

    // ---- sender ----

    public enum ShareStatus { IDLE, WAITING, AWAITING_CONFIRMATION, SENDING, ERROR }

    public static boolean isSharing() {
        return sharingActive;
    }

    public static String shareCode() {
        return shareCode;
    }

    public static ShareStatus shareStatus() {
        return shareStatus;
    }

    public static int shareCompletedCount() {
        return shareCompletedCount;
    }

    public static int shareSectionsSentThisAttempt() {
        return shareSectionsSentThisAttempt;
    }

    public static int shareSectionsTotalThisAttempt() {
        return shareSectionsTotalThisAttempt;
    }

    public static long shareEstimatedBytes() {
        return shareEstimatedBytes;
    }

    public static String shareError() {
        return shareError;
    }

    /** Both modes need a live Voxy backend. */
    public static boolean available() {
        // Checked before either mode is offered; VoxyPresence reports whether Voxy is loaded.
        return VoxyPresence.voxy();
    }

    /** Shares the current world's explored sections. Returns the share code, or null without a Voxy world. */
    public static String startSharing(final Minecraft minecraft, final String serverAddress) {
        // Passes null bounds; writeExport then logs the export without an area suffix.
        return startSharing(minecraft, serverAddress, null);
    }

    /** Share only the explored sections whose world coordinates fall inside {@code bounds}. */
    public static synchronized String startSharing(
            final Minecraft minecraft, final String serverAddress, final MapShareBounds bounds) {
        // Without a Voxy world identifier nothing is started and no state changes, which callers
        // see as a null code.
        final WorldIdentifier identifier = VoxySectionBridge.currentWorldIdentifier(minecraft);
        if (identifier == null) {
            return null;
        }
        // Under the class lock, so two concurrent starts cannot both launch a loop.
        if (sharingActive) {
            // Already sharing this world: keep the existing code.
            if (identifier.equals(sharingWorldId) && activeShareTask != null && !activeShareTask.isDone()) {
                return shareCode;
            }
            // Retires the old loop before the new code is written, so the old loop's
            // isCurrentShare checks fail from then on.
            stopSharing();
        }
        final String code = generateCode();
        shareCode = code;
        sharingWorldId = identifier;
        sharingBounds = bounds;
        // Must be set before submit: the new loop's first isCurrentShare check needs both
        // sharingActive and the matching shareCode.
        sharingActive = true;
        shareStatus = ShareStatus.WAITING;
        shareCompletedCount = 0;
        shareSectionsSentThisAttempt = 0;
        shareError = null;
        // Computed once; every relay URL in the loop is built from this base plus "/relay/" and
        // the code.
        final String url = normalize(serverAddress);
        // The loop captures its code, world and bounds; a later startSharing with a new code makes
        // this loop exit at its next check.
        activeShareTask = WORKERS.submit(() -> shareLoop(identifier, bounds, url, code));
        return code;
    }

    public static synchronized void stopSharing() {
        // Clearing the flag and the code makes isCurrentShare false for the old loop even if it is
        // still blocked and has not yet seen the interrupt.
        sharingActive = false;
        shareStatus = ShareStatus.IDLE;
        shareCode = null;
        sharingWorldId = null;
        sharingBounds = null;
        final Future<?> task = activeShareTask;
        if (task != null) {
            task.cancel(true); // interrupts the running share loop
            activeShareTask = null;
        }
    }

    /**
     * Stops a share whose world is no longer the current one, and fails an active receive
     * whose destination world is no longer the current one.
     */
    public static void stopIfWorldChanged(final Minecraft minecraft) {
        // Only in-flight states count; IDLE, DONE and ERROR leave the receive alone.
        final boolean receiving = receiveStatus == ReceiveStatus.RECEIVING
                || receiveStatus == ReceiveStatus.AWAITING_CONFIRMATION
                || receiveStatus == ReceiveStatus.CONNECTING;
        if (!sharingActive && !receiving) {
            return;
        }
        // Null when no Voxy world is open; Objects.equals then differs from any stored identifier,
        // so leaving a world stops both modes.
        final WorldIdentifier current = VoxySectionBridge.currentWorldIdentifier(minecraft);
        if (sharingActive && !Objects.equals(sharingWorldId, current)) {
            stopSharing();
        }
        if (receiving && !Objects.equals(receivingWorldId, current)) {
            stopReceiving();
            // Set after stopReceiving, which resets the status to IDLE, so the error survives for
            // the UI to show.
            receiveStatus = ReceiveStatus.ERROR;
            receiveError = "World changed during receive";
        }
    }

    /**
     * A stale loop whose code was replaced or cleared gets false, even while sharingActive is true
     * for a newer share.
     */
    private static boolean isCurrentShare(final String code) {
        return sharingActive && code.equals(shareCode);
    }

    private static void shareLoop(final WorldIdentifier worldId,
                                  final MapShareBounds bounds,
                                  final String baseUrl,
                                  final String code) {
        // Continues after each delivery, so one code can serve several receivers in turn until
        // stopSharing or an interrupt.
        while (isCurrentShare(code) && !Thread.currentThread().isInterrupted()) {
            shareStatus = ShareStatus.WAITING;
            try {
                // sendOnce returns true after a delivery, a 408 expiry or a claim that was not
                // confirmed, and false after an HTTP error, which is the only case that backs off
                // here.
                final boolean delivered = sendOnce(worldId, bounds, baseUrl, code);
                if (!delivered && isCurrentShare(code)) {
                    // Back off after a failed attempt before registering again.
                    sleepQuietly(SHARE_RETRY_DELAY_MILLIS);
                }
            } catch (final InterruptedException interrupted) {
                // Restores the flag and ends the loop; the caller that interrupted has already
                // reset the share state.
                Thread.currentThread().interrupt();
                return;
            } catch (final ShareRejectedException rejected) {
                // A retired loop must not overwrite the state of a newer share, so it exits
                // silently.
                if (!isCurrentShare(code)) {
                    return;
                }
                // A rejection ends the loop for good, leaving sharingActive and the code set until
                // stopSharing or a new startSharing.
                shareError = rejected.getMessage();
                shareStatus = ShareStatus.ERROR;
                VoxyMapClient.LOGGER.warn("[VoxyMap] Map share {} cannot start: {}", code, rejected.getMessage());
                return;
            } catch (final IOException ioe) {
                if (!isCurrentShare(code)) {
                    return;
                }
                // I/O failures are retried: ERROR is shown during the back-off, then the next pass
                // sets WAITING again.
                shareError = ioe.toString();
                shareStatus = ShareStatus.ERROR;
                VoxyMapClient.LOGGER.warn("[VoxyMap] Map share attempt failed for code {}: {}", code, ioe.toString());
                sleepQuietly(SHARE_RETRY_DELAY_MILLIS);
            } catch (final RuntimeException runtimeError) {
                if (!isCurrentShare(code)) {
                    return;
                }
                shareError = runtimeError.toString();
                shareStatus = ShareStatus.ERROR;
                VoxyMapClient.LOGGER.warn(
                        "[VoxyMap] Map share attempt failed with unexpected error for code {}: {}",
                        code,
                        runtimeError.toString());
                sleepQuietly(SHARE_RETRY_DELAY_MILLIS);
            }
        }
    }

    /** Register, wait for a receiver, export, send. One iteration of {@link #shareLoop}. */
    private static boolean sendOnce(final WorldIdentifier worldId,
                                    final MapShareBounds bounds,
                                    final String baseUrl,
                                    final String code) throws IOException, InterruptedException {
        // Clearing the progress counters here keeps the UI from showing the previous attempt's
        // numbers while waiting for the next receiver.
        shareSectionsSentThisAttempt = 0;
        shareSectionsTotalThisAttempt = 0;
        shareEstimatedBytes = 0L;
        // Counted before any relay contact, so an oversized selection is rejected without
        // registering the code.
        final long exportedSectionCount = VoxySectionBridge.exportedSectionCount(worldId, bounds);
        // ShareRejectedException is an IOException that shareLoop catches separately and does not
        // retry.
        if (exportedSectionCount > 250000L) {
            throw new ShareRejectedException("Selected area has " + exportedSectionCount
                    + " explored sections; at most 250000 can be shared at once");
        }
        // Each level-0 section is sent as 8 chunk-sections of longs.
        final long estimatedBytes = MapShareProtocolLimits.estimatedBytes(
                exportedSectionCount * 8L * CHUNK_SECTION_VOXELS * Long.BYTES);
        // The estimate counts raw voxel bytes, 262,144 per level-0 section; for 1000 sections that
        // is 262,144,000 before MapShareProtocolLimits.estimatedBytes is applied. The /wait POST
        // stays open until a receiver claims the code or the relay answers otherwise, hence the
        // transfer timeout.
        final HttpRequest registerRequest = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code + "/wait"))
                .header(ESTIMATED_BYTES_HEADER, Long.toString(estimatedBytes))
                .timeout(TRANSFER_REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        shareStatus = ShareStatus.WAITING;
        final HttpResponse<Void> registerResponse = HTTP.send(registerRequest, HttpResponse.BodyHandlers.discarding());
        if (registerResponse.statusCode() == 408) {
            return true; // registration expired before a receiver; the caller re-arms it
        }
        // Any other status is an attempt failure; returning false makes shareLoop back off before
        // registering again.
        if (registerResponse.statusCode() != 200) {
            shareError = "HTTP " + registerResponse.statusCode();
            shareStatus = ShareStatus.ERROR;
            return false;
        }
        // The token authorises this sender's status polls and the upload; without it neither can
        // be made.
        final String senderToken = registerResponse.headers().firstValue(SENDER_TOKEN_HEADER).orElse(null);
        if (senderToken == null) {
            shareError = "Relay server did not return a sender token";
            shareStatus = ShareStatus.ERROR;
            return false;
        }
        // Published only now, so the UI shows a size only after a receiver has claimed the code.
        shareEstimatedBytes = estimatedBytes;
        shareStatus = ShareStatus.AWAITING_CONFIRMATION;
        // The Boolean has three outcomes: true means confirmed, false means declined, and null
        // means the claim vanished (404), the deadline passed or the share stopped.
        final Boolean approved = pollForReceiverDecision(baseUrl, code, senderToken);
        // Both a decline and no answer return true, so shareLoop registers again at once for the
        // next receiver.
        if (approved == null || !approved) {
            return true;
        }
        // Stream the export through a pipe so memory stays bounded: the writer thread reads
        // and gzips sections while HttpClient uploads the other end.
        final PipedOutputStream pipeOut = new PipedOutputStream();
        // The 64 KiB pipe buffer bounds memory: the writer blocks when it is full until the
        // uploader reads.
        final PipedInputStream pipeIn = new PipedInputStream(pipeOut, 64 * 1024);
        // Carries the writer thread's failure to this thread, which decides what to throw after
        // the upload ends.
        final AtomicReference<Throwable> exportFailure = new AtomicReference<>();
        // A dedicated thread is needed because Java piped streams must not be written and read
        // from the same thread without risking deadlock.
        final Thread writer = new Thread(() -> {
            try {
                final DataOutputStream out = new DataOutputStream(
                        new GZIPOutputStream(new BufferedOutputStream(pipeOut, 64 * 1024)));
                // close() writes the gzip trailer and closes the pipe, which the upload needs to
                // see the end of the body; without it the upload would wait for more data.
                writeExport(out, worldId, bounds, code);
                out.close();
            } catch (final RuntimeException | LinkageError | IOException exportError) {
                exportFailure.set(exportError);
                try {
                    pipeIn.close(); // turns the upload side into a clean failure
                } catch (final IOException closeError) {
                    exportError.addSuppressed(closeError);
                }
            }
        }, "VoxyMap-MapShare-Export");
        writer.setDaemon(true);
        writer.start();
        final HttpRequest sendRequest = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code))
                .header(SENDER_TOKEN_HEADER, senderToken)
                .timeout(TRANSFER_REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> pipeIn))
                .build();
        // Status changes to SENDING before the blocking upload starts.
        shareStatus = ShareStatus.SENDING;
        final HttpResponse<Void> sendResponse;
        try {
            // Blocks until the whole export has been uploaded and the relay replies.
            sendResponse = HTTP.send(sendRequest, HttpResponse.BodyHandlers.discarding());
        } catch (final IOException sendError) {
            // When the writer failed, the send error is only a consequence of the closed pipe, so
            // the export cause becomes the thrown error and the send error is attached as
            // suppressed.
            final Throwable failure = exportFailure.get();
            if (failure == null) {
                throw sendError;
            }
            final IOException wrapped = new IOException("Map export failed: " + failure, failure);
            wrapped.addSuppressed(sendError);
            throw wrapped;
        } finally {
            pipeIn.close(); // unblock a writer still filling the pipe, if any
            writer.interrupt(); // stops a mid-export world-section loop on failure
            // The wait is bounded at one second so a writer that ignores the interrupt cannot hold
            // up the loop.
            writer.join(1000L);
        }
        // An export failure can coexist with a reply from the relay; it is thrown only while this
        // share is still current.
        final Throwable failure = exportFailure.get();
        if (failure != null && isCurrentShare(code)) {
            throw new IOException("Map export failed: " + failure, failure);
        }
        // Only a 200 counts a delivery; the old error is cleared and returning true lets shareLoop
        // register again straight away.
        if (sendResponse.statusCode() == 200) {
            shareCompletedCount++;
            shareError = null;
            return true;
        }
        // A non-200 after uploading is a failed attempt, so shareLoop backs off before the next
        // registration.
        shareError = "HTTP " + sendResponse.statusCode();
        shareStatus = ShareStatus.ERROR;
        return false;
    }

    private static Boolean pollForReceiverDecision(final String baseUrl,
                                                   final String code,
                                                   final String senderToken) throws InterruptedException {
        // System.nanoTime is used for the deadline because it is monotonic and not affected by
        // wall-clock changes.
        final long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(CONFIRMATION_POLL_TIMEOUT_SECONDS);
        // Also ends early when the share is stopped or replaced, returning null.
        while (isCurrentShare(code) && System.nanoTime() < deadline) {
            try {
                final HttpRequest request = HttpRequest
                        .newBuilder(URI.create(baseUrl + "/relay/" + code + "/status"))
                        .header(SENDER_TOKEN_HEADER, senderToken)
                        .timeout(CONTROL_REQUEST_TIMEOUT)
                        .GET()
                        .build();
                final HttpResponse<String> response = HTTP.send(
                        request, HttpResponse.BodyHandlers.ofString());
                // The relay no longer knows this registration, so the claim is dropped and the
                // caller registers afresh.
                if (response.statusCode() == 404) {
                    return null;
                }
                if (response.statusCode() == 200) {
                    final String body = response.body();
                    // The body is tested by substring, with the decline checked first, so a body
                    // containing both flags counts as declined.
                    if (body.contains("declined=true")) {
                        return false;
                    }
                    if (body.contains("confirmed=true")) {
                        return true;
                    }
                }
            } catch (final IOException ignored) {
                // A relay hiccup must not drop a claim that the receiver may still confirm.
            }
            // An interrupt here throws InterruptedException out to shareLoop, which ends the loop.
            Thread.sleep(CONFIRMATION_POLL_INTERVAL_MILLIS);
        }
        return null;
    }

    /**
     * Dimension key of the world, the value compared on the receive side before importing.
     * Transfers up to v4 carry none and stay importable.
     */
    static String dimensionKey(final WorldIdentifier identifier) {
        // Returns an empty string for a null identifier or key; the receiver compares these
        // strings exactly, so two empty keys match.
        return identifier == null || identifier.key == null ? "" : identifier.key.identifier().toString();
    }

    private static void writeExport(final DataOutputStream out,
                                    final WorldIdentifier worldId,
                                    final MapShareBounds bounds,
                                    final String code) throws IOException {
        // The header is the magic int, the version byte and the dimension string, and readImport
        // reads the fields in the same order.
        out.writeInt(MAGIC);
        // writeUTF adds a two-byte length prefix to the dimension string.
        out.writeByte(PROTOCOL_VERSION);
        out.writeUTF(dimensionKey(worldId));
        // Each mapping row is written as its packed key, its length and then its raw bytes, after
        // the row count.
        final List<VoxySectionBridge.MappingRow> mappings = VoxySectionBridge.exportMappings(worldId);
        // The mapping table lets the receiver translate the sender's ids to its own.
        out.writeInt(MapShareProtocolLimits.mappingCount(mappings.size()));
        // A running byte total goes to mappingRowLength on both sides, so the sender and the
        // receiver apply the same cumulative size check.
        long mappingBytes = 0L;
        for (final VoxySectionBridge.MappingRow row : mappings) {
            out.writeInt(row.packedKey());
            final int rowLength = MapShareProtocolLimits.mappingRowLength(row.data().length, mappingBytes);
            out.writeInt(rowLength);
            out.write(row.data());
            mappingBytes += rowLength;
        }
        // Counted again at export time; the declared total below comes from this count, not from
        // the one sendOnce checked.
        final long sectionCount = VoxySectionBridge.exportedSectionCount(worldId, bounds);
        VoxyMapClient.LOGGER.info(
                "[VoxyMap] Map share {}: exporting {} explored level-0 sections{} ({} block/biome mapping rows)",
                code, sectionCount, bounds == null ? "" : " inside " + bounds, mappings.size());
        final long declaredSections;
        try {
            // Each level-0 section becomes eight chunk-sections, so 250,000 sections declare
            // 2,000,000; multiplyExact turns overflow into an IOException.
            declaredSections = Math.multiplyExact(sectionCount, 8L);
        } catch (final ArithmeticException overflow) {
            throw new IOException("Map-share section count overflow", overflow);
        }
        // The total is written as an int, so anything above Integer.MAX_VALUE cannot be declared.
        if (declaredSections > Integer.MAX_VALUE) {
            throw new IOException("Map-share selection contains too many sections");
        }
        final int total = MapShareProtocolLimits.declaredSectionCount((int) declaredSections); // chunk-sections (v3+)
        shareSectionsTotalThisAttempt = total;
        out.writeInt(total);
        // Counts chunk-sections actually written, which can fall short of the declared total when
        // sections yield no data.
        final int[] sent = {0};
        // The key source is capped at total / 8 + 1 level-0 sections; for a total of 16 that is 3.
        for (final long sectionKey : VoxySectionBridge.exportedSectionKeys(
                worldId, bounds, total / 8 + 1)) {
            // The loop also stops when the next eight chunk-sections would exceed the declared
            // total: with a total of 16 and 16 already sent, 24 > 16 breaks. The interrupt that
            // sendOnce sends on failure is seen here.
            if (!isCurrentShare(code) || Thread.currentThread().isInterrupted() || sent[0] + 8 > total) {
                break;
            }
            final long[] data = VoxySectionBridge.exportSectionData(worldId, sectionKey);
            if (data == null) {
                // No data for this section: skip it unless the Voxy world has closed.
                if (VoxySectionBridge.liveEngine(worldId) == null) {
                    throw new IOException("The Voxy world closed during the map share");
                }
                continue;
            }
            // Level-0 section coordinates; each one covers 2×2×2 chunk-sections.
            final int wx = WorldEngine.getX(sectionKey);
            final int wy = WorldEngine.getY(sectionKey);
            final int wz = WorldEngine.getZ(sectionKey);
            // Yields eight arrays of 4096 longs, indexed by sub below.
            final long[][] chunks = VoxySectionBridge.splitIntoChunkSections(data);
            // Bit 0 of sub selects the x half, bit 1 the z half and bit 2 the y half. For example
            // wx = 3 and sub = 5 (binary 101) give x = 7, y = 2·wy+1 and z = 2·wz.
            for (int sub = 0; sub < 8; sub++) {
                out.writeInt((wx << 1) | (sub & 1));
                out.writeInt((wy << 1) | ((sub >> 2) & 1));
                out.writeInt((wz << 1) | ((sub >> 1) & 1));
                for (final long voxel : chunks[sub]) {
                    out.writeLong(voxel);
                }
                sent[0]++;
                // Updated after every chunk-section, so the UI's progress moves in steps of one.
                shareSectionsSentThisAttempt = sent[0];
                if (sent[0] % PROGRESS_LOG_INTERVAL == 0) {
                    VoxyMapClient.LOGGER.info(
                            "[VoxyMap] Map share {}: sent {} chunk-sections so far", code, sent[0]);
                }
            }
        }
        // A stopped export throws instead of writing the end marker, so a v4+ receiver reaches end
        // of stream without the marker and fails rather than treating a partial map as complete.
        if (!isCurrentShare(code) || Thread.currentThread().isInterrupted()) {
            throw new IOException("Map share stopped before the export finished");
        }
        // Written only after every section, marking a complete export for v4+ receivers.
        out.writeInt(END_OF_SECTIONS);
        VoxyMapClient.LOGGER.info("[VoxyMap] Map share {}: export finished, {} chunk-sections total",
                code, sent[0]);
    }

    // ---- receiver ----

    public enum ReceiveStatus { IDLE, CONNECTING, AWAITING_CONFIRMATION, RECEIVING, DONE, ERROR }

    public static ReceiveStatus receiveStatus() {
        return receiveStatus;
    }

    public static int receiveImportedCount() {
        return receiveImportedCount;
    }

    public static int receiveSkippedCount() {
        return receiveSkippedCount;
    }

    /** Total chunk-sections the sender declared (0 if the sender is on v2). */
    public static int receiveTotalCount() {
        return receiveTotalCount;
    }

    public static String receiveError() {
        return receiveError;
    }

    public static long receiveEstimatedBytes() {
        return receiveEstimatedBytes;
    }

    /** Looks up a share code on the relay for the current world; importing starts after {@link #confirmReceive}. */
    public static void startReceiving(final Minecraft minecraft, final String serverAddress, final String code) {
        // Without a current world nothing starts and the previous receive state is left as it was.
        final WorldIdentifier identifier = VoxySectionBridge.currentWorldIdentifier(minecraft);
        if (identifier == null) {
            return;
        }
        // The old task is cancelled and the session advanced before the fields are reset, so the
        // old task cannot overwrite the new state.
        cancelActiveReceiveTask();
        final int session = ++receiveSession;
        receiveStatus = ReceiveStatus.CONNECTING;
        receiveImportedCount = 0;
        receiveSkippedCount = 0;
        receiveTotalCount = 0;
        receiveEstimatedBytes = 0L;
        receiveError = null;
        receivingWorldId = identifier;
        final String url = normalize(serverAddress);
        receivingBaseUrl = url;
        receivingCode = code;
        // The token stays null until /info returns one; confirmReceive only runs after the status
        // reaches AWAITING_CONFIRMATION.
        receivingToken = null;
        // Only step 1 runs now; the transfer waits for confirmReceive.
        activeReceiveTask = WORKERS.submit(() -> receiveInfoOnce(session, url, code));
    }

    public static void stopReceiving() {
        // Advancing the session retires in-flight tasks even if they do not react to the
        // interrupt.
        cancelActiveReceiveTask();
        receiveSession++;
        receiveStatus = ReceiveStatus.IDLE;
        receivingWorldId = null;
        receivingBaseUrl = null;
        receivingCode = null;
        receivingToken = null;
    }

    /**
     * Reads the field once so a concurrent change cannot null it between the check and cancel().
     */
    private static void cancelActiveReceiveTask() {
        final Future<?> task = activeReceiveTask;
        if (task != null) {
            task.cancel(true); // interrupts the running receive task
            activeReceiveTask = null;
        }
    }

    /**
     * True only while no startReceiving or stopReceiving has happened since the task captured its
     * session.
     */
    private static boolean isCurrentReceive(final int session) {
        return session == receiveSession;
    }

    /**
     * Synchronized so that the session check and the status write happen together with respect to
     * the other synchronized writers.
     */
    private static synchronized void setReceiveStatus(
            final int session, final ReceiveStatus status) {
        if (isCurrentReceive(session)) {
            receiveStatus = status;
        }
    }

    /**
     * Writes the message before the status, so a UI that sees ERROR also sees the error text.
     */
    private static synchronized void failReceive(final int session, final String error) {
        if (isCurrentReceive(session)) {
            receiveError = error;
            receiveStatus = ReceiveStatus.ERROR;
        }
    }

    /** Receive step 1: learn the sender's size before asking the user to confirm. */
    private static void receiveInfoOnce(final int session, final String baseUrl, final String code) {
        try {
            // The /info request carries no token; the relay's reply supplies the receiver token
            // and the size estimate as headers.
            final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code + "/info"))
                    .timeout(CONTROL_REQUEST_TIMEOUT)
                    .GET()
                    .build();
            final HttpResponse<Void> response = HTTP.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) {
                failReceive(session, "HTTP " + response.statusCode());
                return;
            }
            final String token = response.headers().firstValue(RECEIVER_TOKEN_HEADER).orElse(null);
            if (token == null) {
                failReceive(session, "Relay server did not return a receiver token");
                return;
            }
            // A missing size header becomes "0", which MapShareProtocolLimits.estimatedBytes
            // parses.
            final long estimatedBytes = MapShareProtocolLimits.estimatedBytes(response.headers()
                    .firstValue(ESTIMATED_BYTES_HEADER)
                    .orElse("0"));
            // The size, token and status are published together under the lock, so a stale lookup
            // cannot move a newer session into AWAITING_CONFIRMATION.
            synchronized (MapShareClient.class) {
                if (!isCurrentReceive(session)) {
                    return;
                }
                receiveEstimatedBytes = estimatedBytes;
                receivingToken = token;
                receiveStatus = ReceiveStatus.AWAITING_CONFIRMATION;
            }
        } catch (final InterruptedException interrupted) {
            // Interruption comes from cancellation, so the status returns to IDLE instead of
            // ERROR.
            Thread.currentThread().interrupt();
            setReceiveStatus(session, ReceiveStatus.IDLE);
        } catch (final Exception error) {
            // Any other failure, including a malformed size header rejected by estimatedBytes, is
            // shown as an error for this session.
            failReceive(session, error.toString());
            VoxyMapClient.LOGGER.warn("[VoxyMap] Map receive info for code {} failed: {}", code, error.toString());
        }
    }

    /** Receive step 2a: the user confirmed — unblock the sender and start importing. */
    public static void confirmReceive(final Minecraft minecraft) {
        // Accepted only after step 1; setting CONNECTING below makes a repeated confirm a no-op.
        if (receiveStatus != ReceiveStatus.AWAITING_CONFIRMATION) {
            return;
        }
        // The task works on snapshots, so a later stopReceiving that clears the fields cannot null
        // them mid-task; the captured session goes stale instead.
        final int session = receiveSession;
        final WorldIdentifier identifier = receivingWorldId;
        final String baseUrl = receivingBaseUrl;
        final String code = receivingCode;
        final String token = receivingToken;
        receiveStatus = ReceiveStatus.CONNECTING;
        activeReceiveTask = WORKERS.submit(() -> {
            try {
                // The /confirm POST is what makes the sender's status poll report confirmed=true;
                // the stream is requested only after it returns 200.
                final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code + "/confirm"))
                        .header(RECEIVER_TOKEN_HEADER, token)
                        .timeout(CONTROL_REQUEST_TIMEOUT)
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build();
                final HttpResponse<Void> response = HTTP.send(request, HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() != 200) {
                    failReceive(session, "HTTP " + response.statusCode());
                    return;
                }
                // Runs on the same worker, so cancelActiveReceiveTask can interrupt the download
                // as well.
                receiveDataOnce(session, minecraft, identifier, baseUrl, code, token);
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                setReceiveStatus(session, ReceiveStatus.IDLE);
            } catch (final Exception error) {
                failReceive(session, error.toString());
                VoxyMapClient.LOGGER.warn("[VoxyMap] Map receive confirm for code {} failed: {}", code, error.toString());
            }
        });
    }

    /** Receive step 2b: the user declined — release the sender's slot and forget the code. */
    public static void declineReceive() {
        // Only a pending confirmation can be declined.
        if (receiveStatus != ReceiveStatus.AWAITING_CONFIRMATION) {
            return;
        }
        // Copied before stopReceiving clears the fields the request needs.
        final String baseUrl = receivingBaseUrl;
        final String code = receivingCode;
        final String token = receivingToken;
        stopReceiving();
        // Fire-and-forget: the future is not stored, so a later receive does not cancel it, and
        // failures are only logged.
        WORKERS.submit(() -> {
            try {
                final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code + "/decline"))
                        .header(RECEIVER_TOKEN_HEADER, token)
                        .timeout(CONTROL_REQUEST_TIMEOUT)
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build();
                HTTP.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (final InterruptedException | IOException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                VoxyMapClient.LOGGER.warn("[VoxyMap] Map receive decline for code {} failed: {}", code, e.toString());
            }
        });
    }

    /** Receive step 3: claim the sender's stream and import it. */
    private static void receiveDataOnce(final int session,
                                        final Minecraft minecraft,
                                        final WorldIdentifier identifier,
                                        final String baseUrl,
                                        final String code,
                                        final String token) {
        try {
            // The GET claims the sender's upload through the relay and uses the long transfer
            // timeout.
            final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/relay/" + code))
                    .header(RECEIVER_TOKEN_HEADER, token)
                    .timeout(TRANSFER_REQUEST_TIMEOUT)
                    .GET()
                    .build();
            // ofInputStream returns once the headers arrive; the body is read lazily by
            // readImport.
            final HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                // The unread body is closed so the connection is released before the failure is
                // reported.
                response.body().close();
                failReceive(session, "HTTP " + response.statusCode());
                return;
            }
            setReceiveStatus(session, ReceiveStatus.RECEIVING);
            // The streams are layered as buffering, then gunzip, then a cap on decompressed bytes
            // from MapShareProtocolLimits, then DataInputStream; try-with-resources closes them
            // all.
            try (final InputStream body = response.body();
                 final DataInputStream in = new DataInputStream(
                    MapShareProtocolLimits.limitDecompressed(
                            new GZIPInputStream(new BufferedInputStream(body, 64 * 1024))))) {
                readImport(session, minecraft, identifier, in, code);
            }
            final boolean completed;
            synchronized (MapShareClient.class) {
                // DONE is set only if this session is still current and nothing moved it off
                // RECEIVING; otherwise the log reports "stopped".
                completed = isCurrentReceive(session) && receiveStatus == ReceiveStatus.RECEIVING;
                if (completed) {
                    receiveStatus = ReceiveStatus.DONE;
                }
            }
            VoxyMapClient.LOGGER.info("[VoxyMap] Map receive {}: {}, {} imported, {} already had",
                    code, completed ? "done" : "stopped", receiveImportedCount, receiveSkippedCount);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            setReceiveStatus(session, ReceiveStatus.IDLE);
        } catch (final Exception error) {
            // Errors from a stale session are dropped without logging, since the user has already
            // moved on.
            if (!isCurrentReceive(session)) {
                return;
            }
            failReceive(session, error.toString());
            VoxyMapClient.LOGGER.warn("[VoxyMap] Map receive for code {} failed: {}", code, error.toString());
        }
    }

    private static void readImport(final int session,
                                   final Minecraft minecraft,
                                   final WorldIdentifier destination,
                                   final DataInputStream in,
                                   final String code) throws IOException {
        // A wrong magic means the relay returned something other than a map stream.
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a VoxyMap terrain stream");
        }
        // Read unsigned, so the version is 0–255 and is checked against the supported range.
        final int protocolVersion = in.readUnsignedByte();
        if (protocolVersion < MIN_SUPPORTED_PROTOCOL_VERSION || protocolVersion > PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version " + protocolVersion);
        }
        // Only v5 streams carry the dimension; older ones are imported without this check.
        if (protocolVersion >= FIRST_VERSION_WITH_DIMENSION) {
            // Refuse a map from another dimension before anything is imported.
            final String senderDimension = in.readUTF();
            final String receiverDimension = dimensionKey(destination);
            if (!senderDimension.equals(receiverDimension)) {
                throw new IOException("The shared map is from " + senderDimension
                        + ", but you are in " + receiverDimension);
            }
        }
        // The count is validated before it sizes the list.
        final int mappingCount = MapShareProtocolLimits.mappingCount(in.readInt());
        final List<VoxySectionBridge.MappingRow> mappings = new ArrayList<>(mappingCount);
        long mappingBytes = 0L;
        for (int index = 0; index < mappingCount; index++) {
            final int packedKey = in.readInt();
            // Each length is validated with the running total before its array is allocated.
            final int length = MapShareProtocolLimits.mappingRowLength(in.readInt(), mappingBytes);
            final byte[] data = new byte[length];
            in.readFully(data);
            mappings.add(new VoxySectionBridge.MappingRow(packedKey, data));
            mappingBytes += length;
        }
        // Built once from all rows; importChunkSection uses it to map sender ids to the receiver's
        // own.
        final VoxySectionBridge.IdTranslation translation =
                VoxySectionBridge.buildTranslation(minecraft, destination, mappings);
        int declaredTotal = 0;
        // Senders on v3+ declare a total; for v2 it stays 0.
        if (protocolVersion >= 3) {
            declaredTotal = MapShareProtocolLimits.declaredSectionCount(in.readInt());
        }
        // A stale session returns before touching the shared counters.
        if (!isCurrentReceive(session)) {
            return;
        }
        receiveTotalCount = declaredTotal;
        VoxyMapClient.LOGGER.info(
                "[VoxyMap] Map receive {}: got {} mapping rows (sender protocol v{}), importing{}...",
                code, mappings.size(), protocolVersion,
                declaredTotal > 0 ? " up to " + declaredTotal + " sections" : "");
        // Shared across every importChunkSection call in this import.
        final Map<VoxySectionBridge.WorldSectionKey, Integer> occupiedCache = new HashMap<>();
        // One buffer is reused for every chunk-section and overwritten in full each time.
        final long[] voxels = new long[CHUNK_SECTION_VOXELS];
        int receivedSections = 0;
        int imported = 0;
        int skipped = 0;
        // Ends when the session goes stale or the status leaves RECEIVING, for example after a
        // failure or stopReceiving.
        while (isCurrentReceive(session) && receiveStatus == ReceiveStatus.RECEIVING) {
            final int x;
            try {
                // Reading x first lets the loop tell the end marker or end of stream apart from a
                // section.
                x = in.readInt();
            } catch (final EOFException eof) {
                // An EOF before the marker counts as truncation for v4+ streams, which always end
                // with END_OF_SECTIONS.
                if (protocolVersion < FIRST_VERSION_WITH_END_MARKER) {
                    break; // pre-v4 senders terminate by closing the stream
                }
                throw new IOException("Map-share stream ended before the sender finished", eof);
            }
            if (protocolVersion >= FIRST_VERSION_WITH_END_MARKER
                    && x == END_OF_SECTIONS) {
                break;
            }
            final int y = in.readInt();
            final int z = in.readInt();
            // The running index and the coordinates are checked by MapShareProtocolLimits before
            // the 4096 longs are read.
            MapShareProtocolLimits.sectionIndex(receivedSections, declaredTotal);
            MapShareProtocolLimits.coordinates(x, y, z);
            for (int i = 0; i < voxels.length; i++) {
                voxels[i] = in.readLong();
            }
            // Checked again after the long payload read, so a receive stopped mid-section imports
            // nothing further.
            if (!isCurrentReceive(session)) {
                return;
            }
            // true means the section was written; false means the receiver already had it and it
            // counts as skipped.
            if (VoxySectionBridge.importChunkSection(destination, x, y, z, voxels, translation, occupiedCache)) {
                imported++;
            } else {
                skipped++;
            }
            // Counters are published only while the session is current, so a newer receive's
            // numbers are not overwritten.
            if (isCurrentReceive(session)) {
                receiveImportedCount = imported;
                receiveSkippedCount = skipped;
            }
            receivedSections++;
            // Combined count, so the log fires at every 2000 chunk-sections whether imported or
            // skipped.
            if ((imported + skipped) % PROGRESS_LOG_INTERVAL == 0) {
                VoxyMapClient.LOGGER.info("[VoxyMap] Map receive {}: {} imported, {} already had, still going...",
                        code, imported, skipped);
            }
        }
    }

    // ---- helpers ----

    private static void sleepQuietly(final long millis) {
        // Used by shareLoop; an interrupt cuts the sleep short and is re-flagged.
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException interrupted) {
            // The restored flag makes the while condition in shareLoop false, so the loop exits.
            Thread.currentThread().interrupt();
        }
    }

    private static String generateCode() {
        // A uniform value from 0 to 999,999, zero-padded to six digits (7 becomes "000007");
        // Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
    }

    static String normalize(final String raw) {
        String url = raw.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Extends IOException so it passes through sendOnce's throws clause; shareLoop catches it
     * before the IOException handler, which decides that it is not retried.
     */
    private static final class ShareRejectedException extends IOException {
        private ShareRejectedException(final String message) {
            super(message);
        }
    }
}
