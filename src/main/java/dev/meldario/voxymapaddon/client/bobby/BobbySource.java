/*
 * Finds directories of cached region files for the current world and indexes the `r.X.Z.mca` files
 * in them. locateForMap uses the world's save region directory when the `bobbymap.source` property
 * is unset. Otherwise locate searches `.bobby/<server>/<seedHash>/<namespace>/<path>` under the
 * game directory, picks one server folder, and adds that folder's all-digit subdirectories as
 * extra layers. rescan walks every layer into a concurrent map keyed by packed region coordinates,
 * keeping the newest file per key, which region and regions then read.
 */
package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class BobbySource {
    
    /**
     * A set property, even a blank one, skips the save directory and leaves the choice to locate.
     * A save-backed source has exactly one directory and no layers.
     */
    public static BobbySource locateForMap(Path gameDir, WorldKey key) {
            String override = System.getProperty("bobbymap.source");
            if (override == null) {
                Path save = SaveRegions.regionDir(key);
                if (save != null) return new BobbySource(List.of(save), true);
            }
            return locate(gameDir, key);
    }

    /** The no-source instance returned when nothing usable was found. */
    public static BobbySource empty() {
            return new BobbySource(List.of());
    }

    /**
     * True only for the save-region source built in locateForMap.
     */
    private final boolean save;

    private BobbySource(List<Path> dirs) {
            this(dirs, false);
    }

    private BobbySource(List<Path> dirs, boolean save) {
            this.dirs = dirs;
            this.save = save;
    }

    /** Whether this source points at live save regions rather than Bobby's cache. */
    public boolean save() {
            return save;
    }

    /**
     * The first entry is the primary directory and any others are layers; an empty list means no
     * source.
     */
    private final List<Path> dirs;
    
    public static BobbySource locate(Path gameDir, WorldKey key) {
            String override = System.getProperty("bobbymap.source");
            if (override != null && !override.isBlank()) {
                    // The override path is used as is; withLayers ignores a listing failure, so
                    // the source still holds that one path.
                    return withLayers(Path.of(override));
            }
            Path root = gameDir.resolve(".bobby");
            if (!Files.isDirectory(root)) return empty();
        
            List<Path> candidates = new ArrayList<>();
            try (Stream<Path> servers = Files.list(root)) {
                    // Every entry of `.bobby` is tried as a server folder; it is kept only when
                    // the seed and dimension subpath exists as a directory.
                    for (Path server : (Iterable<Path>) servers::iterator) {
                            Path dim = server.resolve(Long.toString(key.seedHash()))
                            .resolve(key.dimension().getNamespace())
                            .resolve(key.dimension().getPath());
                            if (Files.isDirectory(dim)) candidates.add(dim);
                    }
            } catch (IOException e) {
                    VoxyMapClient.LOGGER.warn("Bobby Map: cannot list .bobby", e);
                    return empty();
            }
            if (candidates.isEmpty()) return empty();
            Path best = null;
            // With several candidates, a folder equal to the sanitized server name wins at once.
            // Otherwise the first folder equal to the host, or starting with host plus "_", wins.
            // Failing both, the most recently modified dimension directory wins. For host h,
            // folders "h_25565" and "x" give "h_25565".
            if (candidates.size() > 1) {
                    String want = WorldKey.safe(key.server()).toLowerCase(Locale.ROOT);
                    String host = WorldKey.safe(key.host()).toLowerCase(Locale.ROOT);
                    for (Path c : candidates) {
                            String name = serverFolder(c).toLowerCase(Locale.ROOT);
                            if (name.equals(want)) { best = c; break; }
                            if (best == null && (name.startsWith(host + "_") || name.equals(host))) best = c;
                    }
                    // Unreadable times count as 0, so such directories only win when nothing else
                    // is readable.
                    if (best == null) best = Collections.max(candidates, (a, b) -> Long.compare(lastModified(a), lastModified(b)));
            } else best = candidates.get(0);
            return withLayers(best);
    }

    /** The Bobby server folder for this server, or null if no cache exists for it. */
    public static Path serverDir(Path gameDir, WorldKey key) {
        BobbySource located = locate(gameDir, key);
        // Climbs from the dimension directory past path, namespace and seed hash to the server
        // folder.
        if (located.present()) return located.dirs().get(0).getParent().getParent().getParent();
        Path root = gameDir.resolve(".bobby");
        if (!Files.isDirectory(root)) return null;
        // This fallback matches folder names alone, without the seed and dimension subpath that
        // locate requires.
        String want = WorldKey.safe(key.server()).toLowerCase(Locale.ROOT);
        String host = WorldKey.safe(key.host()).toLowerCase(Locale.ROOT);
        Path best = null;
        try (Stream<Path> servers = Files.list(root)) {
            for (Path server : (Iterable<Path>) servers::iterator) {
                String name = server.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.equals(want)) return server;
                if (best == null && (name.startsWith(host + "_") || name.equals(host))) best = server;
            }
        } catch (IOException ignored) {
            return null;
        }
        return best;
    }

    private static String serverFolder(Path dimDir) {
            return dimDir.getParent().getParent().getParent().getFileName().toString();
    }

    /**
     * Layers are the immediate subdirectories whose names are all digits, in listing order. A
     * listing failure leaves only the primary directory.
     */
    private static BobbySource withLayers(Path dir) {
            List<Path> dirs = new ArrayList<>();
            dirs.add(dir);
            try (Stream<Path> s = Files.list(dir)) {
                    s.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().chars().allMatch(Character::isDigit))
                    .forEach(dirs::add);
            } catch (IOException ignored) {}
            return new BobbySource(List.copyOf(dirs));
    }

    private static long lastModified(Path p) {
            try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0; }
    }

    /**
     * Matches names such as `r.-1.3.mca`, with groups -1 and 3.
     */
    private static final Pattern REGION = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.mca$");

    /** Packs region coordinates into one long key. */
    public static long key(int rx, int rz) { return ((long) rx << 32) | (rz & 0xFFFFFFFFL); }

    /**
     * The arithmetic shift restores the signed high half. key masks rz so that a negative rz
     * cannot overwrite rx's bits. For example, key(-1, 3) is 0xFFFFFFFF00000003, which gives keyX
     * -1 and keyZ 3.
     */
    public static int keyX(long key) { return (int) (key >> 32); }

    public static int keyZ(long key) { return (int) key; }

    public boolean present() { return !dirs.isEmpty(); }

    public List<Path> dirs() { return dirs; }

    /**
     * Entries are only added or replaced, never removed, so a region deleted from disk stays
     * indexed.
     */
    private final Map<Long, RegionFile> regions = new ConcurrentHashMap<>();
    /**
     * Milliseconds derived from nanoTime; 0 means no scan has run yet.
     */
    private volatile long scannedAt;

    public record RegionFile(Path path, long modified) {}

    /**
     * Rescan every layer, at most once per {@code minIntervalMs}. Adds regions
     * not seen before and regions whose modified stamp is newer.
     */
    public boolean rescan(long minIntervalMs) {
            long now = System.nanoTime() / 1_000_000L;
            // rescan(0) always scans. With an interval of 1000, a last scan at 5000 and now at
            // 5600, it returns false without scanning.
            if (scannedAt != 0 && now - scannedAt < minIntervalMs) return false;
            scannedAt = now;
            boolean changed = false;
            for (Path dir : dirs) {
                    try (Stream<Path> s = Files.list(dir)) {
                            for (Path f : (Iterable<Path>) s::iterator) {
                                    Matcher m = REGION.matcher(f.getFileName().toString());
                                    if (!m.matches()) continue;
                                    long k = key(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                                    long mod = lastModified(f);
                                    RegionFile old = regions.get(k);
                                    // Equal stamps keep the entry seen first, so among layers
                                    // holding the same region, only a strictly newer file replaces
                                    // it.
                                    if (old != null && mod <= old.modified()) continue;
                                    regions.put(k, new RegionFile(f, mod));
                                    changed = true;
                            }
                    } catch (IOException e) {
                            // A layer that cannot be listed is skipped, and the remaining layers
                            // are still scanned.
                            VoxyMapClient.LOGGER.debug("Bobby Map: cannot list {}", dir, e);
                    }
            }
            return changed;
    }

    public RegionFile region(long key) { return regions.get(key); }

    /**
     * Returns the live map, which later rescans keep changing.
     */
    public Map<Long, RegionFile> regions() { return regions; }
}
