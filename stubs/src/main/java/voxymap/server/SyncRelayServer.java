// Stand-in for the self-hosted VoxyMap sync server: the waypoint sync of map/WaypointSyncClient and the
// map-share relay of map/MapShareClient, on 127.0.0.1. Run: java voxymap.server.SyncRelayServer <port>
package voxymap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waypoints per world in memory: {@code GET /waypoints/{world}}, {@code PUT} and {@code DELETE}
 * {@code /waypoints/{world}/{id}}, as properties text ({@code waypoint.<world>.<id>.<field>}).
 * The first write to a world sets its token ({@code X-VoxyMap-Token}); later writes with another
 * one are refused with 403.
 *
 * <p>The relay: a sender long-polls {@code POST /relay/{code}/wait} until a receiver asks
 * {@code GET /relay/{code}/info}; each side then gets a token, the sender polls {@code status}
 * while the receiver confirms or declines, and a confirmed upload ({@code POST /relay/{code}})
 * is piped to the receiver's download ({@code GET /relay/{code}}).
 */
public final class SyncRelayServer implements AutoCloseable {
    private static final String TOKEN_HEADER = "X-VoxyMap-Token";
    private static final String ESTIMATED_BYTES_HEADER = "X-VoxyMap-Estimated-Bytes";
    private static final String SENDER_TOKEN_HEADER = "X-VoxyMap-Sender-Token";
    private static final String RECEIVER_TOKEN_HEADER = "X-VoxyMap-Receiver-Token";
    /** A registration without a receiver ends with 408 after this; the sender registers again. */
    private static final long WAIT_SECONDS = 30;
    /** How long a confirmed download waits for the upload: the sender's decision polling time. */
    private static final long MEET_SECONDS = 130;
    /** The client's transfer timeout. */
    private static final long TRANSFER_MINUTES = 31;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Slot> relay = new ConcurrentHashMap<>();

    private SyncRelayServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) throws IOException {
        SyncRelayServer started = start(Integer.parseInt(args[0]));
        System.out.println("Sync and relay server on http://127.0.0.1:" + started.port());
    }

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public static SyncRelayServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Long polls hold a thread each.
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "SyncRelayServer");
            thread.setDaemon(true);
            return thread;
        });
        SyncRelayServer relayServer = new SyncRelayServer(server, executor);
        server.createContext("/waypoints/", exchange -> handle(exchange, relayServer::waypoints));
        server.createContext("/relay/", exchange -> handle(exchange, relayServer::relay));
        server.setExecutor(executor);
        server.start();
        return relayServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- waypoints ----

    private void waypoints(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "waypoints", world[, id]
        String method = exchange.getRequestMethod();
        if (path.length == 3 && method.equals("GET")) {
            respond(exchange, 200, list(path[2]));
            return;
        }
        if (path.length != 4 || !(method.equals("PUT") || method.equals("DELETE"))) {
            respond(exchange, 404, "");
            return;
        }
        String worldId = path[2];
        String id = path[3];
        Properties body = new Properties();
        body.load(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        if (token == null || token.isEmpty()) {
            respond(exchange, 401, "A password is needed to change shared waypoints");
            return;
        }
        World world = worlds.computeIfAbsent(worldId, ignored -> new World());
        synchronized (world) {
            if (world.token == null) {
                world.token = token;
            } else if (!world.token.equals(token)) {
                respond(exchange, 403, "Wrong password for this world");
                return;
            }
            if (method.equals("DELETE")) {
                world.waypoints.remove(id);
                respond(exchange, 204, "");
                return;
            }
            // Fields of this id only; the order comes from the server's own list.
            String prefix = "waypoint." + worldId + "." + id + ".";
            Map<String, String> fields = new LinkedHashMap<>();
            for (String key : body.stringPropertyNames()) {
                if (key.startsWith(prefix) && !key.endsWith(".order")) {
                    fields.put(key.substring(prefix.length()), body.getProperty(key));
                }
            }
            if (!fields.containsKey("name")) {
                respond(exchange, 400, "No waypoint " + id + " in the request");
                return;
            }
            // An update keeps the waypoint's place in the list.
            world.waypoints.put(id, fields);
        }
        respond(exchange, 204, "");
    }

    private String list(String worldId) throws IOException {
        Properties properties = new Properties();
        World world = worlds.get(worldId);
        if (world != null) {
            synchronized (world) {
                int order = 0;
                for (Map.Entry<String, Map<String, String>> waypoint : world.waypoints.entrySet()) {
                    String prefix = "waypoint." + worldId + "." + waypoint.getKey() + ".";
                    properties.setProperty(prefix + "order", Integer.toString(order++));
                    waypoint.getValue().forEach((field, value) -> properties.setProperty(prefix + field, value));
                }
            }
        }
        StringWriter text = new StringWriter();
        properties.store(text, null);
        return text.toString();
    }

    // ---- relay ----

    private void relay(HttpExchange exchange) throws IOException, InterruptedException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "relay", code[, step]
        if (path.length < 3 || path.length > 4) {
            respond(exchange, 404, "");
            return;
        }
        String code = path[2];
        String step = path.length == 4 ? path[3] : "";
        switch (exchange.getRequestMethod() + " " + step) {
            case "POST wait" -> register(exchange, code);
            case "GET info" -> claim(exchange, code);
            case "GET status" -> status(exchange, code);
            case "POST confirm" -> decide(exchange, code, true);
            case "POST decline" -> decide(exchange, code, false);
            case "POST " -> upload(exchange, code);
            case "GET " -> download(exchange, code);
            default -> respond(exchange, 404, "");
        }
    }

    private void register(HttpExchange exchange, String code) throws IOException, InterruptedException {
        String estimated = exchange.getRequestHeaders().getFirst(ESTIMATED_BYTES_HEADER);
        Slot slot = new Slot(estimated == null ? "0" : estimated);
        Slot previous = relay.put(code, slot);
        // A newer registration of the code replaces one nobody has claimed.
        if (previous != null) previous.claimed.cancel(false);
        String senderToken;
        try {
            senderToken = slot.claimed.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException expired) {
            // Cancelling fails only when a receiver claimed the slot at this very moment.
            if (slot.claimed.cancel(false)) {
                relay.remove(code, slot);
                respond(exchange, 408, "No receiver asked for this code");
                return;
            }
            senderToken = slot.claimed.join();
        } catch (CancellationException replaced) {
            respond(exchange, 409, "The code was registered again");
            return;
        } catch (ExecutionException impossible) {
            throw new IOException(impossible);
        }
        exchange.getResponseHeaders().set(SENDER_TOKEN_HEADER, senderToken);
        respond(exchange, 200, "");
    }

    private void claim(HttpExchange exchange, String code) throws IOException {
        Slot slot = relay.get(code);
        if (slot == null || !slot.claim()) {
            respond(exchange, 404, "No sender is waiting on this code");
            return;
        }
        exchange.getResponseHeaders().set(RECEIVER_TOKEN_HEADER, slot.receiverToken);
        exchange.getResponseHeaders().set(ESTIMATED_BYTES_HEADER, slot.estimatedBytes);
        respond(exchange, 200, "");
    }

    private void status(HttpExchange exchange, String code) throws IOException {
        Slot slot = find(exchange, code, SENDER_TOKEN_HEADER);
        if (slot == null) {
            respond(exchange, 404, "");
            return;
        }
        respond(exchange, 200, "confirmed=" + slot.confirmed + "\ndeclined=" + slot.declined + "\n");
    }

    private void decide(HttpExchange exchange, String code, boolean confirm) throws IOException {
        Slot slot = find(exchange, code, RECEIVER_TOKEN_HEADER);
        if (slot == null) {
            respond(exchange, 404, "");
            return;
        }
        if (confirm) slot.confirmed = true;
        else slot.declined = true;
        respond(exchange, 200, "");
    }

    private void upload(HttpExchange exchange, String code) throws IOException, InterruptedException {
        Slot slot = find(exchange, code, SENDER_TOKEN_HEADER);
        if (slot == null || !slot.confirmed || !slot.upload.complete(exchange.getRequestBody())) {
            respond(exchange, 409, "Nobody confirmed this transfer");
            return;
        }
        try {
            // The download handler reads the body; the answer waits until it is through.
            slot.delivered.get(TRANSFER_MINUTES, TimeUnit.MINUTES);
            respond(exchange, 200, "");
        } catch (ExecutionException failed) {
            respond(exchange, 502, "The receiver did not take the whole map");
        } catch (TimeoutException expired) {
            respond(exchange, 504, "The receiver did not download the map");
        }
    }

    private void download(HttpExchange exchange, String code) throws IOException, InterruptedException {
        Slot slot = find(exchange, code, RECEIVER_TOKEN_HEADER);
        if (slot == null || !slot.confirmed) {
            respond(exchange, 404, "");
            return;
        }
        InputStream body;
        try {
            body = slot.upload.get(MEET_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException missing) {
            respond(exchange, 504, "The sender did not upload the map");
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody(); body) {
            body.transferTo(out);
        } catch (IOException broken) {
            slot.delivered.completeExceptionally(broken);
            throw broken;
        }
        slot.delivered.complete(null);
    }

    /** The code's claimed slot when the request carries its token in {@code header}, else null. */
    private Slot find(HttpExchange exchange, String code, String header) {
        Slot slot = relay.get(code);
        String token = exchange.getRequestHeaders().getFirst(header);
        if (slot == null || token == null) return null;
        return token.equals(header.equals(SENDER_TOKEN_HEADER) ? slot.senderToken : slot.receiverToken) ? slot : null;
    }

    // ---- helpers ----

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, InterruptedException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (InterruptedException stopped) {
            // The server is closing.
            Thread.currentThread().interrupt();
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class World {
        private String token;
        private final Map<String, Map<String, String>> waypoints = new LinkedHashMap<>();
    }

    private static final class Slot {
        private final String estimatedBytes;
        /** Completed with the sender's token when a receiver asks for the code. */
        private final CompletableFuture<String> claimed = new CompletableFuture<>();
        private final CompletableFuture<InputStream> upload = new CompletableFuture<>();
        private final CompletableFuture<Void> delivered = new CompletableFuture<>();
        private volatile String senderToken;
        private volatile String receiverToken;
        private volatile boolean confirmed;
        private volatile boolean declined;

        private Slot(String estimatedBytes) {
            this.estimatedBytes = estimatedBytes;
        }

        /** Only the first receiver gets the slot, and only while its sender still waits. */
        private synchronized boolean claim() {
            if (claimed.isDone()) return false;
            senderToken = UUID.randomUUID().toString();
            receiverToken = UUID.randomUUID().toString();
            return claimed.complete(senderToken);
        }
    }
}
