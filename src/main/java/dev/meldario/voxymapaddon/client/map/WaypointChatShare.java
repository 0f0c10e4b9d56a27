/*
 * Registered listeners pass every chat message, and every game message that is not on the action
 * bar, through the Xaero parser into a shared queue. tick later turns each queued entry into a
 * chat line with a clickable button. The button runs the client command that this class also
 * registers, which converts the coordinates into the current dimension and stores the waypoint.
 * The queue and the two volatile fields are the only state shared between the listeners, send and
 * tick. Game messages are also handed to ServerRules before any parsing.
 */
package dev.meldario.voxymapaddon.client.map;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/// Chat sharing of waypoints, in both directions:
///
/// - OUT: a waypoint is sent to chat as a Xaero waypoint string.
/// - IN: Xaero waypoint strings found in chat or system messages become a local prompt with an
///   add-button that runs `/voxymap waypoint add`.
///
/// Echo suppression: the last sent line is remembered, and a message containing it within
/// [#ECHO_WINDOW_MILLIS] is treated as our own and gets no prompt. Pending prompts are capped
/// at [#MAX_PENDING] and shown in [#tick].
public final class WaypointChatShare {

    /**
     * Used in the prompt and in the add command, and accepted by addFromCommand as meaning the
     * player's height; it must stay a single word because the y argument is parsed with
     * StringArgumentType.word().
     */
    static final String UNKNOWN_HEIGHT = "unknown";

    private static final long ECHO_WINDOW_MILLIS = 15_000L;
    /**
     * Once nine entries are queued, further parsed waypoints are dropped rather than delayed.
     */
    private static final int MAX_PENDING = 9;
    private static final Queue<WaypointText.SharedWaypoint> PENDING = new ConcurrentLinkedQueue<>();
    /**
     * Only the most recent sent line is remembered; a second send overwrites the first before its
     * echo can be matched.
     */
    private static volatile String lastSent;
    private static volatile long lastSentAt;

    private WaypointChatShare() {
    }

    public static void register() {
        // Every chat message reaches onMessage, including the player's own lines as the server
        // relays them, which is why echo suppression is needed.
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> onMessage(message));
        ClientReceiveMessageEvents.GAME.register((message, actionBar) -> {
            ServerRules.onSystemMessage(message);
            // Action-bar messages still reach ServerRules but are never parsed for waypoints.
            if (!actionBar) {
                onMessage(message);
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(command()));
    }

    /// Sends a waypoint to chat with the dimension of the current world.
    public static boolean send(Minecraft minecraft, WaypointManager.Waypoint waypoint) {
        // currentDimension returns null when no level is loaded; the overload below then falls
        // back to OVERWORLD.
        return send(minecraft, waypoint, currentDimension(minecraft));
    }

    public static boolean send(Minecraft minecraft, WaypointManager.Waypoint waypoint, WaypointText.Dimension dimension) {
        ClientPacketListener connection = minecraft.getConnection();
        // Returns false and sends nothing without a connection or waypoint; a null dimension is
        // not a failure.
        if (connection == null || waypoint == null) {
            return false;
        }
        String line = WaypointText.toXaero(waypoint.name(), waypoint.x(), waypoint.y(),
            waypoint.z(), waypoint.color(), dimension == null ? WaypointText.Dimension.OVERWORLD : dimension);
        // The line and time are stored before sendChat so an echo arriving right after sending can
        // already be matched.
        lastSent = line;
        lastSentAt = System.currentTimeMillis();
        connection.sendChat(line);
        return true;
    }

    /// Drains all pending prompts; without a player they are dropped.
    public static void tick(Minecraft minecraft) {
        // Early return, so the common case with nothing pending does no further work.
        if (PENDING.isEmpty()) {
            return;
        }
        WaypointText.SharedWaypoint shared;
        // Polls until the queue is empty; entries polled while there is no player are discarded,
        // not put back.
        while ((shared = PENDING.poll()) != null) {
            if (minecraft.player != null) {
                minecraft.gui.hud.getChat().addClientSystemMessage(prompt(minecraft, shared));
            }
        }
    }

    /// The dimension of the currently loaded level, by its resource key - `null` when no level is loaded.
    public static WaypointText.Dimension currentDimension(Minecraft minecraft) {
        if (minecraft.level == null) {
            return null;
        }
        return WaypointText.Dimension.fromLevelKey(minecraft.level.dimension().identifier().toString());
    }

    private static void onMessage(Component message) {
        // getString flattens the component to plain text, dropping styles, so the parser sees only
        // characters.
        String text = message.getString();
        List<WaypointText.SharedWaypoint> shared = WaypointText.parseXaero(text);
        if (shared.isEmpty()) {
            return;
        }
        // The volatile field is read once into a local so the null check and the match use the
        // same value.
        String sent = lastSent;
        // contains rather than equals because the server may wrap the line, for example "<player>
        // " in front of it. An echo older than 15 seconds is treated as a new message and
        // prompted.
        if (sent != null && text.contains(sent) && System.currentTimeMillis() - lastSentAt < ECHO_WINDOW_MILLIS) {
            // Our own line echoed back: consume it once and show no prompt.
            lastSent = null;
            return;
        }
        // A message with several waypoint strings queues each one until the cap is reached.
        for (WaypointText.SharedWaypoint point : shared) {
            if (PENDING.size() < MAX_PENDING) {
                PENDING.add(point);
            }
        }
    }

    private static Component prompt(Minecraft minecraft, WaypointText.SharedWaypoint shared) {
        WaypointText.Dimension here = currentDimension(minecraft);
        MutableComponent line = Component.literal("[VoxyMap] ").withStyle(ChatFormatting.AQUA)
            .append(Component.literal(shared.name()).withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(WaypointText.chatColorArgb(shared.colorIndex()) & 0xFFFFFF))))
            .append(Component.literal(" " + shared.x() + ", "
                + (shared.y() == null ? UNKNOWN_HEIGHT : shared.y()) + ", " + shared.z()).withStyle(ChatFormatting.GRAY));
        WaypointText.Converted converted = WaypointText.convert(shared.x(), shared.z(), shared.dimension(), here);
        // convert returns null when it cannot map the source dimension to this one; the line then
        // gets a note and no add button.
        if (converted == null) {
            return line.append(Component.literal(" ")).append(Component.translatable(
                    "message.voxymapaddon.waypoint.other_dimension").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (here != shared.dimension()) {
            // The coordinates were converted to the current dimension; show the converted ones.
            line.append(Component.literal(" ")).append(Component.translatable(
                "message.voxymapaddon.waypoint.converted", converted.x(), converted.z()).withStyle(ChatFormatting.YELLOW));
        }
        String yIdentifier = shared.y() == null ? UNKNOWN_HEIGHT : shared.y().toString();
        // The command carries the source dimension and the unconverted coordinates; addFromCommand
        // converts again against the dimension current when it is clicked. Example: "/voxymap
        // waypoint add <dimension id> 100 unknown -200 3 Base camp". The name goes last because
        // greedyString takes the rest of the line, so names with spaces survive.
        String command = "/voxymap waypoint add " + shared.dimension().id() + " " + shared.x() + " " + yIdentifier
            + " " + shared.z() + " " + shared.colorIndex() + " " + shared.name();
        Component link = Component.translatable("message.voxymapaddon.waypoint.add_button")
            .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("message.voxymapaddon.waypoint.add_hover"))));
        return line.append(Component.literal(" ")).append(link);
    }

    /**
     * The argument order must match the string built in prompt; the colour is limited to 0..15 and
     * the name takes the remaining text.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> command() {
        return ClientCommands.literal("voxymap")
            .then(ClientCommands.literal("waypoint")
                .then(ClientCommands.literal("add")
                    .then(ClientCommands.argument("dimension", StringArgumentType.word())
                        .then(ClientCommands.argument("x", IntegerArgumentType.integer())
                            .then(ClientCommands.argument("y", StringArgumentType.word())
                                .then(ClientCommands.argument("z", IntegerArgumentType.integer())
                                    .then(ClientCommands.argument("color", IntegerArgumentType.integer(0, 15))
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                            .executes(WaypointChatShare::addFromCommand)))))))));
    }

    private static int addFromCommand(CommandContext<FabricClientCommandSource> context) {
        Minecraft minecraft = Minecraft.getInstance();
        String worldId = MinimapRenderer.currentWorldId(minecraft);
        WaypointText.Dimension source = WaypointText.Dimension.fromId(StringArgumentType.getString(context, "dimension"));
        WaypointText.Dimension here = currentDimension(minecraft);
        // An unknown dimension id, or a pair of dimensions convert cannot map, leaves converted
        // null and leads to the add_failed error.
        WaypointText.Converted converted = source == null ? null : WaypointText.convert(
            IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "z"), source, here);
        if (worldId == null || minecraft.player == null || converted == null) {
            context.getSource().sendError(Component.translatable("message.voxymapaddon.waypoint.add_failed"));
            return 0;
        }
        String yArgument = StringArgumentType.getString(context, "y");
        double y;
        try {
            // "~" or "unknown" uses the player's current height, and so does any other text that
            // is not an integer, such as "64.5".
            y = "~".equals(yArgument) || UNKNOWN_HEIGHT.equals(yArgument)
                ? minecraft.player.getY() : Integer.parseInt(yArgument);
        } catch (NumberFormatException ignored) {
            y = minecraft.player.getY();
        }
        String name = WaypointText.cleanName(StringArgumentType.getString(context, "name"));
        int color = WaypointText.chatColorArgb(IntegerArgumentType.getInteger(context, "color"));
        // Adding 0.5 centres the waypoint in its block: x 100 becomes 100.5 and x -200 becomes
        // -199.5.
        WaypointManager.Waypoint waypoint = WaypointManager.add(worldId, name,
            converted.x() + 0.5, y, converted.z() + 0.5, color, false);
        if (waypoint == null) {
            context.getSource().sendError(Component.translatable("message.voxymapaddon.waypoint.add_failed"));
            return 0;
        }
        context.getSource().sendFeedback(Component.translatable("message.voxymapaddon.waypoint.added", waypoint.name()));
        // Brigadier treats 1 as success here; the failure paths above return 0.
        return 1;
    }
}
