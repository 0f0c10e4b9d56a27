package dev.meldario.voxymapaddon.client.shapes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.WaypointManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side journal of placed shapes, persisted to
 * {@code config/voxymapaddon-shapes.json}. It keeps the recorded waypoint ids
 * for each shape so a shape can be listed and removed together with its waypoints.
 */
public final class ShapeStore {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("voxymapaddon-shapes.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ShapeStore INSTANCE = new ShapeStore();

    private final List<ShapeRecord> records = new ArrayList<>();
    private boolean loaded;

    private ShapeStore() {
    }

    public static ShapeStore get() {
        // The journal file is read once, on the first call; later calls return the records held in
        // memory.
        if (!INSTANCE.loaded) INSTANCE.load();
        return INSTANCE;
    }

    private void load() {
        // Set before reading, so a missing or unreadable file is not retried and the journal
        // starts empty.
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            List<ShapeRecord> read = GSON.fromJson(reader, new TypeToken<List<ShapeRecord>>() { }.getType());
            // Gson returns null for an empty file, which leaves the journal empty.
            if (read != null) records.addAll(read);
        } catch (IOException | RuntimeException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read shapes journal", e);
        }
    }

    private void save() {
        // Each save rewrites the whole file from the records in memory.
        try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
            GSON.toJson(records, writer);
        } catch (IOException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not save shapes journal", e);
        }
    }

    /** Record a freshly placed shape. */
    public void add(ShapeRecord record) {
        records.add(record);
        save();
    }

    /** Shapes recorded for {@code worldId}. */
    public List<ShapeRecord> forWorld(String worldId) {
        List<ShapeRecord> out = new ArrayList<>();
        // Returns a new list, so callers may change the journal while looping over it; a null
        // worldId matches nothing.
        for (ShapeRecord r : records) if (worldId != null && worldId.equals(r.worldId)) out.add(r);
        return out;
    }

    /** Delete {@code record} and every waypoint it placed. @return removed count */
    public int remove(ShapeRecord record) {
        // The record's waypoints are removed first; the returned count comes from WaypointManager.
        int removed = WaypointManager.removeAll(record.worldId, record.waypointIds);
        records.remove(record);
        save();
        return removed;
    }

    /** Delete all recorded shapes in {@code worldId}. @return removed waypoint count */
    public int removeAll(String worldId) {
        int total = 0;
        // Loops over the copy from forWorld, so removing from records inside the loop does not
        // throw ConcurrentModificationException.
        for (ShapeRecord r : forWorld(worldId)) {
            total += WaypointManager.removeAll(r.worldId, r.waypointIds);
            records.remove(r);
        }
        // One save covers every shape removed, including when none matched.
        save();
        return total;
    }
}
