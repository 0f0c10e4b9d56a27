package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voxymap.server.SyncRelayServer;

/** Waypoint sync and map-share relay against the stand-in server on loopback. */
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

    @Test
    void relayHandshakeConfirmedOnceAndDeclinedOnce() throws Exception {
        Minecraft minecraft = new Minecraft(gameDir.toFile());
        minecraft.level = new ClientLevel(Level.OVERWORLD, 1L);
        String address = "127.0.0.1:" + server.port();
        String code = MapShareClient.startSharing(minecraft, address);
        assertNotNull(code);
        try {
            claim(minecraft, address, code);
            await(() -> MapShareClient.shareStatus() == MapShareClient.ShareStatus.AWAITING_CONFIRMATION);
            MapShareClient.confirmReceive(minecraft);
            // Without Voxy the sender streams an empty map, which the receiver reads to its end.
            await(() -> MapShareClient.receiveStatus() == MapShareClient.ReceiveStatus.DONE
                    && MapShareClient.shareCompletedCount() == 1);

            claim(minecraft, address, code);
            await(() -> MapShareClient.shareStatus() == MapShareClient.ShareStatus.AWAITING_CONFIRMATION);
            MapShareClient.declineReceive();
            // The sender learns of the decline and registers the code again without sending.
            await(() -> MapShareClient.shareStatus() == MapShareClient.ShareStatus.WAITING);
            assertEquals(1, MapShareClient.shareCompletedCount());
            assertEquals(MapShareClient.ReceiveStatus.IDLE, MapShareClient.receiveStatus());
        } finally {
            MapShareClient.stopSharing();
        }
    }

    /** Looks the code up until the sender has registered it again after an earlier round. */
    private static void claim(Minecraft minecraft, String address, String code) throws InterruptedException {
        await(() -> {
            MapShareClient.ReceiveStatus status = MapShareClient.receiveStatus();
            if (status != MapShareClient.ReceiveStatus.CONNECTING
                    && status != MapShareClient.ReceiveStatus.AWAITING_CONFIRMATION) {
                MapShareClient.startReceiving(minecraft, address, code);
            }
            return status == MapShareClient.ReceiveStatus.AWAITING_CONFIRMATION;
        });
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
