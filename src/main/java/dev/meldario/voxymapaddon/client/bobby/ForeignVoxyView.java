package dev.meldario.voxymapaddon.client.bobby;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.compat.MinecraftCompat;
import dev.meldario.voxymapaddon.client.gui.MapScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;

/**
 * Points Voxy's renderer at another dimension's world while the 3D map shows a dimension other
 * than the one being played.
 *
 * <p>The world field of Voxy's render system holder is found by its type rather than by name.
 */
public final class ForeignVoxyView {
    /**
     * Key of the world Voxy currently renders in place of the own one. Null while Voxy shows its
     * own world.
     */
    private static WorldKey shown;
    /** The level the swap was made in. */
    private static Object shownLevel;
    /** The engine of the shown world; read from other threads. */
    private static volatile WorldEngine shownEngine;
    /**
     * Cached after the first successful lookup. A failed lookup is repeated on every swap.
     */
    private static Field identifierField;
    /**
     * Only the latest failure is remembered. It blocks retries for ten seconds.
     */
    private static WorldKey failedKey;
    private static long failedAt;

    private ForeignVoxyView() {
    }

    public static WorldKey shown() {
        return shown;
    }

    /** Show the map of another dimension in Voxy. A null or own key hands Voxy its own world back. */
    public static void show(WorldKey key, double x, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Checked before the shown key so that asking for the own world always ends a swap.
        if (key == null || key.equals(WorldKey.of(mc, mc.level))) {
            restore();
            return;
        }
        if (key.equals(shown)) {
            return;
        }
        // A world whose swap just failed is not tried again for a while.
        if (recentlyFailed(key)) {
            return;
        }
        WorldIdentifier target = ForeignImports.identifier(key);
        if (swap(target)) {
            shown = key;
            shownLevel = mc.level;
            // Set only after a successful swap, so ownEngineInsteadOf never redirects for a world
            // Voxy is not rendering.
            shownEngine = target.getOrCreateEngine();
            // The import is driven by the camera rather than by the dimension being played.
            ForeignImports.prioritize(key, x, z);
            BobbyToVoxy.foreignExtent = ForeignImports.extent(mc, key);
            VoxyMapClient.LOGGER.info("[VoxyMap] 3D map shows {} (seed {})", key.dimension(), key.seedHash());
        } else {
            failedKey = key;
            failedAt = System.nanoTime();
        }
    }

    /**
     * Whether a swap for this world failed so recently that asking again would only fail again.
     */
    public static boolean recentlyFailed(WorldKey key) {
        // Comparing the difference of nanoTime values stays correct even if the counter wraps.
        return key != null && key.equals(failedKey)
                && System.nanoTime() - failedAt < 10_000_000_000L;
    }

    /** Return Voxy to the world the player is in. Safe to call when nothing was swapped. */
    public static void restore() {
        if (shown == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a level the field is set to null.
        WorldIdentifier own = mc.level == null ? null : WorldIdentifier.of(mc.level);
        // The result is not checked. The state below is cleared even if switching back fails.
        swap(own);
        shown = null;
        shownEngine = null;
        BobbyToVoxy.foreignExtent = 0;
        // Otherwise the import keeps favouring a dimension nobody looks at any more.
        ForeignImports.prioritize(null, 0, 0);
    }

    /**
     * The player's own engine in place of the shown foreign one; any other engine is returned
     * unchanged. Every redirect is counted.
     */
    public static WorldEngine ownEngineInsteadOf(WorldEngine engine) {
        // Read once into a local, because restore or tick may clear the volatile field between the
        // check and the comparison.
        WorldEngine foreign = shownEngine;
        if (foreign == null || engine != foreign) {
            return engine;
        }
        Minecraft mc = Minecraft.getInstance();
        redirected.incrementAndGet();
        // Null when no level is loaded.
        return mc.level == null ? null : WorldIdentifier.ofEngine(mc.level);
    }

    private static final AtomicLong redirected = new AtomicLong();

    public static long redirected() {
        return redirected.get();
    }

    /**
     * Returns false without a holder. The renderer is shut down before the field changes and
     * rebuilt after it. If rebuilding fails, the previous world and a renderer for it are put
     * back.
     */
    private static boolean swap(WorldIdentifier target) {
        IVoxyRenderSystemHolder holder = IVoxyRenderSystemHolder.getNullableHolder();
        if (holder == null) {
            return false;
        }
        try {
            Field field = identifierField(holder);
            if (field == null) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Voxy world field not found; 3D view of another dimension is off");
                return false;
            }
            Object previous = field.get(holder);
            // Rebuild the renderer for the new world.
            holder.voxy$shutdownRenderer();
            field.set(holder, target);
            try {
                holder.voxy$createRenderer();
                return true;
            } catch (RuntimeException | LinkageError e) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Could not switch Voxy to another dimension", e);
                holder.voxy$shutdownRenderer();
                field.set(holder, previous);
                holder.voxy$createRenderer();
                return false;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not switch Voxy back", e);
            return false;
        }
    }

    /**
     * Takes the first non-static field of type WorldIdentifier, searching the subclass before its
     * superclasses.
     */
    private static Field identifierField(Object holder) {
        if (identifierField != null) {
            return identifierField;
        }
        for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == WorldIdentifier.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    identifierField = f;
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Drop a swap made in another level, hand Voxy its own world back once the map is closed, and
     * drive the background imports.
     */
    public static void tick(Minecraft mc) {
        // A new level drops the swap; the same key may come back with another level object.
        if (shown != null && mc.level != shownLevel) {
            // Only the local state is dropped here. Nothing is swapped back, since the holder
            // belongs to a level that is gone.
            shown = null;
            shownEngine = null;
            BobbyToVoxy.foreignExtent = 0;
            ForeignImports.prioritize(null, 0, 0);
        }
        // Leaving the map hands Voxy its own world back.
        if (shown != null && !(MinecraftCompat.currentScreen(mc) instanceof MapScreen)) {
            restore();
        }
        // Runs after the view state is settled, so a priority cleared above applies to this tick.
        ForeignImports.tick(mc);
    }
}
