package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTextureView;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.lang.reflect.Method;

import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.RenderProperties;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.Viewport;

import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.renderer.Projection;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Our own Voxy viewport for the Spatial GUI window.
 *
 * <p>The viewport is obtained by reflection on Voxy's
 * `ViewportSelector.getOrCreate`, keyed by an object private to this class.
 */
public final class WindowMapRenderer {

    /** The key that names the window's viewports. Private to us, so ours alone. */
    public static final Object VIEWPORT_KEY = new Object();

    /** Upper bound for each side of the offscreen target. */
    private static final int MAX_TARGET_SIZE = 2048;
    /**
     * Clip distances for the window's perspective projection, in world units from the camera.
     */
    private static final float NEAR_PLANE = 0.5f;
    private static final float FAR_PLANE = 16384.0f;
    /** The colour empty space is cleared to. */
    private static final Vector4f CLEAR_COLOR = new Vector4f(
            0.043f, 0.071f, 0.125f, 1.0f);
    /** A fog distance beyond anything renderable. */
    private static final float NO_FOG_DISTANCE = 1.0e7f;
    /** Fog parameters that push every fog band out of reach, in the clear colour. */
    private static final FogParameters NO_FOG = new FogParameters(
            CLEAR_COLOR.x, CLEAR_COLOR.y, CLEAR_COLOR.z, 0.0f,
            NO_FOG_DISTANCE, NO_FOG_DISTANCE, NO_FOG_DISTANCE, NO_FOG_DISTANCE);

    /**
     * Resolved once when the class loads. When it is null, status() reports FAILED for the whole
     * session.
     */
    private static final Method GET_OR_CREATE = resolveGetOrCreate();

    /** Set while a window frame is being drawn. */
    private static boolean rendering;
    /**
     * Sticky: set by the first failure and never cleared. status() then stays FAILED and only one
     * warning is logged.
     */
    private static boolean failed;

    /**
     * Created on the first READY render, resized when the requested size changes, and destroyed by
     * release().
     */
    private static RenderTarget target;

    /**
     * Snapshot of the last successful frame, read by project(). It is meaningful only while
     * hasFrame is true.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static boolean hasFrame;

    private WindowMapRenderer() {
    }

    /**
     * Whether a frame of the window map is in progress.
     */
    public static boolean rendering() {
        // Reads the volatile flag in WindowMapState. render() sets and clears it together with the
        // field here.
        return WindowMapState.rendering;
    }

    /**
     * The extra viewport for `selector`, via `ViewportSelector.getOrCreate`.
     * Null when Voxy has no viewports to offer or the call fails.
     */
    public static Object windowViewport(Object selector) {
        if (GET_OR_CREATE == null) {
            return null;
        }
        try {
            // The selector is the receiver. The key is one constant object, so every call asks for
            // the same entry.
            return GET_OR_CREATE.invoke(selector, VIEWPORT_KEY);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
            // Any failure here turns the window map off through the sticky flag.
            fail(e);
            return null;
        }
    }

    /**
     * Why the window isn't (or is) showing the 3D world. Read straight off the
     * live objects, never cached.
     */
    public static Status status() {
        // Checked first, so no further Voxy calls are made once something has failed.
        if (failed || GET_OR_CREATE == null || !GraphicsBackend.openGl()) {
            // The GlTextureView casts in render() need the OpenGL backend.
            return Status.FAILED;
        }
        if (shaderPackInUse()) {
            return Status.SHADER_PACK;
        }
        try {
            // Touching Voxy classes can throw LinkageError, which is caught below.
            return IVoxyRenderSystemHolder.getNullable() == null
                    ? Status.NO_VOXY
                    : Status.READY;
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return Status.FAILED;
        }
    }

    /**
     * Draws one frame from `pose` into the window's own target, which is
     * cleared first.
     *
     * @return true when `colorView()` holds a fresh frame
     */
    public static boolean render(VoxyMapCameraController.Pose pose, int width, int height) {
        // Cleared before any early return or exception, so colorView() and project() never report
        // a stale frame.
        hasFrame = false;
        if (status() != Status.READY || width <= 0 || height <= 0) {
            return false;
        }
        // Each side is capped on its own. A 3000x1200 request gives a 2048x1200 target.
        int targetWidth = Math.min(width, MAX_TARGET_SIZE);
        int targetHeight = Math.min(height, MAX_TARGET_SIZE);
        try {
            VoxyRenderSystem system = IVoxyRenderSystemHolder.getNullable();
            // Only the first call allocates; later calls resize only when a dimension differs.
            if (target == null) {
                target = new TextureTarget(
                        "VoxyMap window map",
                        targetWidth,
                        targetHeight,
                        GpuFormat.RGBA8_UNORM,
                        GpuFormat.D32_FLOAT);
            } else if (target.width != targetWidth || target.height != targetHeight) {
                target.resize(targetWidth, targetHeight);
            }

            // Cleared every frame so empty space shows CLEAR_COLOR and no earlier frame shows
            // through.
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                    target.getColorTexture(),
                    CLEAR_COLOR,
                    target.getDepthTexture(),
                    RenderProperties.getRenderProperties().clearDepth());

            Projection projection = new Projection();
            projection.setupPerspective(
                    NEAR_PLANE, FAR_PLANE, pose.fov(), targetWidth, targetHeight);
            Matrix4f projectionMatrix = projection.getMatrix(new Matrix4f());

            // Yaw/pitch rotate like the camera's; roll is zero.
            Quaternionf rotation = new Quaternionf().rotationYXZ(
                    (float) Math.PI - (float) Math.toRadians(pose.yaw()),
                    (float) -Math.toRadians(pose.pitch()),
                    0.0f);
            // For a unit quaternion the conjugate is the inverse, which turns the camera rotation
            // into a view rotation. There is no translation here: the position goes to
            // setupViewport, and project() subtracts it.
            Matrix4f modelView = new Matrix4f().rotation(rotation.conjugate(new Quaternionf()));

            // Both flags are raised before Voxy is called. The finally block lowers them on every
            // path, including the null-viewport return.
            rendering = true;
            WindowMapState.rendering = true;
            Viewport<?> viewport = system.setupViewport(
                    projectionMatrix,
                    modelView,
                    NO_FOG,
                    targetWidth,
                    targetHeight,
                    pose.x(),
                    pose.y(),
                    pose.z());
            // hasFrame is still false here, so nothing from this call is shown or projected.
            if (viewport == null) {
                return false;
            }
            // These casts rely on the OpenGL backend, which status() has already required.
            system.renderOpaque(
                    viewport,
                    ((GlTextureView) target.getDepthTextureView()).glId(),
                    ((GlTextureView) target.getColorTextureView()).glId());

            // Stored only after the draw returns, so project() uses the same matrices as the
            // visible frame.
            VIEW_PROJECTION.set(projectionMatrix).mul(modelView);
            cameraX = pose.x();
            cameraY = pose.y();
            cameraZ = pose.z();
            hasFrame = true;
            return true;
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return false;
        } finally {
            rendering = false;
            WindowMapState.rendering = false;
        }
    }

    /**
     * Null unless the last render() succeeded and release() has not run since.
     */
    public static GpuTextureView colorView() {
        return hasFrame && target != null ? target.getColorTextureView() : null;
    }

    /**
     * The sampler the window wraps the colour view in.
     */
    public static GpuSampler sampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * Projects a world point through the frame that was last drawn into
     * normalized device coordinates, or null when there is no frame or the
     * point is behind the eye. The 0.05 floor keeps points near the eye plane
     * from being divided into huge values.
     */
    public static double[] project(double worldX, double worldY, double worldZ) {
        if (!hasFrame) {
            return null;
        }
        // The subtraction is done in double before the float cast, which keeps precision far from
        // the world origin.
        Vector4f clip = VIEW_PROJECTION.transform(new Vector4f(
                (float) (worldX - cameraX),
                (float) (worldY - cameraY),
                (float) (worldZ - cameraZ),
                1.0f));
        if (clip.w <= 0.05f) {
            return null;
        }
        double screenX = clip.x / clip.w;
        double screenY = clip.y / clip.w;
        // Non-finite values are rejected rather than clamped.
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) {
            return null;
        }
        // The bound keeps the values callers do arithmetic on finite and moderate.
        return new double[] {
                Math.clamp(screenX, -1.0e6, 1.0e6),
                Math.clamp(screenY, -1.0e6, 1.0e6),
        };
    }

    /**
     * The next render() allocates a new target.
     */
    public static void release() {
        hasFrame = false;
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
    }

    private static boolean shaderPackInUse() {
        // Checked first, so IrisApi is never loaded when Iris is absent.
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return false;
        }
        try {
            return IrisApi.getInstance().isShaderPackInUse();
        } catch (LinkageError | RuntimeException e) {
            // Iris is present but refused to answer; treat it as a pack in use.
            return true;
        }
    }

    private static void fail(Throwable exception) {
        if (!failed) {
            failed = true;
            VoxyMapClient.LOGGER.warn("[VoxyMap] 3D map in the Spatial GUI window is off: Voxy could not render a second view.", exception);
        }
    }

    private static Method resolveGetOrCreate() {
        try {
            Method method = Class.forName("me.cortex.voxy.client.core.rendering.ViewportSelector")
                    .getDeclaredMethod("getOrCreate", Object.class);
            // Allows invoking the method even when it is not public.
            method.setAccessible(true);
            return method;
        } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Voxy has no extra viewports; the window map stays flat.", e);
            return null;
        }
    }

    /**
     * status() checks these in the order FAILED, SHADER_PACK, NO_VOXY, READY.
     */
    public enum Status {
        READY,
        NO_VOXY,
        SHADER_PACK,
        FAILED
    }
}
