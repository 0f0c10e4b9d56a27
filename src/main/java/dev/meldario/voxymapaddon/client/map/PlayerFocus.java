/*
 * Tracks which player the map focuses on and that player's last published position. focusOn picks
 * the target, with null standing for the local player, and turns the feature on through
 * VoxyMapSettings. publish records whether the target was seen and, if so, where. active and
 * suspended combine that with the setting, the map camera and the window-rendering state. All
 * state is static and shared by every caller.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class PlayerFocus {

    public static final float LAMP_LEVEL = 9.0f;

    private static UUID target;
    private static String targetName;

    /**
     * Cleared by focusOn and mapClosed and set only by publish; the coordinates keep their last
     * values while it is false.
     */
    private static boolean found;
    private static double x, y, z;
    private static double feet;

    private PlayerFocus() {}

    public static boolean enabled() {
        return VoxyMapSettings.playerFocus();
    }

    public static void setEnabled(boolean on) {
        VoxyMapSettings.setPlayerFocus(on);
    }

    public static void focusOn(UUID uuid, String name) {
        Minecraft mc = Minecraft.getInstance();
        // A null uuid and the local player's own uuid both store a null target, so the local
        // player is always represented by null.
        boolean self = uuid == null
                || (mc.player != null && uuid.equals(mc.player.getUUID()));
        target = self ? null : uuid;
        targetName = self ? null : name;
        found = false;
        setEnabled(true);
    }

    public static java.util.UUID target() {
        return target;
    }

    public static String targetName() {
        return targetName;
    }

    /**
     * With no stored target this matches null or the local player's uuid; otherwise it requires
     * exact uuid equality.
     */
    public static boolean isTarget(java.util.UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (target == null) return uuid == null
                || (mc.player != null && uuid.equals(mc.player.getUUID()));
        return target.equals(uuid);
    }

    public static void publish(boolean present, double px, double py, double pz) {
        // Feet are estimated 0.9 below py; for example, py 64.9 gives feet 64.0.
        publish(present, px, py, pz, py - 0.9);
    }

    public static void publish(boolean present, double px, double py, double pz, double feetY) {
        // Testing aid: the "voxymap.focusAt" system property ("x,y,z") overrides the published position.
        String test = System.getProperty("voxymap.focusAt");
        if (test != null) {
            // The property must hold three comma-separated numbers; fewer parts or a non-number
            // makes publish throw.
            String[] p = test.split(",");
            present = true;
            px = Double.parseDouble(p[0]);
            py = Double.parseDouble(p[1]);
            pz = Double.parseDouble(p[2]);
            feetY = py - 0.9;
        }
        found = present;
        // When the target is absent only found changes, and the old coordinates are kept.
        if (present) {
            x = px;
            y = py;
            z = pz;
            feet = feetY;
        }
    }

    /** Drawable now: enabled, target found, map camera active, and not rendering a framebuffer window. */
    public static boolean active() {
        return enabled() && found && VoxyMapCameraController.isActive() && !WindowMapState.rendering();
    }

    /** Wanted on but the target has not been found. */
    public static boolean suspended() {
        return enabled() && !found;
    }

    public static double x() { return x; }
    public static double y() { return y; }
    public static double z() { return z; }
    public static double feet() { return feet; }

    /**
     * Sits just over one block above the feet; for example, feet 64.0 gives 65.01.
     */
    public static float cutY() {
        return (float) (feet + 1.01);
    }

    public static double sizeGuiPixels() {
        return VoxyMapSettings.focusSize();
    }

    /**
     * Only found is cleared here; the target and the setting persist, so suspended reports true
     * until a later publish marks the target present.
     */
    public static void mapClosed() {
        found = false;
    }
}
