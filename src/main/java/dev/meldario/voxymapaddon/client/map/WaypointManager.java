package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Custom waypoints the user sets from the map.
 *
 * Local waypoints are persisted to a properties file, temporary ones (ids prefixed with
 * "temp-") live only in memory and are dropped on arrival, and shared ones are kept on the
 * configured sync server and merged into each world's list.
 */
public final class WaypointManager {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("voxymapaddon-waypoints.properties");
    private static final Path BACKUP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
    private static final Path TEMP_PATH = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
    /**
     * Set before any file is read, so loading runs once per process. If both files fail to read,
     * the empty list that results is kept and never re-read.
     */
    private static boolean loaded = false;

    private static final Map<String, List<Waypoint>> byWorld = new ConcurrentHashMap<>();
    private static final Map<String, List<Waypoint>> temporaryByWorld = new ConcurrentHashMap<>();
    private static final String TEMPORARY_PREFIX = "temp-";
    private static final double ARRIVAL_RADIUS_BLOCKS = 6.0;
    /**
     * Insertion order makes the first key the oldest removal. remove() trims the map to 32
     * entries. All access is synchronized on this map.
     */
    private static final Map<String, RemovedPrefs> REMOVED_PREFS = new LinkedHashMap<>();
    /**
     * Temporary ids the player has been more than twice the arrival radius from. Only armed
     * waypoints can be reached.
     */
    private static final Set<String> armedTemporaryIds = ConcurrentHashMap.newKeySet();
    /**
     * Bumped on every change to local or temporary lists, so a cached merge from before the change
     * no longer matches.
     */
    private static volatile int localVersion = 0;

    /** Memoized forWorld() result per world for one localVersion+remote-snapshot pair. */
    private static final Map<String, MergedCacheEntry> mergedCache = new ConcurrentHashMap<>();

    public record Waypoint(String id, String name, double x, double y, double z, int color, boolean shared) {
        public boolean temporary() {
            // Temporariness comes only from the id, so restoring with the same id keeps a waypoint
            // temporary.
            return id.startsWith(TEMPORARY_PREFIX);
        }

        public String initial() {
            return WaypointPrefs.symbol(id, name);
        }
    }

    /** State of the optional self-hosted sync for the player's current map world. */
    public enum SyncStatus { DISABLED, READ_ONLY, SYNCING, OK, ERROR }

    private WaypointManager() {
    }

    /**
     * Order is local, then temporary, then remote. The result is immutable and is empty for an
     * invalid world id.
     */
    public static List<Waypoint> forWorld(String worldId) {
        load();
        if (!WaypointCodec.validWorldId(worldId)) return List.of();
        String address = WaypointSyncSettings.address(worldId);
        List<Waypoint> remote = address != null
                ? WaypointSyncClient.cached(worldId, address)
                : List.of();
        // Versioned cache: the merged list only changes when a local waypoint is edited
        // (which bumps localVersion) or the sync cache installs a fresh snapshot (a new
        // list instance).
        int version = localVersion;
        MergedCacheEntry cached = mergedCache.get(worldId);
        // Identity check on the remote list: any new snapshot instance forces a rebuild, even if
        // its contents are equal.
        if (cached != null && cached.localVersion() == version
                && cached.remoteSnapshot() == remote) return cached.merged();
        List<Waypoint> local = byWorld.getOrDefault(worldId, List.of());
        List<Waypoint> temporary = temporaryByWorld.getOrDefault(worldId, List.of());
        List<Waypoint> result = new ArrayList<>(local.size() + temporary.size() + remote.size());
        result.addAll(local);
        result.addAll(temporary);
        // Every remote entry is flagged shared, so editable() and the later routing treat it as
        // server-side.
        for (Waypoint entry : remote) result.add(entry.shared() ? entry
                : new Waypoint(entry.id(), entry.name(), entry.x(), entry.y(), entry.z(), entry.color(), true));
        // Immutable, so the same cached instance can be handed to every caller.
        List<Waypoint> merged = List.copyOf(result);
        mergedCache.put(worldId, new MergedCacheEntry(version, remote, merged));
        return merged;
    }

    /** The current world's waypoints that the player chose to show on {@code surface}. */
    public static List<Waypoint> visibleForWorld(String worldId, WaypointDisplay.Surface surface) {
        List<Waypoint> all = forWorld(worldId);
        List<Waypoint> visible = new ArrayList<>(all.size());
        for (Waypoint waypoint : all) {
            if (WaypointPrefs.shownOn(waypoint.id(), surface)) visible.add(waypoint);
        }
        return visible;
    }

    public static boolean canShare(String worldId) {
        load();
        return WaypointSyncSettings.address(worldId) != null
                && WaypointSyncSettings.password(worldId) != null;
    }

    /**
     * Status of the optional self-hosted sync for a world, for the map screen's indicator.
     * DISABLED when no server is configured for the world; READ_ONLY when the sync is
     * healthy but no password is set; otherwise the sync client's live state.
     */
    public static SyncStatus syncStatus(String worldId) {
        load();
        String address = WaypointSyncSettings.address(worldId);
        if (address == null) return SyncStatus.DISABLED;
        // Touches the sync cache for this world before its status is read.
        WaypointSyncClient.cached(worldId, address);
        var state = WaypointSyncClient.status(worldId, address);
        boolean writable = WaypointSyncSettings.password(worldId) != null;
        return switch (state) {
            case SYNCING -> SyncStatus.SYNCING;
            case ERROR -> SyncStatus.ERROR;
            case OK -> writable ? SyncStatus.OK : SyncStatus.READ_ONLY;
        };
    }

    /**
     * The sync client's last error for a world, or null when no server is configured.
     */
    public static String syncErrorDetail(String worldId) {
        load();
        String address = WaypointSyncSettings.address(worldId);
        return address == null ? null : WaypointSyncClient.lastError(worldId, address);
    }

    public static Waypoint add(String worldId, String name, double x, double y, double z, int color, boolean shared) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || name == null || name.isBlank()) return null;
        if (shared) {
            // Shared waypoints live on the sync server; without a configured server and
            // password there is nowhere to put them.
            String address = WaypointSyncSettings.address(worldId);
            // The password is only looked up when a server is configured. A null token means there
            // is nowhere to write.
            String token = address != null ? WaypointSyncSettings.password(worldId) : null;
            if (token == null) {
                return null;
            }
            Waypoint waypoint = new Waypoint(
                    java.util.UUID.randomUUID().toString(), name.trim(), x, y, z, color, true);
            // No local list, version bump or save here. The waypoint only appears in forWorld once
            // the sync cache returns it.
            WaypointSyncClient.add(worldId, address, token, waypoint);
            return waypoint;
        }
        List<Waypoint> list = byWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>());
        Waypoint waypoint = new Waypoint(java.util.UUID.randomUUID().toString(), name.trim(), x, y, z, color, false);
        list.add(waypoint);
        // Invalidates the merged cache before the write.
        localVersion++;
        save();
        return waypoint;
    }

    /** Fields of one waypoint to create through {@link #addAll}. */
    public record Spec(String name, double x, double y, double z, int color) {}

    /**
     * Adds a batch of local waypoints in a single list publish and a single file write.
     * Blank names are skipped exactly like {@link #add}.
     */
    public static List<Waypoint> addAll(String worldId, List<Spec> specs) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || specs == null || specs.isEmpty()) {
            return List.of();
        }
        List<Waypoint> list = byWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>());
        List<Waypoint> created = new ArrayList<>(specs.size());
        for (Spec spec : specs) {
            if (spec.name() == null || spec.name().isBlank()) {
                continue;
            }
            created.add(new Waypoint(java.util.UUID.randomUUID().toString(), spec.name().trim(),
                    spec.x(), spec.y(), spec.z(), spec.color(), false));
        }
        // One addAll on the copy-on-write list publishes the batch at once. The version bump and
        // the save still happen when every spec was blank.
        list.addAll(created);
        localVersion++;
        save();
        return created;
    }

    /**
     * Removes a batch of local waypoints with one file write. Returns how many were
     * actually removed.
     */
    public static int removeAll(String worldId, Collection<String> ids) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || ids == null || ids.isEmpty()) {
            return 0;
        }
        // Preferences are forgotten for every given id, including ids not in this world's local
        // list.
        Set<String> set = new HashSet<>(ids);
        WaypointPrefs.forgetAll(set);
        List<Waypoint> list = byWorld.get(worldId);
        int before = list == null ? 0 : list.size();
        if (list != null && list.removeIf(w -> set.contains(w.id()))) {
            localVersion++;
            save();
        }
        // The count is the size drop across removeIf, and 0 when the world has no local list.
        return list == null ? 0 : before - list.size();
    }

    public static Waypoint addTemporary(String worldId, String name, double x, double y, double z, int color) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || name == null || name.isBlank()) return null;
        // The id prefix is what Waypoint.temporary() checks.
        Waypoint waypoint = new Waypoint(TEMPORARY_PREFIX + java.util.UUID.randomUUID(), name.trim(), x, y, z, color, false);
        temporaryByWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>()).add(waypoint);
        // Temporary waypoints are never saved.
        localVersion++;
        return waypoint;
    }

    /**
     * Distance is horizontal only; y is ignored. Beyond 12 blocks arms a waypoint, and within 6
     * while armed counts as arrival. Between 6 and 12 nothing changes, so a waypoint placed where
     * the player stands only goes after they leave past 12 and come back within 6.
     */
    public static List<Waypoint> removeArrived(String worldId, double x, double z) {
        List<Waypoint> temporary = temporaryByWorld.get(worldId);
        if (temporary == null || temporary.isEmpty()) return List.of();
        List<Waypoint> arrived = new ArrayList<>();
        for (Waypoint waypoint : temporary) {
            double distance = Math.hypot(waypoint.x() - x, waypoint.z() - z);
            // A waypoint only counts as reached after the player has first been well away from it.
            if (distance > ARRIVAL_RADIUS_BLOCKS * 2.0) armedTemporaryIds.add(waypoint.id());
            else if (distance <= ARRIVAL_RADIUS_BLOCKS && armedTemporaryIds.contains(waypoint.id()))
                arrived.add(waypoint);
        }
        if (!arrived.isEmpty()) {
            temporary.removeAll(arrived);
            arrived.forEach(waypoint -> {
                armedTemporaryIds.remove(waypoint.id());
                WaypointPrefs.forget(waypoint.id());
            });
            localVersion++;
        }
        return arrived;
    }

    /** Local waypoints are always editable; shared ones only when this client can share. */
    public static boolean editable(String worldId, Waypoint waypoint) {
        return waypoint != null && (!waypoint.shared() || canShare(worldId));
    }

    public static boolean update(String worldId, String id, String name, double x, double y, double z, int color) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || id == null || name == null || name.isBlank()) return false;
        // Local lists are searched before temporary ones. The replacement is stored unshared, but
        // a temporary waypoint keeps its prefixed id and stays temporary. Only local edits are
        // written to disk.
        for (Map<String, List<Waypoint>> store : List.of(byWorld, temporaryByWorld)) {
            List<Waypoint> list = store.get(worldId);
            if (list == null) continue;
            for (int i = 0; i < list.size(); i++) {
                Waypoint current = list.get(i);
                if (!current.id().equals(id)) continue;
                list.set(i, new Waypoint(current.id(), name.trim(), x, y, z, color, false));
                localVersion++;
                if (store == byWorld) save();
                return true;
            }
        }
        String address = WaypointSyncSettings.address(worldId);
        if (address == null) return false;
        String token = WaypointSyncSettings.password(worldId);
        if (token == null) return false;
        // Shared waypoints are only looked up when no local or temporary one has the id, and only
        // in the cached snapshot.
        for (Waypoint current : WaypointSyncClient.cached(worldId, address)) {
            if (!current.id().equals(id)) continue;
            // Shared waypoints are updated by sending them again under the same id.
            WaypointSyncClient.add(worldId, address, token,
                    new Waypoint(current.id(), name.trim(), x, y, z, color, true));
            return true;
        }
        return false;
    }

    /** The next palette colour for a new waypoint in this world, cycling by waypoint count. */
    public static int suggestedColor(String worldId) {
        load();
        // The count includes temporary and shared waypoints. With 10 waypoints and an 8-colour
        // palette, index 2 is picked.
        int count = forWorld(worldId).size();
        return WaypointCodec.PALETTE[count % WaypointCodec.PALETTE.length];
    }

    public static int[] palette() {
        // A copy, so callers cannot change the shared palette.
        return WaypointCodec.PALETTE.clone();
    }

    public static void remove(String worldId, String id) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || id == null) {
            return;
        }
        synchronized (REMOVED_PREFS) {
            // Prefs are captured before forget() clears them, even when the id turns out not to
            // exist here. Past 32 entries, the oldest capture is dropped.
            REMOVED_PREFS.put(id, new RemovedPrefs(WaypointPrefs.display(id), WaypointPrefs.customSymbol(id)));
            while (REMOVED_PREFS.size() > 32) REMOVED_PREFS.remove(REMOVED_PREFS.keySet().iterator().next());
        }
        WaypointPrefs.forget(id);
        // Temporary waypoints are checked first; they also carry pending-arrival state.
        List<Waypoint> temporary = temporaryByWorld.get(worldId);
        if (temporary != null && temporary.removeIf(w -> w.id().equals(id))) {
            armedTemporaryIds.remove(id);
            localVersion++;
            return;
        }
        List<Waypoint> list = byWorld.get(worldId);
        if (list != null && list.removeIf(w -> w.id().equals(id))) {
            localVersion++;
            save();
            return;
        }
        String address = WaypointSyncSettings.address(worldId);
        if (address == null) return;
        String token = WaypointSyncSettings.password(worldId);
        // Without a password, a shared waypoint is left on the server and nothing is reported.
        if (token != null) {
            WaypointSyncClient.remove(worldId, address, token, id);
        }
    }

    /**
     * Puts a removed waypoint back with its original id and scope, together with the
     * display preferences it had when it was removed.
     */
    public static boolean restore(String worldId, Waypoint waypoint) {
        load();
        if (!WaypointCodec.validWorldId(worldId) || waypoint == null) return false;
        // Already present: adding it again would show a duplicate.
        if (forWorld(worldId).stream().anyMatch(existing -> existing.id().equals(waypoint.id()))) {
            return true;
        }
        // Prefs are reapplied and their captured entry consumed before scope is checked. A shared
        // restore that then fails still keeps them.
        restorePrefs(waypoint.id());
        if (waypoint.shared()) {
            String address = WaypointSyncSettings.address(worldId);
            String token = address != null ? WaypointSyncSettings.password(worldId) : null;
            if (token == null) return false;
            WaypointSyncClient.add(worldId, address, token, waypoint);
            return true;
        }
        if (waypoint.temporary()) {
            temporaryByWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>()).add(waypoint);
            localVersion++;
            return true;
        }
        byWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>()).add(waypoint);
        localVersion++;
        save();
        return true;
    }

    /** Display preferences of a removed waypoint, kept so a restore can reapply them. */
    private record RemovedPrefs(WaypointDisplay display, String symbol) {}

    private static void restorePrefs(String id) {
        RemovedPrefs prefs;
        synchronized (REMOVED_PREFS) { prefs = REMOVED_PREFS.remove(id); }
        if (prefs != null) {
            WaypointPrefs.setDisplay(id, prefs.display());
            WaypointPrefs.setSymbol(id, prefs.symbol());
        }
    }

    public static void load() {
        if (loaded) {
            return;
        }

        loaded = true;
        // A truncated primary file is not parsed, and the backup is tried instead.
        Properties properties = AtomicPropertiesWriter.looksTruncated(CONFIG_PATH) ? null : readProperties(CONFIG_PATH);
        if (properties == null) {
            properties = readProperties(BACKUP_PATH);
            if (properties != null) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Loaded waypoints from backup after the primary file failed.");
            }
        }
        if (properties == null) properties = new Properties();
        // Stored lists are replaced with copy-on-write copies so later edits and iteration can
        // overlap.
        byWorld.clear();
        WaypointCodec.parse(properties).forEach((world, points) ->
                byWorld.put(world, new CopyOnWriteArrayList<>(points)));
        // Drops any merged result built before the file was read.
        localVersion++;
    }

    public static void save() {
        // Only local waypoints are serialized; temporary and shared ones never reach the file.
        Properties properties = WaypointCodec.serialize(byWorld);
        AtomicPropertiesWriter.save(CONFIG_PATH, BACKUP_PATH, TEMP_PATH, properties, "VoxyMap waypoints");
    }

    private static Properties readProperties(Path path) {
        return readProperties(path, true);
    }

    private static Properties readProperties(Path path, boolean logFailure) {
        if (!Files.exists(path)) {
            return null;
        }

        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IllegalArgumentException | IOException exception) {
            if (logFailure) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read waypoints from {}", path, exception);
            }
            return null;
        }
    }

    /** Cached merged view of a world's waypoints, valid while both inputs are unchanged. */
    private record MergedCacheEntry(int localVersion, List<Waypoint> remoteSnapshot, List<Waypoint> merged) {}
}
