package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.bobby.WorldId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Drops a death waypoint when the local player dies. Only the most recent
 *  {@link #MAX_DEATH_WAYPOINTS} are kept; older ones are pruned. */
public final class DeathWaypointTracker
{
	/** Colour of an automatically created death waypoint. */
	private static final int DEATH_COLOR = 0xFF8B2020;

	private static final int MAX_DEATH_WAYPOINTS = 5;
	/**
	 * -1 means no health seen yet; the lastHealth > 0 test then blocks a waypoint on the first
	 * tick.
	 */
	private static float lastHealth = -1f;
	private static WorldId lastWorldId;

	private DeathWaypointTracker()
	{
	}

	/** Call once per client tick. */
	public static void tick(final Minecraft minecraft)
	{
		if (minecraft == null || minecraft.player == null || minecraft.level == null)
		{
			lastHealth = -1f;
			lastWorldId = null;
			return;
		}
		final WorldId worldId = WorldId.of(minecraft.level);
		if (worldId == null)
		{
			lastHealth = -1f;
			lastWorldId = null;
			return;
		}
		// Entering a world only records health, so arriving already dead adds no waypoint.
		if (!worldId.equals(lastWorldId))
		{
			lastWorldId = worldId;
			lastHealth = minecraft.player.getHealth();
			return;
		}
		final float health = minecraft.player.getHealth();
		// Fires on the tick health goes from positive to zero or below; while dead, lastHealth
		// stays at or below zero, so it fires once per death.
		if (VoxyMapSettings.deathPointsEnabled() && lastHealth > 0)
		{
			if (health <= 0)
			{
				final String name =
					Component.translatable("screen.voxymapaddon.waypoint.death_name").getString();
				// Gather this world's previous death waypoints and drop the
				// oldest so the count stays below the cap before adding. A
				// death waypoint is identified by its unshared death name.
				final List<WaypointManager.Waypoint> previousDeaths =
					new ArrayList<>();
				for (final WaypointManager.Waypoint wp : WaypointManager.forWorld(worldId.getWorldId()))
				{
					if (!wp.shared() && name.equals(wp.name()))
					{
						previousDeaths.add(wp);
					}
				}
				while (previousDeaths.size() >= MAX_DEATH_WAYPOINTS)
				{
					final WaypointManager.Waypoint oldest = previousDeaths.remove(0);
					WaypointManager.remove(worldId.getWorldId(), oldest.id());
				}
				WaypointManager.add(worldId.getWorldId(), name,
					minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(),
					DEATH_COLOR, false);
			}
		}
		// Updated even with death points off, so turning them on while dead adds nothing.
		lastHealth = health;
	}
}
