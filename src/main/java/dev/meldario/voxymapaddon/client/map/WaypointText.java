package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

/// Text rules for waypoints: names, symbols, typed coordinates, distances, and the Xaero chat line
/// (`xaero-waypoint:name:initials:x:y:z:colour:false:0:Internal-<dimension>-waypoints`) that
/// [WaypointChatShare] sends and reads back.
public final class WaypointText {

    private static final String XAERO_PREFIX = "xaero-waypoint:";
    /// Xaero's escape for a `:` inside the name or initials.
    private static final String XAERO_COLON = "^col^";
    /// Groups: name, x, y (or `~`), z, chat-colour index, dimension token. The initials, the
    /// rotate flag and the yaw are not read.
    private static final Pattern XAERO = Pattern.compile(Pattern.quote(XAERO_PREFIX)
        + "([^:\\n]*):[^:\\n]*:(-?\\d{1,9}):(~|-?\\d{1,9}):(-?\\d{1,9}):(1[0-5]|\\d):(?:true|false):-?\\d+:([^\\s:]+)");
    /// A `§` formatting code with its following character, or a control character.
    private static final Pattern UNSAFE = Pattern.compile("\u00A7.?|\\p{Cntrl}");
    private static final int CHAT_COLORS = 16;
    private static final double KILOMETRE = 1000.0;

    private WaypointText() {
    }

    /// The three vanilla dimensions, the only ones waypoints are shared and converted between.
    public enum Dimension {
        OVERWORLD("overworld", "minecraft:overworld"),
        NETHER("nether", "minecraft:the_nether"),
        END("end", "minecraft:the_end");

        private final String id;
        private final String levelKey;

        Dimension(String id, String levelKey) {
            this.id = id;
            this.levelKey = levelKey;
        }

        /// A single word, as the `/voxymap waypoint add` command reads it.
        public String id() {
            return id;
        }

        /// `null` for an unknown id.
        public static Dimension fromId(String id) {
            for (Dimension dimension : values()) {
                if (dimension.id.equals(id)) {
                    return dimension;
                }
            }
            return null;
        }

        /// `null` for a custom dimension.
        public static Dimension fromLevelKey(String key) {
            for (Dimension dimension : values()) {
                if (dimension.levelKey.equals(key)) {
                    return dimension;
                }
            }
            return null;
        }

        /// Xaero's token, e.g. `Internal-the-nether-waypoints`.
        private String xaeroKey() {
            return "Internal-" + levelKey.substring(levelKey.indexOf(':') + 1).replace('_', '-') + "-waypoints";
        }
    }

    /// One waypoint found in a chat line; `y` is `null` for Xaero's `~`.
    public record SharedWaypoint(String name, int x, Integer y, int z, int colorIndex, Dimension dimension) {
    }

    public record Converted(int x, int z) {
    }

    /// A whole block coordinate, or `null` for anything else (blank, `~`, `1-2`).
    public static Integer parseCoordinate(String text) {
        try {
            return Integer.parseInt(text.strip());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /// The default symbol: the first character of the cleaned name in upper case, `""` for none.
    public static String initial(String name) {
        String clean = cleanName(name);
        return clean.isEmpty() ? "" : clean.substring(0, clean.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    /// Trimmed, without formatting codes or control characters, cut to
    /// [WaypointPrefs#MAX_SYMBOL_LENGTH] code points; `null` when nothing is left.
    static String cleanSymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        String clean = cleanName(symbol);
        if (clean.isEmpty()) {
            return null;
        }
        int length = Math.min(clean.codePointCount(0, clean.length()), WaypointPrefs.MAX_SYMBOL_LENGTH);
        return clean.substring(0, clean.offsetByCodePoints(0, length)).strip();
    }

    /// Trimmed, without formatting codes or control characters, which the chat would refuse.
    static String cleanName(String name) {
        return UNSAFE.matcher(name).replaceAll("").strip();
    }

    /// The opaque colour of a vanilla chat colour; any index is taken modulo 16.
    static int chatColorArgb(int index) {
        return 0xFF000000 | ChatFormatting.getById(Math.floorMod(index, CHAT_COLORS)).getColor();
    }

    /// A point moved into `here`, or `null` when it cannot be placed there (the End to or from
    /// another dimension, or no current dimension).
    static Converted convert(int x, int z, Dimension source, Dimension here) {
        if (here == null || source != here && (source == Dimension.END || here == Dimension.END)) {
            return null;
        }
        double factor = scaleFactor(source, here);
        return new Converted(MinimapInfo.scaled(x, factor), MinimapInfo.scaled(z, factor));
    }

    /// The factor for x and z between the Overworld and the Nether.
    static double scaleFactor(Dimension source, Dimension here) {
        if (source == here) {
            return 1.0;
        }
        if (source == Dimension.NETHER) {
            return MinimapInfo.NETHER_SCALE;
        }
        return here == Dimension.NETHER ? 1.0 / MinimapInfo.NETHER_SCALE : 1.0;
    }

    static boolean useKilometres(double blocks) {
        return blocks >= KILOMETRE;
    }

    /// One decimal, e.g. 1549 gives "1.5".
    static String kilometres(double blocks) {
        return String.format(Locale.ROOT, "%.1f", blocks / KILOMETRE);
    }

    /// The chat line for a waypoint, with the colour nearest to `color` among the chat colours.
    static String toXaero(String name, double x, double y, double z, int color, Dimension dimension) {
        return XAERO_PREFIX + cleanName(name).replace(":", XAERO_COLON) + ":" + initial(name).replace(":", XAERO_COLON)
            + ":" + (int) Math.floor(x) + ":" + (int) Math.floor(y) + ":" + (int) Math.floor(z)
            + ":" + chatColorIndex(color) + ":false:0:" + dimension.xaeroKey();
    }

    /// Every Xaero waypoint anywhere in a message; lines without a usable name are skipped.
    static List<SharedWaypoint> parseXaero(String text) {
        List<SharedWaypoint> found = new ArrayList<>();
        Matcher matcher = XAERO.matcher(text);
        while (matcher.find()) {
            String name = cleanName(matcher.group(1).replace(XAERO_COLON, ":"));
            if (name.isEmpty()) {
                continue;
            }
            Integer y = "~".equals(matcher.group(3)) ? null : Integer.valueOf(matcher.group(3));
            found.add(new SharedWaypoint(name, Integer.parseInt(matcher.group(2)), y,
                Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)),
                WaypointImport.xaeroDimension(matcher.group(6))));
        }
        return found;
    }

    private static int chatColorIndex(int argb) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < CHAT_COLORS; index++) {
            int chat = chatColorArgb(index);
            int red = (chat >> 16 & 0xFF) - (argb >> 16 & 0xFF);
            int green = (chat >> 8 & 0xFF) - (argb >> 8 & 0xFF);
            int blue = (chat & 0xFF) - (argb & 0xFF);
            int distance = red * red + green * green + blue * blue;
            if (distance < bestDistance) {
                best = index;
                bestDistance = distance;
            }
        }
        return best;
    }
}
