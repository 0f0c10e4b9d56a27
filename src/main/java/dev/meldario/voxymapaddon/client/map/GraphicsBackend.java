package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.lwjgl.opengl.GL;

/**
 * Detects which graphics backend is in use. Features that talk to OpenGL
 * directly are only enabled on the OpenGL backend.
 */
public final class GraphicsBackend {
	private static volatile Kind detected;

	private GraphicsBackend() {
	}

	/**
	 * True only once the backend has been identified as OpenGL; false while no
	 * device is available yet to detect it.
	 */
	public static boolean openGl() {
		// Lock-free read of the cached result. A null detection is not cached, so it is retried
		// until a device exists.
		var kind = detected;
		if (kind == null && (kind = detect()) == null) return false;
		return kind == Kind.OPENGL;
	}

	public enum Kind { OPENGL, VULKAN, OTHER }

	static Kind classify(String backendName, BooleanSupplier glContextCurrent) {
		// Case-insensitive substring match. A null name counts as empty and falls through to the
		// GL context check.
		String backend = backendName == null ? "" : backendName.toLowerCase(Locale.ROOT);
		if (backend.contains("opengl")) return Kind.OPENGL;
		if (backend.contains("vulkan")) return Kind.VULKAN;
		// Unknown backend name: fall back to whether a GL context is current.
		return glContextCurrent.getAsBoolean() ? Kind.OPENGL : Kind.OTHER;
	}

	private static synchronized Kind detect() {
		if (detected != null) return detected;
		String name;
		try {
			GpuDevice device = RenderSystem.tryGetDevice();
			if (device == null) return null;
			name = device.getDeviceInfo().backendName();
		} catch (LinkageError | RuntimeException e) {
			name = null;
		}
		var kind = classify(name, GraphicsBackend::glContextCurrent);
		detected = kind;
		// Logged only once, because the result is cached.
		if (kind != Kind.OPENGL) VoxyMapClient.LOGGER.info(
				"[VoxyMap] Graphics backend is {}, not OpenGL: the ore mask, the "
						+ "Nether roof cut in Voxy shaders and the 3D window map are off.",
				name == null ? kind : name);
		return kind;
	}

	/** True if called on the render thread and LWJGL has GL capabilities for it. */
	private static boolean glContextCurrent() {
		if (!RenderSystem.isOnRenderThread()) return false;
		try {
			// Throws IllegalStateException when no GL capabilities are set for this thread.
			GL.getCapabilities();
			return true;
		} catch (LinkageError | IllegalStateException e) {
			return false;
		}
	}
}
