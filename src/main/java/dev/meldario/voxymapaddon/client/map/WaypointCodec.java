/*
 * Converts between a Properties store and per-world waypoint lists keyed by world id. Keys have
 * the form waypoint.<worldId>.<id>.<field>, and serialize writes each list index as the order
 * field so that parse restores the same sequence. parse groups fields by world and waypoint id,
 * drops entries without a non-blank name or finite x, y and z, and uses the first palette colour
 * when the colour is missing or unreadable. It then sorts each world's list by order and then by
 * lower-case name.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

final class WaypointCodec {

    /**
     * Exactly 32 lowercase hex characters; uppercase ids are rejected.
     */
    static final Pattern VOXY_WORLD_ID = Pattern.compile("[0-9a-f]{32}");

    /**
     * This class reads only entry 0, as the fallback colour.
     */
    static final int[] PALETTE = {
        0xFF62E7FF, 0xFFFFC94D, 0xFFFF62D4, 0xFF7CFF7A,
        0xFFB388FF, 0xFFFF8A5C, 0xFFFF5555, 0xFF4D7CFF,
        0xFF2FE0A0, 0xFFFF9EC7, 0xFFE9F2FF, 0xFFA0A8B4
    };

    private WaypointCodec() {
    }

    static boolean validWorldId(String worldId) {
        return worldId != null && VOXY_WORLD_ID.matcher(worldId).matches();
    }

    static Map<String, List<WaypointManager.Waypoint>> parse(Properties properties) {
        Map<String, Map<String, Map<String, String>>> raw = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            // Splitting on literal dots means a world id or waypoint id containing a dot yields
            // more than four parts, and every key for it is skipped.
            if (parts.length != 4 || !"waypoint".equals(parts[0]) || !validWorldId(parts[1])) {
                continue;
            }
            raw.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>())
                .computeIfAbsent(parts[2], ignored -> new HashMap<>())
                .put(parts[3], properties.getProperty(key));
        }

        Map<String, List<WaypointManager.Waypoint>> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> world : raw.entrySet()) {
            List<OrderedWaypoint> waypoints = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> entry : world.getValue().entrySet()) {
                Map<String, String> fields = entry.getValue();
                String name = fields.get("name");
                Double x = parseDouble(fields.get("x"));
                Double y = parseDouble(fields.get("y"));
                Double z = parseDouble(fields.get("z"));
                // Incomplete or non-finite entries are skipped without any report.
                if (name == null || name.isBlank() || x == null || y == null || z == null) {
                    continue;
                }
                waypoints.add(new OrderedWaypoint(parseOrder(fields.get("order")), new WaypointManager.Waypoint(
                    entry.getKey(), name, x, y, z, parseColor(fields.get("color")), false
                )));
            }
            // Missing or bad order values sort last, and ties sort by name ignoring case; for
            // example orders 0, 1 and two missing ones named "beta" and "Alpha" give 0, 1, Alpha,
            // beta.
            waypoints.sort(Comparator.comparingLong(OrderedWaypoint::order)
                .thenComparing(entry -> entry.waypoint().name().toLowerCase(Locale.ROOT)));
            // Copied into an ArrayList because Stream.toList returns an unmodifiable list.
            parsed.put(world.getKey(), new ArrayList<>(waypoints.stream().map(OrderedWaypoint::waypoint).toList()));
        }
        return parsed;
    }

    static Properties serialize(Map<String, List<WaypointManager.Waypoint>> waypoints) {
        Properties properties = new Properties();
        for (Map.Entry<String, List<WaypointManager.Waypoint>> world : waypoints.entrySet()) {
            List<WaypointManager.Waypoint> values = world.getValue();
            for (int index = 0; index < values.size(); index++) {
                WaypointManager.Waypoint waypoint = values.get(index);
                String prefix = "waypoint." + world.getKey() + "." + waypoint.id() + ".";
                // Order is rewritten from the list index, so it is renumbered 0..n-1 on every
                // save.
                properties.setProperty(prefix + "order", Integer.toString(index));
                properties.setProperty(prefix + "name", waypoint.name());
                properties.setProperty(prefix + "x", Double.toString(waypoint.x()));
                properties.setProperty(prefix + "y", Double.toString(waypoint.y()));
                properties.setProperty(prefix + "z", Double.toString(waypoint.z()));
                // toHexString writes negative colours as eight hex digits such as ff62e7ff;
                // parseColor reads them back through Long because Integer.parseInt would overflow
                // on that value.
                properties.setProperty(prefix + "color", Integer.toHexString(waypoint.color()));
            }
        }
        return properties;
    }

    private static long parseOrder(String value) {
        if (value == null) {
            return Long.MAX_VALUE;
        }
        try {
            // Parsed as int and widened, so the Long.MAX_VALUE used for missing values always
            // sorts after any stored order.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private static Double parseDouble(String value) {
        if (value == null) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(value);
            // NaN and infinities count as missing, which drops the entry in parse.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int parseColor(String value) {
        if (value != null) {
            try {
                return (int) Long.parseLong(value, 16);
            } catch (NumberFormatException ignored) {
                // Fall through to the first palette colour.
            }
        }
        return PALETTE[0];
    }

    private record OrderedWaypoint(long order, WaypointManager.Waypoint waypoint) {
    }
}
