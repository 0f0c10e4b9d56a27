/*
 * Spreads a screenshot of the open map screen over several frames. begin moves IDLE to HIDING,
 * afterGuiExtracted moves a pending capture to CAPTURE_DUE, and captureIfDue then grabs the image
 * and returns to IDLE. markersOnlyFrame is true only while HIDING with keepMarkers set. The
 * capturing flag makes begin refuse while a grab is running.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.gui.MapScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class MapScreenshot {
    private enum Phase { IDLE, HIDING, CAPTURE_DUE }
    private static Phase phase = Phase.IDLE;
    private static boolean keepMarkers;
    private static boolean capturing;

    private MapScreenshot() {}

    /**
     * A repeat call while a capture is already pending returns true but keeps the first call's
     * keepMarkers.
     */
    public static synchronized boolean begin(boolean mapOpen, boolean keepMarkers) {
        if (capturing || !mapOpen) return false;
        if (phase == Phase.IDLE) {
            phase = Phase.HIDING;
            MapScreenshot.keepMarkers = keepMarkers;
        }
        return true;
    }

    public static synchronized boolean afterGuiExtracted(boolean mapOpen) {
        if (phase == Phase.IDLE) return false;
        // If the map closed before the GUI pass, the pending capture is dropped.
        if (!mapOpen) {
            phase = Phase.IDLE;
            return false;
        }
        phase = Phase.CAPTURE_DUE;
        return !keepMarkers;
    }

    public static synchronized boolean markersOnlyFrame() {
        return phase == Phase.HIDING && keepMarkers;
    }

    public static synchronized boolean takeDueCapture(boolean mapOpen) {
        if (phase != Phase.CAPTURE_DUE) return false;
        // The phase is cleared even when the map has since closed, so a stale capture never fires
        // after the map is reopened.
        phase = Phase.IDLE;
        return mapOpen;
    }

    public static void captureIfDue(Minecraft minecraft) {
        if (!takeDueCapture(isMapOpen(minecraft))) return;
        capturing = true;
        try {
            Screenshot.grab(minecraft, false);
        } finally {
            capturing = false;
        }
    }

    public static boolean isMapOpen(Minecraft minecraft) {
        return minecraft != null && minecraft.gui.screen() instanceof MapScreen;
    }

    static synchronized void resetForTest() {
        phase = Phase.IDLE;
        capturing = false;
    }
}
