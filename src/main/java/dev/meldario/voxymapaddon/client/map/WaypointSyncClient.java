package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared waypoints on the optional self-hosted sync server, the same server that relays map
 * shares ({@link MapShareClient}). Each world and address has a cache that callers read without
 * blocking; one background thread refreshes it and sends the writes in order, with the world's
 * password as token. Reads need no token.
 *
 * <p>{@code GET {base}/waypoints/{worldId}} answers the world's waypoints as properties text in
 * {@link WaypointCodec}'s layout. {@code PUT {base}/waypoints/{worldId}/{id}} sends one waypoint
 * the same way (an upsert) and {@code DELETE} on that path removes it; both carry the token in
 * {@code X-VoxyMap-Token}.
 */
final class WaypointSyncClient {
    private static final String TOKEN_HEADER = "X-VoxyMap-Token";
    private static final long REFRESH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /** HTTP/1.1 on a daemon thread of its own, so the sync never keeps the game process alive. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(CONNECT_TIMEOUT)
            .executor(Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "VoxyMap-WaypointSync-Http");
                thread.setDaemon(true);
                return thread;
            }))
            .build();
    /**
     * One thread runs every request, so a write, a later remove of the same id and the refresh
     * after them reach the server in the order they were made.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "VoxyMap-WaypointSync-Worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Key, Entry> ENTRIES = new ConcurrentHashMap<>();

    enum Status { SYNCING, OK, ERROR }

    private WaypointSyncClient() {
    }

    /**
     * The last fetched list, unmodifiable. The same instance comes back until the server's list
     * changes, and a refresh starts in the background when one is due.
     */
    static List<WaypointManager.Waypoint> cached(final String worldId, final String address) {
        final Entry entry = entry(worldId, address);
        if (System.nanoTime() - entry.nextFetch >= 0) {
            refresh(entry);
        }
        return entry.waypoints;
    }

    /** SYNCING until the first fetch ends and while a write is on its way. */
    static Status status(final String worldId, final String address) {
        final Entry entry = entry(worldId, address);
        if (!entry.fetched || entry.pendingWrites.get() > 0) {
            return Status.SYNCING;
        }
        return entry.writeError != null || entry.readError != null ? Status.ERROR : Status.OK;
    }

    /**
     * A refused write stays the last error until a write succeeds; a failed read only until a
     * read succeeds.
     */
    static String lastError(final String worldId, final String address) {
        final Entry entry = entry(worldId, address);
        final String writeError = entry.writeError;
        return writeError != null ? writeError : entry.readError;
    }

    /** Adds or, under an id the server has, replaces a waypoint. It shows once the cache is refreshed. */
    static void add(final String worldId, final String address, final String token,
                    final WaypointManager.Waypoint waypoint) {
        write(entry(worldId, address), waypoint.id(), token, waypoint);
    }

    static void remove(final String worldId, final String address, final String token, final String id) {
        write(entry(worldId, address), id, token, null);
    }

    private static Entry entry(final String worldId, final String address) {
        // Keyed by the address as entered, so a changed address never shows the old server's list.
        return ENTRIES.computeIfAbsent(new Key(worldId, address), key -> new Entry(worldId, MapShareClient.normalize(address)));
    }

    private static void refresh(final Entry entry) {
        // At most one fetch per entry is queued or running at a time.
        if (entry.fetching.compareAndSet(false, true)) {
            WORKER.execute(() -> fetch(entry));
        }
    }

    private static void fetch(final Entry entry) {
        final String previousError = entry.readError;
        try {
            final HttpRequest request = HttpRequest
                    .newBuilder(URI.create(entry.baseUrl + "/waypoints/" + entry.worldId))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            final HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            final String failure = failure(response);
            if (failure == null) {
                final Properties properties = new Properties();
                properties.load(new StringReader(response.body()));
                final List<WaypointManager.Waypoint> fresh =
                        List.copyOf(WaypointCodec.parse(properties).getOrDefault(entry.worldId, List.of()));
                // A new instance only when the list changed, since forWorld rebuilds on any new one.
                if (!fresh.equals(entry.waypoints)) {
                    entry.waypoints = fresh;
                }
            }
            entry.readError = failure;
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (final IOException | RuntimeException error) {
            entry.readError = error.toString();
        } finally {
            entry.fetched = true;
            entry.nextFetch = System.nanoTime() + REFRESH_INTERVAL_NANOS;
            entry.fetching.set(false);
        }
        // A server that stays down is logged once, not on every refresh.
        final String error = entry.readError;
        if (error != null && !error.equals(previousError)) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Waypoint sync from {} failed: {}", entry.baseUrl, error);
        }
    }

    /** Sends a waypoint, or removes the id when {@code waypoint} is null. */
    private static void write(final Entry entry, final String id, final String token,
                              final WaypointManager.Waypoint waypoint) {
        entry.pendingWrites.incrementAndGet();
        WORKER.execute(() -> {
            try {
                final HttpRequest.Builder builder = HttpRequest
                        .newBuilder(URI.create(entry.baseUrl + "/waypoints/" + entry.worldId + "/" + id))
                        .header(TOKEN_HEADER, token)
                        .timeout(REQUEST_TIMEOUT);
                final HttpRequest request = waypoint == null
                        ? builder.DELETE().build()
                        : builder.PUT(HttpRequest.BodyPublishers.ofString(encode(entry.worldId, waypoint))).build();
                final String failure = failure(HTTP.send(request, HttpResponse.BodyHandlers.ofString()));
                entry.writeError = failure;
                if (failure == null) {
                    // Queued behind this write on the same thread, so the fetch sees it.
                    refresh(entry);
                } else {
                    VoxyMapClient.LOGGER.warn("[VoxyMap] Waypoint sync write to {} refused: {}", entry.baseUrl, failure);
                }
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (final IOException | RuntimeException error) {
                entry.writeError = error.toString();
                VoxyMapClient.LOGGER.warn("[VoxyMap] Waypoint sync write to {} failed: {}", entry.baseUrl, error.toString());
            } finally {
                entry.pendingWrites.decrementAndGet();
            }
        });
    }

    /** One waypoint in the layout of the local waypoints file. */
    private static String encode(final String worldId, final WaypointManager.Waypoint waypoint) throws IOException {
        final StringWriter text = new StringWriter();
        WaypointCodec.serialize(Map.of(worldId, List.of(waypoint))).store(text, null);
        return text.toString();
    }

    /** Null for a 2xx answer, otherwise the status with the server's message. */
    private static String failure(final HttpResponse<String> response) {
        final int status = response.statusCode();
        if (status >= 200 && status < 300) {
            return null;
        }
        final String body = response.body().strip();
        return body.isEmpty() ? "HTTP " + status : "HTTP " + status + ": " + body;
    }

    private record Key(String worldId, String address) {
    }

    private static final class Entry {
        private final String worldId;
        private final String baseUrl;
        private final AtomicBoolean fetching = new AtomicBoolean();
        private final AtomicInteger pendingWrites = new AtomicInteger();
        private volatile List<WaypointManager.Waypoint> waypoints = List.of();
        /** Due at once for a new entry. */
        private volatile long nextFetch = System.nanoTime();
        private volatile boolean fetched;
        private volatile String readError;
        private volatile String writeError;

        private Entry(final String worldId, final String baseUrl) {
            this.worldId = worldId;
            this.baseUrl = baseUrl;
        }
    }
}
