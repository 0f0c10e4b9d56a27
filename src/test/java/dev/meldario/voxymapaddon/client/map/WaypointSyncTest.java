package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voxymap.server.SyncRelayServer;

/** Waypoint sync against the stand-in server on loopback. */
class WaypointSyncTest {

    @TempDir
    static Path gameDir;
    private static SyncRelayServer server;

    @BeforeAll
    static void start() throws Exception {
        // Read when the settings and waypoint files are first located.
        System.setProperty("voxymap.gameDir", gameDir.toString());
        server = SyncRelayServer.start(0);
    }

    @AfterAll
    static void stop() {
        // Settings writes are debounced: finish them before the folder is deleted.
        AtomicPropertiesWriter.flush();
        server.close();
    }

    /** A fresh world per test, with this client's address and password. */
    private static String world(String password) {
        String world = UUID.randomUUID().toString().replace("-", "");
        WaypointSyncSettings.setAddress(world, "http://127.0.0.1:" + server.port());
        WaypointSyncSettings.setPassword(world, password);
        return world;
    }

    /** The same server spelled differently: its own cache, as a second client would have. */
    private static String otherClient() {
        return "127.0.0.1:" + server.port() + "/";
    }

    @Test
    void sharedWaypointAndItsRemovalReachASecondClient() throws Exception {
        String world = world("secret");
        WaypointManager.Waypoint added = WaypointManager.add(world, "Base", 10, 64, -20, 0xFF62E7FF, true);
        assertNotNull(added);

        await(() -> ids(WaypointSyncClient.cached(world, otherClient())).contains(added.id()));
        WaypointManager.Waypoint remote = WaypointSyncClient.cached(world, otherClient()).get(0);
        assertEquals(List.of("Base", 10.0, 64.0, -20.0, 0xFF62E7FF),
                List.of(remote.name(), remote.x(), remote.y(), remote.z(), remote.color()));
        await(() -> WaypointManager.forWorld(world).stream().anyMatch(w -> w.id().equals(added.id()) && w.shared()));
        assertEquals(WaypointManager.SyncStatus.OK, WaypointManager.syncStatus(world));

        WaypointManager.remove(world, added.id());
        // The second client notices at its next refresh.
        await(() -> WaypointSyncClient.cached(world, otherClient()).isEmpty());
        await(() -> WaypointManager.forWorld(world).isEmpty());
    }

    @Test
    void wrongPasswordIsRefusedAndShownAsLastError() throws Exception {
        String world = world("secret");
        WaypointManager.Waypoint kept = WaypointManager.add(world, "Kept", 0, 70, 0, 0xFF7CFF7A, true);
        await(() -> ids(WaypointManager.forWorld(world)).contains(kept.id()));

        WaypointSyncSettings.setPassword(world, "wrong");
        assertNotNull(WaypointManager.add(world, "Refused", 5, 70, 5, 0xFF7CFF7A, true));
        await(() -> WaypointManager.syncStatus(world) == WaypointManager.SyncStatus.ERROR);
        assertTrue(WaypointManager.syncErrorDetail(world).startsWith("HTTP 403"), WaypointManager.syncErrorDetail(world));
        // The refused write never reached the server: a fresh client sees only the first one.
        await(() -> !WaypointSyncClient.cached(world, otherClient()).isEmpty());
        assertEquals(List.of(kept.id()), ids(WaypointSyncClient.cached(world, otherClient())));
    }

    private static List<String> ids(List<WaypointManager.Waypoint> waypoints) {
        return waypoints.stream().map(WaypointManager.Waypoint::id).toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
