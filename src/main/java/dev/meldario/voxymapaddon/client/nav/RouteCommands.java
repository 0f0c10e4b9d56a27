package dev.meldario.voxymapaddon.client.nav;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.map.WaypointManager;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client commands that control navigation: {@code /voxymap route <x> <z>},
 * {@code /voxymap route waypoint <name>} and {@code /voxymap route stop}.
 * They are registered ONLY when Voxy is installed; without Voxy the commands
 * do not exist at all, so nothing is advertised.
 */
public final class RouteCommands {
	private RouteCommands() {
	}

	/** Registers the commands behind the Voxy dependency; a no-op without Voxy. */
	public static void register() {
		if (!VoxyPresence.voxy()) {
			return;
		}
		// The tree is added on each registration event, not once at load.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(command()));
	}

	private static LiteralArgumentBuilder<FabricClientCommandSource> command() {
		// "stop" and "waypoint" can never parse as integers, so they cannot collide with the
		// coordinate branch.
		return ClientCommands.literal("voxymap")
				.then(ClientCommands.literal("route")
						.then(ClientCommands.literal("stop")
								.executes(RouteCommands::stop))
						.then(ClientCommands.literal("waypoint")
								.then(ClientCommands.argument("name", StringArgumentType.greedyString())
										.suggests(RouteCommands::suggestNames)
										.executes(RouteCommands::toWaypoint)))
						.then(ClientCommands.argument("x", IntegerArgumentType.integer())
								.then(ClientCommands.argument("z", IntegerArgumentType.integer())
										.executes(RouteCommands::toCoordinates))));
	}

	/** Ends navigation and clears the route. */
	private static int stop(CommandContext<FabricClientCommandSource> context) {
		Navigator.stop(Minecraft.getInstance());
		// Reports success even when no navigation was active.
		return 1;
	}

	/** Navigates to the centre of the given block column; the height is left open. */
	private static int toCoordinates(CommandContext<FabricClientCommandSource> context) {
		Minecraft minecraft = Minecraft.getInstance();
		String worldId = MinimapRenderer.currentWorldId(minecraft);
		if (worldId == null) {
			context.getSource().sendError(Component.translatable("message.voxymapaddon.route.no_world"));
			return 0;
		}
		int x = IntegerArgumentType.getInteger(context, "x");
		int z = IntegerArgumentType.getInteger(context, "z");
		// Adding 0.5 aims at the column centre, so x = -3 targets -2.5. A NaN height leaves the
		// height open; planning treats it as unknown.
		Navigator.Target target = new Navigator.Target(
				x + " / " + z, x + 0.5D, Double.NaN, z + 0.5D, worldId);
		return Navigator.start(minecraft, target) ? 1 : 0;
	}

	/** Navigates to a named waypoint of the current dimension, found at execution time. */
	private static int toWaypoint(CommandContext<FabricClientCommandSource> context) {
		Minecraft minecraft = Minecraft.getInstance();
		String worldId = MinimapRenderer.currentWorldId(minecraft);
		// Surrounding spaces from the greedy argument would otherwise defeat the name match.
		String name = StringArgumentType.getString(context, "name").trim();
		if (worldId == null) {
			context.getSource().sendError(Component.translatable("message.voxymapaddon.route.no_world"));
			return 0;
		}
		// Names match case-insensitively, and the first match wins when names repeat.
		for (WaypointManager.Waypoint waypoint : WaypointManager.forWorld(worldId)) {
			if (waypoint.name().equalsIgnoreCase(name)) {
				// start() can still refuse, for example with no player, and then the command
				// returns 0.
				return Navigator.start(minecraft, toWaypoint(waypoint, worldId)) ? 1 : 0;
			}
		}
		context.getSource().sendError(Component.translatable("message.voxymapaddon.route.no_waypoint", name));
		return 0;
	}

	/** Suggests current-dimension waypoint names for the given prefix. */
	private static CompletableFuture<Suggestions> suggestNames(CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
		String worldId = MinimapRenderer.currentWorldId(Minecraft.getInstance());
		if (worldId != null) {
			// The root locale keeps the lowercasing the same in every locale, such as Turkish with
			// its dotted and dotless i.
			String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
			for (WaypointManager.Waypoint waypoint : WaypointManager.forWorld(worldId)) {
				if (waypoint.name().toLowerCase(Locale.ROOT).startsWith(typed)) {
					// Suggests the stored spelling, not the typed case.
					builder.suggest(waypoint.name());
				}
			}
		}
		return builder.buildFuture();
	}

	/** The navigation target for a waypoint in the given world. */
	public static Navigator.Target toWaypoint(WaypointManager.Waypoint waypoint, String worldId) {
		return new Navigator.Target(waypoint.name(), waypoint.x(), waypoint.y(), waypoint.z(), worldId);
	}
}
