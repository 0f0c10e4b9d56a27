package dev.meldario.voxymapaddon.client.map;

import java.util.Objects;

import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;

/**
 * Skybox, lightmap and fog overrides used while the camera views the map of
 * a foreign Nether or End dimension in 3-D.
 */
public final class DimensionBackdrop
{
	/** What the lightmap was last set up for, or null. */
	private static String lastLit;
	/** What {@link #lightChanged()} last reported, or null. */
	private static String lastSeen;

	private DimensionBackdrop()
	{
	}

	/** The path of the foreign dimension being viewed, or null. */
	private static String foreignPath()
	{
		// All three must hold; otherwise every override below falls back to none.
		return MapViewState.foreign3D
			&& MapViewState.viewedKey != null
			&& VoxyMapCameraController.isActive()
			? MapViewState.viewedKey.dimension().getPath()
			: null;
	}

	/** The skybox to use for the viewed dimension, or null for no override. */
	public static DimensionType.Skybox skybox()
	{
		final String path = foreignPath();
		if ("the_nether".equals(path))
		{
			return DimensionType.Skybox.NONE;
		}
		return "the_end".equals(path) ? DimensionType.Skybox.END : null;
	}

	/** Whether the lit dimension changed since the last call. */
	public static boolean lightChanged()
	{
		final String path = foreignPath();
		final String lit =
			"the_nether".equals(path) || "the_end".equals(path) ? path : null;
		// Tracks its own last value apart from applyLight, so each reports a change exactly once.
		final boolean changed = !Objects.equals(lit, lastSeen);
		lastSeen = lit;
		return changed;
	}

	/** Overrides the lightmap's sky and ambient colours for the viewed dimension. */
	public static void applyLight(final LightmapRenderState state)
	{
		final String path = foreignPath();
		final boolean nether = "the_nether".equals(path);
		final boolean end = "the_end".equals(path);
		final String lit = nether || end ? path : null;
		if (!Objects.equals(lit, lastLit))
		{
			// Also set on the change back to null, so the lightmap is rebuilt once with normal
			// values after leaving.
			state.needsUpdate = true;
			lastLit = lit;
		}
		if (lit == null)
		{
			return;
		}
		// Set on every call while a foreign dimension is lit.
		state.needsUpdate = true;
		state.skyFactor = 0;
		state.skyLightColor = rgb(nether ? 0x7A7AFF : 0xAC60CD);
		state.ambientColor = rgb(nether ? 0x302821 : 0x3F473F);
	}

	private static Vector3f rgb(final int c)
	{
		// 0xFF8000 gives (1.0, about 0.502, 0.0).
		return new Vector3f(
			((c >> 16) & 0xFF) / 255.0f,
			((c >> 8) & 0xFF) / 255.0f,
			(c & 0xFF) / 255.0f);
	}

	/** The fog colour for the viewed dimension, or -1 for no override. */
	public static int fogColor()
	{
		final String path = foreignPath();
		if ("the_nether".equals(path))
		{
			return 0x330808;
		}
		// 0xFFFFFFFF is -1 as an int, the no-override value.
		return "the_end".equals(path) ? 0x181318 : 0xFFFFFFFF;
	}
}
