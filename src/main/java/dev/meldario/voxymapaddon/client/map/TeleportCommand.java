/*
 * Builds the text of a teleport command for a block position and sends it over the client
 * connection. In singleplayer it uses a vanilla "tp @s" command and requires the gamemaster
 * permission; on a server it fills in a user template from VoxyMapSettings. normalize strips
 * control characters, leading slashes and excess length from that template. command chooses
 * between the two forms and wraps "tp " commands for a dimension, and send returns false whenever
 * no command could be built.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.Permissions;

/** Teleport command formatting and dispatch. */
public final class TeleportCommand {
    /**
     * {x}, {y} and {z} are the placeholders; format also accepts <x>, <y> and <z>.
     */
    public static final String DEFAULT_SERVER_TEMPLATE = "tppos {x} {y} {z}";
    /**
     * Character cap, applied after control characters and leading slashes have been removed.
     */
    public static final int MAX_LENGTH = 128;
    private static final Pattern CONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}");

    private TeleportCommand() {}

    public static String normalize(String template) {
        if (template == null) return "";
        // Control characters become spaces before stripping, and leading slashes are removed one
        // at a time together with the whitespace after them, so " // tppos {x} {y} {z}" becomes
        // "tppos {x} {y} {z}"; truncation strips again, so the result can be shorter than
        // MAX_LENGTH.
        String value = CONTROL_CHARACTERS.matcher(template).replaceAll(" ").strip();
        while (value.startsWith("/")) value = value.substring(1).stripLeading();
        return value.length() > MAX_LENGTH ? value.substring(0, MAX_LENGTH).strip() : value;
    }

    public static String format(String template, int x, int y, int z) {
        String value = normalize(template);
        // An empty template yields null, which command and send treat as nothing to send.
        if (value.isEmpty()) return null;
        // Every placeholder of both styles is replaced wherever it occurs, so "tppos {x} <y> {z}"
        // with 10, 64, -5 becomes "tppos 10 64 -5".
        return value
                .replace("{x}", Integer.toString(x))
                .replace("<x>", Integer.toString(x))
                .replace("{y}", Integer.toString(y))
                .replace("<y>", Integer.toString(y))
                .replace("{z}", Integer.toString(z))
                .replace("<z>", Integer.toString(z));
    }

    public static boolean available(Minecraft client) {
        if (client == null || client.player == null || client.getConnection() == null) return false;
        // Singleplayer ignores the server template and depends only on the player's permission.
        if (client.hasSingleplayerServer()) {
            return client.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        }
        // On a server, availability depends only on the template being non-empty; no permission is
        // checked.
        return !normalize(VoxyMapSettings.serverTeleportCommand()).isEmpty();
    }

    public static String command(Minecraft client, int x, int y, int z,
                                 String dimensionOrNull) {
        if (!available(client)) return null;
        String command = client.hasSingleplayerServer()
                ? "tp @s " + x + " " + y + " " + z
                : format(VoxyMapSettings.serverTeleportCommand(), x, y, z);
        if (command == null) return null;
        // tp takes no dimension; commands starting with "tp " are wrapped in
        // "execute in" so they target the given dimension.
        if (dimensionOrNull != null && !dimensionOrNull.isEmpty()
                && command.startsWith("tp ")) {
            // A dimension "d" turns "tp @s 1 2 3" into "execute in d run tp @s 1 2 3"; a template
            // not starting with "tp " is sent without any dimension.
            command = "execute in " + dimensionOrNull + " run " + command;
        }
        return command;
    }

    public static boolean send(Minecraft client, int x, int y, int z,
                               String dimensionOrNull) {
        String command = command(client, x, y, z, dimensionOrNull);
        if (command == null) return false;
        // The connection is non-null here because available checked it; the text has no leading
        // slash.
        client.getConnection().sendCommand(command);
        return true;
    }

    public static boolean send(Minecraft client, int x, int y, int z) {
        return send(client, x, y, z, null);
    }
}
