/*
 * Exposes the placements of the Litematica Plus map API, when that mod is loaded, as plain
 * Placement records, and forwards select and open-editor requests to it by id. The three API
 * methods are looked up once when the class initialises. If the mod is absent or a method is
 * missing, the accessor stays null and every public method returns an empty list or false.
 * placements() caches the rows parsed by query() for 100 ms, and select() marks that cache stale.
 * Any reflective failure is logged once and turned into an empty or false result.
 */
package dev.meldario.voxymapaddon.client.integration;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Soft link between this map and Litematica Plus.
 *
 * <p>Litematica Plus is reached only through reflection on its map API, which hands back plain
 * Java values. Coordinates therefore cross as integers, and a missing mod keeps every accessor null.
 */
public final class LitematicaPlusBridge {

    private static final String MOD_ID = "litematicaplus";
    /**
     * Rows must carry at least this many elements; indexes 0 to 10 are read and any further
     * elements are ignored.
     */
    private static final int FIELD_COUNT = 11;

    /** Upper bound on how many placements are taken from the host per query. */
    private static final int MAX_PLACEMENTS = 256;

    /**
     * Resolved once at class initialisation; null means the integration is off for the whole
     * session.
     */
    private static final Accessor ACCESSOR = resolveAccessor();
    /**
     * 100 ms in nanoseconds, so at 60 frames per second about six frames reuse one query.
     */
    private static final long CACHE_NANOS = 100_000_000L;
    /**
     * Set by the first failure and never cleared, so later failures go unlogged.
     */
    private static boolean failureLogged;
    /**
     * Starts far in the past so the first placements() call treats the cache as stale; select()
     * resets it to the same value.
     */
    private static long cachedAtNanos = Long.MIN_VALUE / 2;
    private static List<Placement> cached = List.of();

    private LitematicaPlusBridge() {
    }

    public static boolean isAvailable() {
        return ACCESSOR != null;
    }

    /** Cached for a short time so a per-frame caller stays cheap. */
    public static List<Placement> placements() {
        if (ACCESSOR == null) {
            return List.of();
        }
        long now = System.nanoTime();
        if (now - cachedAtNanos < CACHE_NANOS) {
            return cached;
        }
        cachedAtNanos = now;
        cached = query();
        return cached;
    }

    private static List<Placement> query() {
        try {
            // The API is invoked with a null receiver, so its placements method is expected to be
            // static; a result that is not a List yields an empty list.
            if (!(ACCESSOR.placements.invoke(null) instanceof List<?> rows)) {
                return List.of();
            }
            List<Placement> result = new ArrayList<>(Math.min(rows.size(), MAX_PLACEMENTS));
            for (Object row : rows) {
                // The cap counts accepted placements only, so rejected rows do not use it up; with
                // 300 valid rows the first 256 are kept.
                if (result.size() >= MAX_PLACEMENTS) {
                    break;
                }
                Placement placement = parse(row);
                if (placement != null) {
                    result.add(placement);
                }
            }
            return result;
        } catch (LinkageError | RuntimeException | ReflectiveOperationException exception) {
            logFailure(exception);
            return List.of();
        }
    }

    /** Rejects a row whose shape doesn't match rather than guessing at it. */
    static Placement parse(Object row) {
        if (!(row instanceof Object[] fields) || fields.length < FIELD_COUNT) {
            return null;
        }
        if (!(fields[0] instanceof String id) || !(fields[1] instanceof String name)) {
            return null;
        }
        // Indexes 2 to 7 hold minX, minY, minZ, maxX, maxY and maxZ in that order.
        for (int i = 2; i <= 7; i++) {
            if (!(fields[i] instanceof Integer)) {
                return null;
            }
        }
        if (!(fields[8] instanceof Double progress)
            || !(fields[9] instanceof Boolean selected)
            || !(fields[10] instanceof Boolean shown)) {
            return null;
        }
        int minX = (Integer) fields[2];
        int minY = (Integer) fields[3];
        int minZ = (Integer) fields[4];
        int maxX = (Integer) fields[5];
        int maxY = (Integer) fields[6];
        int maxZ = (Integer) fields[7];
        // An inverted box is rejected; a min equal to its max is kept as a one-block extent.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return null;
        }
        // Names are cut to their first 96 characters.
        return new Placement(id, name.length() > 96 ? name.substring(0, 96) : name,
                minX, minY, minZ, maxX, maxY, maxZ, progress, selected, shown);
    }

    public static boolean select(String id) {
        // The cache goes stale before the call, so the next placements() query shows the changed
        // selection even if the call then fails.
        cachedAtNanos = Long.MIN_VALUE / 2;
        return call(ACCESSOR == null ? null : ACCESSOR.select, id);
    }

    public static boolean openEditor(String id) {
        return call(ACCESSOR == null ? null : ACCESSOR.openEditor, id);
    }

    /**
     * Returns true only when the API answers Boolean.TRUE; null, any other value, a missing
     * accessor or a thrown error give false.
     */
    private static boolean call(Method method, String id) {
        if (method == null || id == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, id));
        } catch (LinkageError | RuntimeException | ReflectiveOperationException exception) {
            logFailure(exception);
            return false;
        }
    }

    private static void logFailure(Throwable exception) {
        if (!failureLogged) {
            failureLogged = true;
            VoxyMapClient.LOGGER.warn("[VoxyMap] Litematica Plus integration call failed: {}",
                    exception.toString());
        }
    }

    /**
     * Returns null when the mod is not loaded, or when the API class or any of its three public
     * methods cannot be found; the second case is logged as a warning.
     */
    private static Accessor resolveAccessor() {
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            return null;
        }
        try {
            Class<?> api = Class.forName("org.lts.litematicaplus.api.MapApi");
            return new Accessor(api.getMethod("placements"),
                    api.getMethod("select", String.class),
                    api.getMethod("openEditor", String.class));
        } catch (LinkageError | RuntimeException | ReflectiveOperationException exception) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Litematica Plus is installed but its map API is missing: {}",
                    exception.toString());
            return null;
        }
    }

    private record Accessor(Method placements, Method select, Method openEditor) {
    }

    /** Everything the map needs and nothing from the other mod's classes: plain values only. */
    public record Placement(String id, String name,
                            int minX, int minY, int minZ,
                            int maxX, int maxY, int maxZ,
                            double progress, boolean selected, boolean shown) {

        /**
         * Midpoint in block coordinates; for example, minX 10 and maxX 15 give 12.5.
         */
        public double centerX() {
            return (minX + maxX) / 2.0;
        }

        public double centerZ() {
            return (minZ + maxZ) / 2.0;
        }
    }
}
