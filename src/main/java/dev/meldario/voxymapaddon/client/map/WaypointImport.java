package dev.meldario.voxymapaddon.client.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Reads waypoints out of other installed mods' storage so they can be imported into VoxyMap.
 * Everything is read straight off disk and nothing is written back to that mod.
 *
 * <p>Supports Xaero's Minimap (including the XaeroWaypoints folder) and JourneyMap. The JourneyMap
 * parser accepts any JSON object that looks like a waypoint rather than one exact schema.</p>
 *
 * <p><strong>Copy, never move, never delete.</strong> Importing only ever reads the source files;
 * the other mod's data stays exactly where it was.</p>
 *
 * <p><strong>Source files are never trusted.</strong> A corrupt or hand-edited file from another
 * mod is skipped and logged instead of propagating the failure to the caller.</p>
 */
public final class WaypointImport {
    /** One imported waypoint, as the source mod stored it. */
    public record Candidate(String name, String symbol, int x, Integer y, int z, int color, boolean disabled) {}

    /** One source world/set's worth of waypoints, ready to import as a single group. */
    public record Found(Source source, String world, String set, WaypointText.Dimension dimension,
                        List<Candidate> waypoints) {}

    /**
     * Each candidate adds to exactly one counter, so imported + skipped always equals the number
     * of candidates passed in.
     */
    public record Result(int imported, int skipped) {}

    public enum Source { XAERO, JOURNEYMAP }

    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    private static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
    /** How many directory levels are walked below each waypoint root. */
    private static final int MAX_DEPTH = 5;

    private WaypointImport() {}

    /**
     * Scans every known waypoint location off disk, asynchronously. Returns one {@link Found}
     * per source world/set rather than one flat list; ordering for display is left to {@link #rank}.
     */
    public static CompletableFuture<List<Found>> scan(Path gameDirectory) {
        // Each task builds its own results list, so a plain ArrayList is enough here.
        return CompletableFuture.supplyAsync(() -> {
            List<Found> results = new ArrayList<>();

            // Xaero's files live under xaero/minimap or XaeroWaypoints, as
            // <root>/<world>/<dimension>/mw*.txt.
            scanXaero(gameDirectory.resolve("xaero").resolve("minimap"), results);
            scanXaero(gameDirectory.resolve("XaeroWaypoints"), results);
            // JourneyMap keeps its waypoint files under <game>/journeymap/data/.../<world>/waypoints/.
            scanJourneyMap(gameDirectory.resolve("journeymap").resolve("data"), results);

            // Drop anything that turned out to parse to nothing at all — an empty group would only
            // ever appear as a useless row in the import dialog.
            results.removeIf(found -> found.waypoints().isEmpty());
            return results;
        });
    }

    /**
     * Imports {@code candidates} into {@code worldId}'s {@link WaypointManager} waypoints. A
     * candidate whose name and block position already match an existing waypoint is skipped.
     * A custom symbol and a disabled state are carried over through {@link WaypointPrefs}.
     *
     * <p>{@code defaultY} is only used for candidates that carry no Y (a Xaero {@code "~"}).</p>
     */
    public static Result importInto(String worldId, List<Candidate> candidates, double defaultY) {
        List<WaypointManager.Waypoint> existing = WaypointManager.forWorld(worldId);
        int imported = 0;
        int skipped = 0;
        for (Candidate candidate : candidates) {
            // Y is resolved before the duplicate check because the check does not use it.
            double y = candidate.y() == null ? defaultY : candidate.y();
            if (alreadyThere(existing, candidate)) {
                skipped++;
                continue;
            }
            // Block coordinates are centred with +0.5, and alreadyThere floors them back, so a
            // stored -2.5 still matches a candidate X of -3.
            WaypointManager.Waypoint added = WaypointManager.add(worldId, candidate.name(), candidate.x() + 0.5, y,
                candidate.z() + 0.5, candidate.color(), false);
            // When WaypointManager.add returns null, the candidate is counted as skipped rather
            // than imported.
            if (added == null) {
                skipped++;
                continue;
            }
            // Only store the symbol when it differs from the one derived from the name.
            if (candidate.symbol() != null && !candidate.symbol().equals(WaypointText.initial(candidate.name()))) {
                WaypointPrefs.setSymbol(added.id(), candidate.symbol());
            }
            if (candidate.disabled()) {
                WaypointPrefs.setDisplay(added.id(), WaypointDisplay.HIDDEN);
            }
            imported++;
        }
        return new Result(imported, skipped);
    }

    /** Whether an existing waypoint has the candidate's exact name and block X/Z. */
    static boolean alreadyThere(List<WaypointManager.Waypoint> existing, Candidate candidate) {
        for (WaypointManager.Waypoint waypoint : existing) {
            // The match ignores Y and dimension, so two waypoints with the same name and X/Z but
            // different heights count as one.
            if (waypoint.name().equals(candidate.name())
                && (int) Math.floor(waypoint.x()) == candidate.x()
                && (int) Math.floor(waypoint.z()) == candidate.z()) {
                return true;
            }
        }
        return false;
    }

    // ---- Xaero -----------------------------------------------------------

    private static void scanXaero(Path root, List<Found> into) {
        if (!Files.isDirectory(root)) return;
        // Files.walk holds directory handles open, so the stream must be closed.
        try (Stream<Path> walked = Files.walk(root, MAX_DEPTH)) {
            // Sorting makes the group order the same on every scan. toList collects every path
            // while the walk stream is still open.
            for (Path file : walked.filter(WaypointImport::isXaeroFile).sorted().toList()) {
                // The file sits in its dimension folder, which sits in its world folder.
                Path dimension = file.getParent();
                Path world = dimension == null ? null : dimension.getParent();
                if (world == null) continue;
                try {
                    List<Candidate> waypoints = parseXaero(readLines(file));
                    into.add(new Found(Source.XAERO, world.getFileName().toString(), xaeroSetName(file),
                        xaeroDimension(dimension.getFileName().toString()), waypoints));
                } catch (RuntimeException | IOException e) {
                    VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read Xaero waypoints from {}", file, e);
                }
            }
        } catch (RuntimeException | IOException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not scan Xaero waypoints in {}", root, e);
        }
    }

    /** A regular, not oversized {@code mw*.txt} file at any depth under the root. */
    private static boolean isXaeroFile(Path path) {
        String name = path.getFileName().toString();
        // The cheap name checks run before the disk checks. small() treats a size it cannot read
        // as too big.
        return name.startsWith("mw") && name.endsWith(".txt")
            && Files.isRegularFile(path) && small(path);
    }

    /** Guards every parser in this class against being handed something enormous. */
    private static boolean small(Path path) {
        try {
            return Files.size(path) <= MAX_FILE_BYTES;
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String> readLines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    /** The set name between {@code $} and the last {@code _}; the default set maps to {@code ""}. */
    static String xaeroSetName(Path file) {
        String name = file.getFileName().toString();
        // isXaeroFile only lets through names ending in ".txt", so the cut is always in range. For
        // example, "mw$home_1.txt" gives set "home".
        String stem = name.substring(0, name.length() - ".txt".length());
        int start = stem.indexOf('$');
        int end = stem.lastIndexOf('_');
        if (start < 0) return "";
        // With no "_" after the "$", the set runs to the end of the stem. A set name with its own
        // "_" is cut at the last one.
        String set = end > start ? stem.substring(start + 1, end) : stem.substring(start + 1);
        return "default".equals(set) ? "" : set;
    }

    static WaypointText.Dimension xaeroDimension(String folder) {
        String lower = folder.toLowerCase(Locale.ROOT);
        // An endsWith("%1") check never matches "%-1", because the character before the 1 is "-".
        if (lower.contains("nether") || lower.endsWith("%-1")) return WaypointText.Dimension.NETHER;
        if (lower.contains("end") || lower.endsWith("%1")) return WaypointText.Dimension.END;
        // ".", "overworld", a custom dimension — anything unrecognised falls back to the overworld.
        return WaypointText.Dimension.OVERWORLD;
    }

    /**
     * Xaero stores waypoints as colon-separated {@code waypoint:} lines with name, symbol, x, y, z,
     * a chat-colour index, a disabled flag and a type. Lines with too few fields, an empty name,
     * type {@code "1"} or a malformed number are dropped rather than imported broken.
     */
    static List<Candidate> parseXaero(List<String> lines) {
        List<Candidate> out = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("waypoint:")) continue;
            // The -1 limit keeps trailing empty fields; without it a line ending in empty fields
            // could fall under nine parts and be dropped.
            String[] parts = line.split(":", -1);
            // Index 8, the type, is the last field read, so nine fields is the minimum.
            if (parts.length < 9) continue;
            try {
                // Both "^col^" and "§§" stand for a literal colon inside a stored name.
                String name = WaypointText.cleanName(
                    parts[1].replace("^col^", ":").replace("\u00A7\u00A7", ":"));
                if (name.isEmpty()) continue;
                if ("1".equals(parts[8])) continue;
                int x = Integer.parseInt(parts[3]);
                // "~" means no stored Y; importInto later replaces it with defaultY.
                Integer y = "~".equals(parts[4]) ? null : Integer.parseInt(parts[4]);
                int z = Integer.parseInt(parts[5]);
                int color = WaypointText.chatColorArgb(Integer.parseInt(parts[6]));
                boolean disabled = "true".equals(parts[7]);
                out.add(new Candidate(name, WaypointText.cleanSymbol(parts[2]), x, y, z, color, disabled));
            } catch (NumberFormatException ignored) {
                // Half-formed numeric field: skip this waypoint rather than the whole file.
            }
        }
        return out;
    }

    // ---- JourneyMap --------------------------------------------------------

    private static void scanJourneyMap(Path root, List<Found> into) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walked = Files.walk(root, MAX_DEPTH)) {
            // Insertion-ordered, so a multi-dimension world's groups come out in one stable order.
            Map<String, Map<WaypointText.Dimension, List<Candidate>>> byWorld = new LinkedHashMap<>();
            for (Path file : walked.filter(WaypointImport::isJourneyMapFile).sorted().toList()) {
                // .../<world>/waypoints/<file>.json: the world folder is the waypoints folder's parent.
                Path world = file.getParent();
                world = world == null ? null : world.getParent();
                if (world == null) continue;
                Map<WaypointText.Dimension, List<Candidate>> byDimension =
                    byWorld.computeIfAbsent(world.getFileName().toString(), ignored -> new LinkedHashMap<>());
                try {
                    // A JSON syntax error throws from parseString before anything is added. A
                    // world whose files all fail keeps an empty map and produces no groups.
                    parseJourneyMap(Files.readString(file, StandardCharsets.UTF_8), byDimension);
                } catch (RuntimeException | IOException e) {
                    // Logged quietly rather than as a warning per file.
                    VoxyMapClient.LOGGER.debug("[VoxyMap] Skipped JourneyMap file {}", file, e);
                }
            }
            // One group per (world, dimension).
            byWorld.forEach((world, byDimension) -> byDimension.forEach((dimension, waypoints) ->
                into.add(new Found(Source.JOURNEYMAP, world, "", dimension, List.copyOf(waypoints)))));
        } catch (RuntimeException | IOException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not scan JourneyMap waypoints in {}", root, e);
        }
    }

    private static boolean isJourneyMapFile(Path path) {
        // Any .json file directly inside a "waypoints" folder counts, whatever its name.
        Path folder = path.getParent();
        return path.getFileName().toString().endsWith(".json")
            && folder != null && folder.getFileName().toString().equalsIgnoreCase("waypoints")
            && Files.isRegularFile(path) && small(path);
    }

    /**
     * Instead of binding to one exact schema, any object in the file that carries {@code x},
     * {@code z} and {@code name} is treated as a waypoint; everything else is ignored.
     */
    static void parseJourneyMap(String json, Map<WaypointText.Dimension, List<Candidate>> into) {
        JsonElement root = JsonParser.parseString(json);
        List<JsonObject> found = new ArrayList<>();
        collectWaypointObjects(root, found, 0);
        for (JsonObject waypoint : found) {
            Candidate candidate = journeyMapCandidate(waypoint);
            if (candidate == null) continue;
            // A waypoint listed in several dimensions is added to each group, so it can be
            // imported more than once.
            for (WaypointText.Dimension dimension : journeyMapDimensions(waypoint)) {
                into.computeIfAbsent(dimension, ignored -> new ArrayList<>()).add(candidate);
            }
        }
    }

    private static void collectWaypointObjects(JsonElement element, List<JsonObject> into, int depth) {
        // The root is depth 0, so objects nested more than four levels deep are never found.
        if (depth > 4 || element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) collectWaypointObjects(child, into, depth + 1);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Once an object matches, its children are not searched. A key set to JSON null still
            // passes has() but fails in journeyMapCandidate.
            if (object.has("x") && object.has("z") && object.has("name")) {
                into.add(object);
            } else {
                for (Map.Entry<String, JsonElement> child : object.entrySet()) {
                    collectWaypointObjects(child.getValue(), into, depth + 1);
                }
            }
        }
    }

    private static Candidate journeyMapCandidate(JsonObject waypoint) {
        try {
            String name = WaypointText.cleanName(waypoint.get("name").getAsString());
            if (name.isEmpty()) return null;
            // Death markers are not imported.
            if ("Death".equalsIgnoreCase(stringOrNull(waypoint, "type"))) return null;

            // floor rather than a cast, so -0.5 becomes block -1 and not 0.
            int x = (int) Math.floor(waypoint.get("x").getAsDouble());
            Integer y = waypoint.has("y") ? (int) Math.floor(waypoint.get("y").getAsDouble()) : null;
            int z = (int) Math.floor(waypoint.get("z").getAsDouble());

            int color;
            if (waypoint.has("color")) {
                // The stored colour has no alpha byte; force it fully opaque.
                color = 0xFF000000 | waypoint.get("color").getAsInt();
            } else if (waypoint.has("r") && waypoint.has("g") && waypoint.has("b")) {
                // Each component is masked to 0..255, so r = 256 contributes 0 instead of spilling
                // into the next byte.
                color = 0xFF000000
                    | (waypoint.get("r").getAsInt() & 0xFF) << 16
                    | (waypoint.get("g").getAsInt() & 0xFF) << 8
                    | (waypoint.get("b").getAsInt() & 0xFF);
            } else {
                color = WaypointCodec.PALETTE[0];
            }

            // enable:false is kept as a disabled waypoint rather than forced on.
            boolean disabled = waypoint.has("enable") && !waypoint.get("enable").getAsBoolean();
            return new Candidate(name, null, x, y, z, color, disabled);
        } catch (RuntimeException e) {
            // Anything missing or the wrong type for this waypoint — skip the one, keep the file.
            return null;
        }
    }

    private static List<WaypointText.Dimension> journeyMapDimensions(JsonObject waypoint) {
        // Every dimension the waypoint sits in, falling back to the overworld when none is known.
        List<WaypointText.Dimension> out = new ArrayList<>();
        JsonElement dimensions = waypoint.has("dimensions") ? waypoint.get("dimensions")
            : waypoint.has("dimension") ? waypoint.get("dimension") : null;
        if (dimensions == null) {
            out.add(WaypointText.Dimension.OVERWORLD);
            return out;
        }
        JsonArray values = new JsonArray();
        // A single value is wrapped in an array so one loop handles both forms.
        if (dimensions.isJsonArray()) values = dimensions.getAsJsonArray(); else values.add(dimensions);
        for (JsonElement value : values) {
            WaypointText.Dimension dimension = journeyMapDimension(value);
            // Duplicates are removed so one candidate is not added twice to the same dimension's
            // list.
            if (dimension != null && !out.contains(dimension)) out.add(dimension);
        }
        // When every value is unrecognised, for example only modded dimensions, the waypoint falls
        // back to the overworld.
        if (out.isEmpty()) out.add(WaypointText.Dimension.OVERWORLD);
        return out;
    }

    private static WaypointText.Dimension journeyMapDimension(JsonElement element) {
        if (!element.isJsonPrimitive()) return null;
        // Numeric primitives are read as text, so 0, -1 and 1 match the string cases.
        return switch (element.getAsString().toLowerCase(Locale.ROOT)) {
            case "0", "minecraft:overworld", "overworld" -> WaypointText.Dimension.OVERWORLD;
            case "-1", "minecraft:the_nether", "the_nether", "nether" -> WaypointText.Dimension.NETHER;
            case "1", "minecraft:the_end", "the_end", "end" -> WaypointText.Dimension.END;
            // A custom/modded dimension has no mapping into the three known dimensions.
            default -> null;
        };
    }

    private static String stringOrNull(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A non-primitive value gives null instead of throwing from getAsString.
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    // ---- Ranking -------------------------------------------------------------

    /**
     * Orders the import screen's source groups most-likely-wanted first for the player standing
     * here: this dimension's groups above other dimensions', and among those, ones whose world
     * looks like the server we're actually on.
     */
    public static List<Found> rank(List<Found> found, String serverAddress, WaypointText.Dimension currentDimension) {
        // A "host:port" address becomes "host_port". World names get the same treatment, so the
        // contains() check compares like with like.
        String server = serverAddress == null ? null : serverAddress.toLowerCase(Locale.ROOT).replace(':', '_');
        List<Found> ranked = new ArrayList<>(found);
        // The sort is stable, and the last key is the world name, case-insensitive.
        ranked.sort(Comparator
            .comparingInt((Found f) -> f.dimension() == currentDimension ? 0 : 1)
            .thenComparingInt(f -> server != null && f.world().toLowerCase(Locale.ROOT).replace(':', '_').contains(server) ? 0 : 1)
            .thenComparing(Found::world, String.CASE_INSENSITIVE_ORDER));
        return ranked;
    }
}
