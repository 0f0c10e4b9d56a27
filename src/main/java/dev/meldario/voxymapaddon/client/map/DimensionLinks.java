package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.bobby.WorldId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Overworld and Nether counterpart waypoints.
 *
 * <p>
 * Waypoints of the paired dimension are shown converted into the current
 * dimension's coordinates. Pairings are recorded when the player crosses
 * between the overworld and the Nether within one connection.
 */
public final class DimensionLinks
{
	/** Last tick's connection and dimension, to find a crossing. */
	private static Object lastConnection;
	private static WaypointText.Dimension lastDimension;
	private static String lastWorldId;

	/*
		The last converted counterpart list and what it was built from.
	*/
	private static String cachedSourceId;
	private static WaypointText.Dimension cachedTarget;
	private static List<WaypointManager.Waypoint> cachedSource;
	private static List<Foreign> cachedForeign = List.of();
	/**
	 * -1, together with the null cached source, makes the first call build the list.
	 */
	private static int cachedPrefsVersion = -1;

	/** The resolver failure is logged only once. */
	private static boolean failureLogged;

	private DimensionLinks()
	{
	}

	/** Records a pairing when a world change is a crossing between the
	 *  overworld and the Nether. */
	public static void tick(final Minecraft minecraft)
	{
		// Compared by identity below; a reconnect gives a new object, so no pairing is recorded
		// across it.
		final Object connection = minecraft.getConnection();
		if (minecraft.level == null || connection == null)
		{
			lastConnection = null;
			lastDimension = null;
			lastWorldId = null;
			return;
		}
		final String worldId = MinimapRenderer.currentWorldId(minecraft);
		final WaypointText.Dimension dimension =
			WaypointChatShare.currentDimension(minecraft);
		// Returns without updating the last-seen fields, so the next tick compares against the
		// last tick that had an id.
		if (worldId == null)
		{
			return;
		}
		/*
			Only a dimension change within one connection is a crossing.
		*/
		if (connection == lastConnection
			&& lastWorldId != null
			&& dimension != lastDimension)
		{
			// Both branches pass the overworld id first and the Nether id second.
			if (lastDimension == WaypointText.Dimension.OVERWORLD
				&& dimension == WaypointText.Dimension.NETHER)
			{
				VoxyMapSettings.linkDimensions(lastWorldId, worldId);
			}
			else if (lastDimension == WaypointText.Dimension.NETHER
				&& dimension == WaypointText.Dimension.OVERWORLD)
			{
				VoxyMapSettings.linkDimensions(worldId, lastWorldId);
			}
		}
		lastConnection = connection;
		lastDimension = dimension;
		lastWorldId = worldId;
	}

	/**
	 * One counterpart waypoint: the original, its copy with x and z multiplied
	 * by {@code scaleFactor(source, here)}, and where it came from.
	 */
	public record Foreign(WaypointManager.Waypoint original, WaypointManager.Waypoint local,
		String sourceWorldId, WaypointText.Dimension source)
	{
	}

	/** The other side's visible waypoints in the present side's coordinates;
	 *  empty when disabled or no counterpart world is known. */
	public static List<Foreign> foreignWaypoints(final Minecraft minecraft)
	{
		if (!VoxyMapSettings.otherDimensionWaypoints()
			|| !VoxyMapSettings.waypointsEnabled()
			|| minecraft.level == null)
		{
			return List.of();
		}
		final WaypointText.Dimension here = WaypointChatShare.currentDimension(minecraft);
		// Only the overworld and the Nether pair; any other dimension gets nothing.
		final WaypointText.Dimension source = here == WaypointText.Dimension.NETHER
			? WaypointText.Dimension.OVERWORLD
			: here == WaypointText.Dimension.OVERWORLD
				? WaypointText.Dimension.NETHER
				: null;
		if (source == null)
		{
			return List.of();
		}
		final String sourceId = counterpartWorldId(minecraft.level,
			MinimapRenderer.currentWorldId(minecraft), here);
		if (sourceId == null)
		{
			return List.of();
		}
		final List<WaypointManager.Waypoint> sourceList = WaypointManager.forWorld(sourceId);
		final int prefsVersion = WaypointPrefs.version();
		// The source list is compared by identity, so any new list from forWorld forces a rebuild;
		// the prefs version catches changes to hidden waypoints.
		if (sourceList == cachedSource
			&& sourceId.equals(cachedSourceId)
			&& here == cachedTarget
			&& prefsVersion == cachedPrefsVersion)
		{
			return cachedForeign;
		}
		// Only x and z are scaled; a factor of 8 turns x 100 into 800 and leaves y alone.
		final double factor = WaypointText.scaleFactor(source, here);
		final List<Foreign> converted = new ArrayList<>(sourceList.size());
		for (final WaypointManager.Waypoint waypoint : sourceList)
		{
			if (WaypointPrefs.hidden(waypoint.id()))
			{
				continue;
			}
			// The copy keeps the original's id, name, colour and shared flag.
			converted.add(new Foreign(waypoint, new WaypointManager.Waypoint(
				waypoint.id(), waypoint.name(),
				waypoint.x() * factor, waypoint.y(), waypoint.z() * factor,
				waypoint.color(), waypoint.shared()), sourceId, source));
		}
		cachedSource = sourceList;
		cachedSourceId = sourceId;
		cachedTarget = here;
		cachedPrefsVersion = prefsVersion;
		// An unmodifiable copy, since the same list is handed to every caller until the inputs
		// change.
		cachedForeign = List.copyOf(converted);
		return cachedForeign;
	}

	/**
	 * The paired world for one side: a recorded link when there is one,
	 * otherwise the {@link WorldId} of the same world in the other dimension.
	 */
	static String counterpartWorldId(final Level level, final String worldId,
		final WaypointText.Dimension here)
	{
		if (worldId == null || here == null)
		{
			return null;
		}
		final String linked = here == WaypointText.Dimension.NETHER
			? VoxyMapSettings.linkedOverworld(worldId)
			: here == WaypointText.Dimension.OVERWORLD
				? VoxyMapSettings.linkedNether(worldId)
				: null;
		// A recorded link wins over the id derived from the level.
		if (linked != null)
		{
			return linked;
		}
		final ResourceKey<Level> target = here == WaypointText.Dimension.NETHER
			? Level.OVERWORLD
			: here == WaypointText.Dimension.OVERWORLD
				? Level.NETHER
				: null;
		if (target == null)
		{
			return null;
		}
		try
		{
			final WorldId identifier = WorldId.of(level);
			return identifier == null ? null : identifier.inDimension(target).getWorldId();
		}
		catch (final LinkageError | RuntimeException e)
		{
			// Logged once; later failures return null silently.
			if (!failureLogged)
			{
				failureLogged = true;
				VoxyMapClient.LOGGER.warn(
					"[VoxyMap] Could not work out the paired dimension's world id", e);
			}
			return null;
		}
	}
}
