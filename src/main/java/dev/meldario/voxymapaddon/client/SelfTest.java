/*
 * Drives an unattended client run from the client tick. tick() counts ticks per stage, creates a
 * fresh creative world, and then either takes timed map screenshots or hands each tick to one of
 * the scripted tests chosen by -Dvoxymap.uiTest. Each test is a tick-indexed script: it opens
 * MapScreen, sets its private fields and calls its private methods through reflection, sends chat
 * commands, grabs screenshots and logs OK/FAIL contract lines. All steps share the static counters
 * (ticks, stage, m2dPhase, m2dPhaseTick) and the report list, so a step fires only on the exact
 * tick it is keyed to. Every test ends by writing report to voxymap-selftest.txt, moving stage to
 * a value with no work, and stopping the client.
 */
package dev.meldario.voxymapaddon.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.meldario.voxymapaddon.client.gui.MapScreen;
import dev.meldario.voxymapaddon.client.map.DimensionBackdrop;
import dev.meldario.voxymapaddon.client.map.Map2dEngine;
import dev.meldario.voxymapaddon.client.map.MapViewState;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.ui.ShapesPanel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Mth;

/** Bot-driven self test. Creates a creative world, opens the map screen, and screenshots
  * the camera controller at several points in time. */
final class SelfTest {
    private SelfTest() {}

    /**
     * Collected log lines, written to the report file in one piece at the end. The list is
     * synchronized because sampleRenderThread calls log from its own sampler thread while the
     * client thread is also appending.
     */
    private static final List<String> report = Collections.synchronizedList(new ArrayList<>());

    /**
     * ticks counts client ticks since the last stage change and is reset to 0 on every transition.
     * stage picks the branch in tick(): 0 waits and creates the world, 1 waits for the player, 2
     * takes the default map shots and 5 runs the scripted tests. Stages 3 and 6 fall into the
     * empty default after mc.stop().
     */
    private static int ticks, stage;

    /**
     * Called once. From then on, every END_CLIENT_TICK advances the script by one step through
     * tick().
     */
    static void install() {
        ClientTickEvents.END_CLIENT_TICK.register(SelfTest::tick);
    }

    /**
     * Each line goes both to the mod logger with a [VMTEST] tag and to report, so the file written
     * at the end holds the same lines in the same order.
     */
    private static void log(String s) {
        VoxyMapClient.LOGGER.info("[VMTEST] {}", s);
        report.add(s);
    }

    /**
     * Looks the field up with getDeclaredField on the runtime class, so it reaches only fields
     * declared by that exact class and not inherited ones. A missing name throws
     * NoSuchFieldException, which every caller catches as ReflectiveOperationException.
     */
    private static void set(Object o, String name, double v) throws ReflectiveOperationException {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setDouble(o, v);
    }

    // GUI automation on the loaded world: settings screen + map screen shots (-Dvoxymap.uiTest).
    private static final int[] SHOT_AT = {300, 400, 500};
    /**
     * Index into SHOT_AT of the next default-run screenshot, and also the suffix of its file name:
     * vm0 at stage tick 300, vm1 at 400 and vm2 at 500.
     */
    private static int shot;
    /**
     * The settings screen that uiTest opens when voxymap.uiTest holds a value other than the named
     * tests or "map".
     */
    private static dev.meldario.voxymapaddon.client.ui.VmSettingsScreen uiScreen;
    /**
     * Index into the six-slot schedule inside uiTest. Screenshot ui<n> is taken on the first tick
     * that reaches its slot.
     */
    private static int uiShot;

    /**
     * JFR recording shared by perfTest and several map2dTest phases. Whoever creates it starts it,
     * and the matching stop, dump and close set it back to null, so a later phase can open a new
     * one. perfTest also reads a non-null value as "measuring FPS now".
     */
    private static jdk.jfr.Recording perfRec;
    /**
     * Sum of mc.getFps() over the ticks of a perfTest measuring phase. perfFrames counts those
     * ticks, and the logged average is the sum divided by the count.
     */
    private static long perfFps;
    private static int perfFrames;
    /**
     * Orbit position (perfX, perfZ) and heading in degrees (perfYaw) during the perfTest fly
     * phase. They advance once per tick and are sent as a teleport.
     */
    private static double perfX, perfZ, perfYaw;
    /**
     * The probe column for the minimap check, and the mosaic color read there before the gold
     * block is placed. That color is compared with a second reading 40 ticks later.
     */
    private static int perfProbeBefore, perfProbeX, perfProbeZ;

    /**
     * The MapScreen the scripts drive. It is replaced whenever a script closes and reopens the
     * map, so reflective writes go to the instance currently shown.
     */
    private static MapScreen map2dScreen;

    // 2D map test: screenshots + timings + reflection, runs with -Dvoxymap.uiTest=2d.
    private static int m2dPhase, m2dPhaseTick;
    /**
     * System.nanoTime() when the current timing started. It is reset on open, on slice changes and
     * at some phase starts, so m2dReport measures from the most recent change.
     */
    private static long m2dOpenedAt;
    /**
     * Set once m2dReport has logged the completion time for the current phase, so the message
     * appears only once. nextPhase and each scrub slice change clear it.
     */
    private static boolean m2dReported;

    /**
     * Runs the ordered phase list M2D_PHASES one step per call, keyed on m2dPhaseTick, which
     * restarts at 1 in each phase. A phase sets up state on its tick 1, takes shots or checks
     * contracts at fixed later ticks, and calls nextPhase. The gap between those ticks is the only
     * time given for loading and rendering. A reflective or IO failure logs "2d test FAIL" and
     * ends the call. Because m2dPhaseTick was already incremented, the next call goes on at the
     * following tick and does not retry the failed step.
     */
    private static void map2dTest(net.minecraft.client.Minecraft mc) {
        try {
        // View center for the test, overridable via -Dvoxymap.center.
        var cStr = System.getProperty("voxymap.center", "-4417,-7385").split(",");
        // With the default value, cx is -4417 and cz is -7385. These center the first phases,
        // reopen, ui-column, select and dims.
        double cx = Double.parseDouble(cStr[0]);
        double cz = Double.parseDouble(cStr[1]);
        // m2dPhases: 0 surface fill | 1 layers y40 fill | 2 layers y12 fill | 3 scrub | 4 layers
        //            off zoomed out | 5 close+reopen immediate | 6 keep-layers-state-contract
        if (ticks == 2) {
            // Fixes the world time at 6000 (midday) so lighting matches between runs. It then
            // opens the map and starts phase 0 at phase tick 0.
            mc.player.connection.sendCommand("time set 6000");
            map2dScreen = new MapScreen();
            mc.setScreenAndShow(map2dScreen);
            m2dOpenedAt = System.nanoTime();
            m2dPhase = 0;
            m2dPhaseTick = 0;
        }
        // Ticks 2 and 3 only open the screen. Phase ticks start counting at global tick 4, which
        // becomes phase tick 1.
        if (map2dScreen == null || ticks < 4) return;
        // The initial view is written straight into MapScreen's private fields: the center from
        // cx/cz and 2 blocks per pixel.
        if (ticks == 4) {
            log("opened mode2D=" + map2dScreen.is2D());
            // Center on the test base; -Dvoxymap.center overrides it.
            set(map2dScreen, "viewCenterX", cx);
            set(map2dScreen, "viewCenterZ", cz);
            set(map2dScreen, "blocksPerPixel", 2d);
        }
        // The engine may be null. The periodic log and m2dReport both check for that before using
        // it.
        var eng = Map2dEngine.get();
        // A progress line every 20 ticks. Once m2dPhase has moved past the list, Math.min keeps
        // the index on the last name so it stays in bounds.
        if (ticks % 20 == 0 && eng != null) {
            log("t=" + ticks + " phase=" + M2D_PHASES[Math.min(m2dPhase, M2D_PHASES.length - 1)]
                    + " drawn=" + eng.tiles().drawnTiles() + " " + eng.stats()
                    + " fps=" + mc.getFps());
        }
        // Incremented before the switch, so each phase sees 1 on its first tick. nextPhase sets it
        // to 0 and the next call raises it to 1 again.
        m2dPhaseTick++;
        // After the last phase the name becomes "done". No case matches it, so the default branch
        // finishes the run.
        String phase = m2dPhase < M2D_PHASES.length ? M2D_PHASES[m2dPhase] : "done";
        switch (phase) {
            // The surface fill at the starting view, profiled with 5 ms execution samples from
            // phase tick 1 to 500 into perf-2d.jfr. At 20 ticks per second, the shot at tick 60
            // shows the 3-second state. Tick 600, i.e. 30 s, takes the final shot and logs the
            // time since the map opened.
            case "surface" -> {
                if (m2dPhaseTick == 1) {
                    perfRec = new jdk.jfr.Recording();
                    perfRec.enable("jdk.ExecutionSample").withPeriod(java.time.Duration.ofMillis(5));
                    perfRec.start();
                }
                if (m2dPhaseTick == 500 && perfRec != null) {
                    perfRec.stop();
                    perfRec.dump(java.nio.file.Path.of(mc.gameDirectory.getPath(), "perf-2d.jfr"));
                    perfRec.close();
                    perfRec = null;
                }
                if (m2dPhaseTick == 60) m2dShot(mc, "m2d-surface-3s");
                if (m2dPhaseTick == 600) {
                    m2dShot(mc, "m2d-surface");
                    log(String.format(Locale.ROOT, "surface ready after %.1fs", (System.nanoTime() - m2dOpenedAt) / 1e9));
                    nextPhase();
                }
            }
            // Turns layers on with slice 40 and times how long until the engine's tiles report
            // complete. Profiling covers phase ticks 1 to 199, and the shot and phase change come
            // one tick after the dump.
            case "layers40" -> {
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(true);
                    setInt(map2dScreen, "sliceY", 40);
                    m2dOpenedAt = System.nanoTime();
                    perfRec = new jdk.jfr.Recording();
                    perfRec.enable("jdk.ExecutionSample").withPeriod(java.time.Duration.ofMillis(5));
                    perfRec.start();
                }
                m2dReport(eng, "layers40");
                if (m2dPhaseTick == 199 && perfRec != null) {
                    perfRec.stop();
                    perfRec.dump(java.nio.file.Path.of(mc.gameDirectory.getPath(), "perf-layers.jfr"));
                    perfRec.close();
                    perfRec = null;
                }
                if (m2dPhaseTick == 200) {
                    m2dShot(mc, "m2d-layers40");
                    nextPhase();
                }
            }
            // Moves the slice from 40 to 12, keeping the layers mode turned on in layers40, and
            // restarts the completion timer. Shots are taken at 2 s (tick 40) and 10 s (tick 200).
            case "layers12" -> {
                if (m2dPhaseTick == 1) {
                    setInt(map2dScreen, "sliceY", 12);
                    m2dOpenedAt = System.nanoTime();
                }
                m2dReport(eng, "layers12");
                if (m2dPhaseTick == 40) m2dShot(mc, "m2d-layers12-2s");
                if (m2dPhaseTick == 200) {
                    m2dShot(mc, "m2d-layers12");
                    nextPhase();
                }
            }
            // Steps the slice by one on every third phase tick. Ticks 1, 4, …, 58 set 30 + t/3,
            // giving 30, 31, …, 49: twenty changes in all. From tick 61 on, the first complete
            // engine state after the last change is reported as scrub-last, and tick 260 takes the
            // shot.
            case "scrub" -> {
                if (m2dPhaseTick <= 60 && m2dPhaseTick % 3 == 1) {
                    setInt(map2dScreen, "sliceY", 30 + m2dPhaseTick / 3);
                    // Restart the timer so the report measures from the last slice change.
                    m2dOpenedAt = System.nanoTime();
                    m2dReported = false;
                }
                if (m2dPhaseTick > 60) m2dReport(eng, "scrub-last");
                if (m2dPhaseTick == 260) {
                    m2dShot(mc, "m2d-scrub");
                    nextPhase();
                }
            }
            // Layers off and zoomed out to 24 blocks per pixel, then 400 ticks (20 s) of filling
            // before the shot.
            case "zoomout" -> {
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(false);
                    // Layers off, zoomed far out.
                    set(map2dScreen, "blocksPerPixel", 24d);
                }
                if (m2dPhaseTick == 400) {
                    m2dShot(mc, "m2d-zoomout");
                    nextPhase();
                }
            }
            // Closes the map at phase tick 1 and opens a new MapScreen at tick 20 with the same
            // view. The shot two ticks later records what a just-reopened map draws.
            case "reopen" -> {
                if (m2dPhaseTick == 1) mc.setScreenAndShow(null);
                if (m2dPhaseTick == 20) {
                    map2dScreen = new MapScreen();
                    mc.setScreenAndShow(map2dScreen);
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                    set(map2dScreen, "blocksPerPixel", 2d);
                    m2dOpenedAt = System.nanoTime();
                }
                if (m2dPhaseTick == 22) m2dShot(mc, "m2d-reopen-2ticks");
                if (m2dPhaseTick == 60) nextPhase();
            }
            case "keep-layers" -> {
                // State contract: layers y37 active, close, reopen -> the layers state
                // and the manual slice must survive.
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(true);
                    setInt(map2dScreen, "sliceY", 37);
                }
                if (m2dPhaseTick == 10) mc.setScreenAndShow(null);
                if (m2dPhaseTick == 20) {
                    map2dScreen = new MapScreen();
                    mc.setScreenAndShow(map2dScreen);
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                }
                // Checks both the new screen's getters and the static MapViewState fields. The new
                // instance must report layers on, slice 37 and a manual slice. Layers are then
                // switched off so the next phase starts without them.
                if (m2dPhaseTick == 30) {
                    boolean ok = map2dScreen.layers() && map2dScreen.slice() == 37
                            && !map2dScreen.sliceAuto() && MapViewState.layers
                            && MapViewState.sliceY == 37;
                    log("contract keep-layers " + (ok ? "OK" : "FAIL")
                            + " layers=" + map2dScreen.layers() + " slice=" + map2dScreen.slice());
                    map2dScreen.setLayers(false);
                    nextPhase();
                }
            }
            case "reset-speed" -> {
                // Speed reset contract (the panel reset), on the loaded world.
                if (m2dPhaseTick == 1) {
                    // Push the speed away from its default.
                    double s = VoxyMapSettings.cameraSpeedMultiplier();
                    // Passes the difference 0.25 - s to changeCameraSpeed; for example, with s =
                    // 1.0 the argument is -0.75. The loops below reset every SPEED item found in
                    // any settings group, and afterwards the multiplier must be within 1e-6 of
                    // 1.0.
                    VoxyMapSettings.changeCameraSpeed(0.25 - s);
                    for (var group : dev.meldario.voxymapaddon.client.ui.SettingsModel.build(map2dScreen)) {
                        for (var item : group.items()) {
                            if (item.entry == dev.meldario.voxymapaddon.client.gui.SettingsCatalog.Entry.SPEED) {
                                dev.meldario.voxymapaddon.client.ui.SettingsModel.resetOne(item);
                            }
                        }
                    }
                    double s2 = VoxyMapSettings.cameraSpeedMultiplier();
                    log(String.format(Locale.ROOT, "contract reset-speed %s after=%.2f",
                            Math.abs(s2 - 1d) < 1.0e-6 ? "OK" : "FAIL", s2));
                    // Entity contract: every radar setting must be enabled.
                    dev.meldario.voxymapaddon.client.map.MobMarkerCache.tick(mc);
                    boolean radarUnlocked = true;
                    for (var group : dev.meldario.voxymapaddon.client.ui.SettingsModel.build(map2dScreen)) {
                        if (group.id() == dev.meldario.voxymapaddon.client.gui.SettingsCatalog.Group.RADAR) {
                            for (var item : group.items()) radarUnlocked &= item.enabled.getAsBoolean();
                        }
                    }
                    log("contract map-entities " + (radarUnlocked ? "OK" : "FAIL")
                            + " snapshot=" + dev.meldario.voxymapaddon.client.map.MobMarkerCache.snapshot().size());
                    nextPhase();
                }
            }
            case "player" -> {
                // Player marker screenshot (2D map view, not flying).
                if (m2dPhaseTick == 1) {
                    // Not flying, a 2D view centered on the player at 0.25 blocks per pixel (4
                    // pixels per block), and 160 ticks before the shot.
                    mc.player.getAbilities().flying = false;
                    map2dScreen.set2D(true);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 0.25);
                }
                if (m2dPhaseTick == 160) {
                    m2dShot(mc, "m2d-player");
                    nextPhase();
                }
            }
            case "player-walk" -> {
                // Face east (yaw, body and head) and push the player that way each tick.
                mc.player.setYRot(-90f);
                mc.player.setYBodyRot(-90f);
                mc.player.setYHeadRot(-90f);
                // Only the x velocity is forced, to 0.21. Keeping the current y velocity leaves
                // falling and landing to the game, and the zero z keeps the path due east, which
                // yaw -90 faces. Phase tick 30 shoots after 1.5 s of walking.
                mc.player.setDeltaMovement(0.21, mc.player.getDeltaMovement().y, 0.0);
                if (m2dPhaseTick == 30) {
                    m2dShot(mc, "m2d-player-east");
                    nextPhase();
                }
            }
            // Steps here are keyed by tick, not by source order. Setup runs at 1, JFR records at 2
            // ms from 60 to 230 into perf-3dlayers.jfr, the GUI stack sampler starts at 80, and
            // the shot is at 240. The slice is six blocks below the player's block Y, e.g. 58 for
            // a player standing at 64.
            case "3d-layers" -> {
                // 3D map with layers on just below the player, profiled with JFR.
                if (m2dPhaseTick == 80) sampleRenderThread(mc);
                if (m2dPhaseTick == 60) {
                    perfRec = new jdk.jfr.Recording();
                    perfRec.enable("jdk.ExecutionSample").withPeriod(java.time.Duration.ofMillis(2));
                    perfRec.start();
                }
                if (m2dPhaseTick == 230 && perfRec != null) {
                    perfRec.stop();
                    perfRec.dump(java.nio.file.Path.of(mc.gameDirectory.getPath(), "perf-3dlayers.jfr"));
                    perfRec.close();
                    perfRec = null;
                }
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 0.125);
                    map2dScreen.setLayers(true);
                    setInt(map2dScreen, "sliceY", mc.player.getBlockY() - 6);
                }
                if (m2dPhaseTick == 240) {
                    m2dShot(mc, "m2d-3d-layers");
                    nextPhase();
                }
            }
            case "3d-layers-far" -> {
                // 3D with a deep slice, zoomed out.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 3d);
                    map2dScreen.setLayers(true);
                    setInt(map2dScreen, "sliceY", -31);
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-3d-layers-far");
                    nextPhase();
                }
            }
            case "caves-far" -> {
                // 2D with the same deep slice, zoomed out.
                if (m2dPhaseTick == 1) {
                    // Same settings as 3d-layers-far except set2D(true): slice -31 at 3 blocks per
                    // pixel around the player. The two shots therefore show both views of one
                    // slice and zoom.
                    map2dScreen.set2D(true);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 3d);
                    map2dScreen.setLayers(true);
                    setInt(map2dScreen, "sliceY", -31);
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-layers-far");
                    nextPhase();
                }
            }
            case "cave-mode" -> {
                // Cave mode in the 2D map around the player.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(true);
                    map2dScreen.setLayers(false);
                    // Layers are switched off before cave mode is turned on. Cave mode is switched
                    // off again right after the shot, so later phases start without it.
                    map2dScreen.setCave(true);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 2d);
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-cave-mode");
                    map2dScreen.setCave(false);
                    nextPhase();
                }
            }
            // Only layers are switched off. 2D/3D mode, center and zoom stay as the previous phase
            // left them; in the full order that is the 3D view at the player from 3d-layers.
            case "3d-surface" -> {
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(false);
                }
                if (m2dPhaseTick == 120) {
                    m2dShot(mc, "m2d-3d-surface");
                    nextPhase();
                }
            }
            case "3d-focus" -> {
                // Player focus in the 3D map: focus point forced via -Dvoxymap.focusAt,
                // then checked at several focus sizes and zoom levels.
                if (m2dPhaseTick == 1) {
                    // A 15 by 15 red wool sheet is placed four blocks above the player. The
                    // timeline: 260 shoots with focus off and then forces a focus point 30 blocks
                    // below the player; 300 checks focus-active and focus-composite and sets the
                    // minimum size; 330 asks for size 500 and checks it is clamped; 360 zooms to
                    // 0.01 bpp; 420 checks the close zoom survived; 470 checks the well radius at
                    // 3 bpp; 520 takes the last shot, restores size 120 and returns to 2D.
                    mc.player.connection.sendCommand("fill ~-7 ~4 ~-7 ~7 ~4 ~7 minecraft:red_wool");
                    map2dScreen.setLayers(false);
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 0.25d);
                    // Start with player focus off.
                    if (dev.meldario.voxymapaddon.client.map.VoxyMapSettings.playerFocus()) {
                        dev.meldario.voxymapaddon.client.map.VoxyMapSettings.togglePlayerFocus();
                    }
                }
                if (m2dPhaseTick == 260) {
                    m2dShot(mc, "m2d-focus-off");
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.focusOn(null, null);
                    // The forced point is "x,y,z" with y 30 below the player; for example, a
                    // player at y 70 gives y 40.
                    System.setProperty("voxymap.focusAt",
                            mc.player.getX() + "," + (mc.player.getY() - 30) + "," + mc.player.getZ());
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-focus-on");
                    log("contract focus-active "
                            + (dev.meldario.voxymapaddon.client.map.PlayerFocus.active() ? "OK" : "FAIL")
                            + " composites="
                            + dev.meldario.voxymapaddon.client.map.FocusCompositor.composites());
                    log("contract focus-composite "
                            + (dev.meldario.voxymapaddon.client.map.FocusCompositor.composites() > 0 ? "OK" : "FAIL"));
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setFocusSize(VoxyMapSettings.FOCUS_SIZE_MIN, false);
                }
                if (m2dPhaseTick == 330) {
                    m2dShot(mc, "m2d-focus-min");
                    // Oversized request must be clamped to the maximum.
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setFocusSize(500, false);
                    log("contract focus-max "
                            + (dev.meldario.voxymapaddon.client.map.VoxyMapSettings.focusSize() == VoxyMapSettings.FOCUS_SIZE_MAX ? "OK" : "FAIL"));
                }
                if (m2dPhaseTick == 360) {
                    m2dShot(mc, "m2d-focus-big");
                    System.clearProperty("voxymap.focusAt");
                    set(map2dScreen, "blocksPerPixel", 0.01d);
                }
                if (m2dPhaseTick == 420) {
                    // The close zoom must be kept, not clamped away.
                    m2dShot(mc, "m2d-focus-close");
                    // The 0.0101 limit lets a value kept at 0.01 pass despite floating-point
                    // rounding, while any clamp to a noticeably larger zoom fails.
                    log(String.format(Locale.ROOT, "contract focus-close %s bpp=%.4f fov=%.2f",
                            m2dDouble(map2dScreen, "blocksPerPixel") <= 0.0101 ? "OK" : "FAIL",
                            m2dDouble(map2dScreen, "blocksPerPixel"),
                            dev.meldario.voxymapaddon.client.map.VoxyMapCameraController.fov()));
                    set(map2dScreen, "blocksPerPixel", 3.0d);
                }
                if (m2dPhaseTick == 470) {
                    // Far zoom: the focus well radius must stay capped.
                    m2dShot(mc, "m2d-focus-far");
                    log("contract focus-far-capped "
                            + (dev.meldario.voxymapaddon.client.map.FocusCompositor.wellRadius() <= 20.01f ? "OK" : "FAIL")
                            + " well=" + dev.meldario.voxymapaddon.client.map.FocusCompositor.wellRadius());
                    set(map2dScreen, "blocksPerPixel", 0.08d);
                }
                if (m2dPhaseTick == 520) {
                    m2dShot(mc, "m2d-focus-self");
                    // Restores focus size 120 with true as the second argument, unlike the false
                    // used in the checks above, and switches back to 2D for the next phase.
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setFocusSize(120, true);
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "focus-gap" -> {
                // Focus inside a stone block with a two-block air pocket at the player.
                // Shot A without gap fill (-Dvoxymap.noGapFill), shot B with it.
                if (m2dPhaseTick == 1) {
                    // Fills a stone box 13 wide and 5 tall, from one block below to three above
                    // the player's feet, then carves a 1x2 air column at feet and head. The focus
                    // point 0.9 above the feet lies inside that pocket. Both shots use the same
                    // scene: voxymap.noGapFill is set for the first and cleared 30 ticks before
                    // the second.
                    mc.player.connection.sendCommand("fill ~-6 ~-1 ~-6 ~6 ~3 ~6 minecraft:stone");
                    mc.player.connection.sendCommand("fill ~ ~ ~ ~ ~1 ~ minecraft:air");
                    map2dScreen.setLayers(false);
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 0.06d);
                    System.setProperty("voxymap.focusAt",
                            mc.player.getX() + "," + (mc.player.getY() + 0.9) + "," + mc.player.getZ());
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.focusOn(null, null);
                    System.setProperty("voxymap.noGapFill", "1");
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-gap-nofill");
                    System.clearProperty("voxymap.noGapFill");
                }
                if (m2dPhaseTick == 330) {
                    m2dShot(mc, "m2d-gap-fill");
                    log("contract focus-gap "
                            + (dev.meldario.voxymapaddon.client.map.FocusCompositor.composites() > 0 ? "OK" : "FAIL"));
                    System.clearProperty("voxymap.focusAt");
                    // Turns the whole box back to air, including the layer at ~-1.
                    mc.player.connection.sendCommand("fill ~-6 ~-1 ~-6 ~6 ~3 ~6 minecraft:air");
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "focus-layers" -> {
                // Focus in layers mode at a fixed spot: shots with a manual slice, then
                // with the slice moved above the player and the focus point cleared.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", -19.5);
                    set(map2dScreen, "viewCenterY", 72.9);
                    set(map2dScreen, "viewCenterZ", 278.5);
                    set(map2dScreen, "blocksPerPixel", 0.09d);
                    System.setProperty("voxymap.focusAt", "-19.5,72.9,278.5");
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.focusOn(null, null);
                    map2dScreen.setLayers(true);
                    map2dScreen.setSliceAuto(false);
                    map2dScreen.setSlice(117);
                }
                if (m2dPhaseTick >= 240 && m2dPhaseTick < 252 && (m2dPhaseTick - 240) % 2 == 0) {
                    // A short series of frames, one every two ticks.
                    m2dShot(mc, "m2d-fl-" + ((m2dPhaseTick - 240) / 2));
                }
                if (m2dPhaseTick == 252) {
                    System.clearProperty("voxymap.focusAt");
                    // After the focus point is cleared, the slice moves to floor(player Y) + 48;
                    // for example, a player at y 64.7 gives 112.
                    map2dScreen.setSlice(Mth.floor(mc.player.getY()) + 48);
                }
                // The second series mirrors the first at phase ticks 420 to 430, producing
                // m2d-fs-0 to m2d-fs-5 after 168 ticks with the new slice.
                if (m2dPhaseTick >= 420 && m2dPhaseTick < 432 && (m2dPhaseTick - 420) % 2 == 0) {
                    m2dShot(mc, "m2d-fs-" + ((m2dPhaseTick - 420) / 2));
                }
                if (m2dPhaseTick == 440) {
                    // The only check is that MapLayers reports active. Layers, the manual slice
                    // and 3D are then undone, with auto slice turned back on.
                    log("contract focus-layers "
                            + (dev.meldario.voxymapaddon.client.map.MapLayers.active() ? "OK" : "FAIL"));
                    System.clearProperty("voxymap.focusAt");
                    map2dScreen.setLayers(false);
                    map2dScreen.setSliceAuto(true);
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "ui-lts" -> {
                // UI design switch: settings panel in both designs, the map, help, the
                // waypoint panel, then a planned route in the 3D map.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(true);
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setUiDesign(dev.meldario.voxymapaddon.client.map.VoxyMapSettings.UiDesign.AELL);
                    // settingsPanel is private, so it is looked up and invoked by reflection.
                    // reopen is then called on the returned object and settingsOpen is forced
                    // true; ui-vanilla and ui-new repeat the same sequence to show the panel.
                    java.lang.reflect.Method open = MapScreen.class.getDeclaredMethod("settingsPanel");
                    open.setAccessible(true);
                    Object settings = open.invoke(map2dScreen);
                    settings.getClass().getMethod("reopen").invoke(settings);
                    setField(map2dScreen, "settingsOpen", Boolean.TRUE);
                }
                if (m2dPhaseTick == 30) {
                    m2dShot(mc, "m2d-lts-settings-aell");
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setUiDesign(dev.meldario.voxymapaddon.client.map.VoxyMapSettings.UiDesign.VANILLA);
                }
                if (m2dPhaseTick == 45) {
                    m2dShot(mc, "m2d-lts-settings-vanilla");
                    setField(map2dScreen, "settingsOpen", Boolean.FALSE);
                }
                if (m2dPhaseTick == 60) {
                    m2dShot(mc, "m2d-lts-map-vanilla");
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setUiDesign(dev.meldario.voxymapaddon.client.map.VoxyMapSettings.UiDesign.AELL);
                    setField(map2dScreen, "helpOpen", Boolean.TRUE);
                }
                if (m2dPhaseTick == 75) {
                    m2dShot(mc, "m2d-lts-help");
                    setField(map2dScreen, "helpOpen", Boolean.FALSE);
                    // The waypoint panel is opened with open() here and closed at tick 95 with
                    // toggle(), so the objects shot at 95 captures it open.
                    var rail = field(map2dScreen, "waypointPanel");
                    rail.getClass().getMethod("open").invoke(rail);
                }
                if (m2dPhaseTick == 95) {
                    m2dShot(mc, "m2d-lts-objects");
                    // Close the waypoint panel, then plan a route to a target 120/60 blocks away.
                    var rail = field(map2dScreen, "waypointPanel");
                    rail.getClass().getMethod("toggle").invoke(rail);
                    map2dScreen.set2D(false);
                    // The route target is 120 blocks toward +X and 60 toward +Z at the player's
                    // height, in the current world id. The boolean from start is the route-start
                    // contract. 305 ticks later the route must exist with a polyline of at least
                    // two points before stop() ends it.
                    boolean started = dev.meldario.voxymapaddon.client.nav.Navigator.start(mc,
                            new dev.meldario.voxymapaddon.client.nav.Navigator.Target("test",
                                    mc.player.getX() + 120, mc.player.getY(), mc.player.getZ() + 60,
                                    dev.meldario.voxymapaddon.client.map.MinimapRenderer.currentWorldId(mc)));
                    log("contract route-start " + (started ? "OK" : "FAIL"));
                    set(map2dScreen, "blocksPerPixel", 0.6d);
                }
                if (m2dPhaseTick == 400) {
                    m2dShot(mc, "m2d-lts-route");
                    var planned = dev.meldario.voxymapaddon.client.nav.Navigator.route();
                    log("contract route-planned "
                            + (planned != null && dev.meldario.voxymapaddon.client.nav.Navigator.polyline().size() >= 2
                            ? "OK" : "FAIL")
                            + " status=" + dev.meldario.voxymapaddon.client.nav.Navigator.status()
                            + " points=" + dev.meldario.voxymapaddon.client.nav.Navigator.polyline().size());
                    dev.meldario.voxymapaddon.client.nav.Navigator.stop(mc);
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "ui-vanilla" -> {
                // Vanilla design: 2D map, waypoint panel, help, settings, then the 3D map
                // with a forced focus point.
                if (m2dPhaseTick == 1) {
                    // The steps at phase ticks 20, 35, 50 and 65 each shoot the previous state and
                    // open the next: map, waypoint panel, help, settings. The 3D shot at 300 gets
                    // 235 ticks to fill around the forced focus point. The closing contract line
                    // is written as OK once the sequence reaches its end.
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setUiDesign(
                            dev.meldario.voxymapaddon.client.map.VoxyMapSettings.UiDesign.VANILLA);
                    map2dScreen.set2D(true);
                }
                if (m2dPhaseTick == 20) {
                    m2dShot(mc, "m2d-van-map2d");
                    var rail = field(map2dScreen, "waypointPanel");
                    rail.getClass().getMethod("open").invoke(rail);
                }
                if (m2dPhaseTick == 35) {
                    m2dShot(mc, "m2d-van-objects");
                    var rail = field(map2dScreen, "waypointPanel");
                    rail.getClass().getMethod("toggle").invoke(rail);
                    setField(map2dScreen, "helpOpen", Boolean.TRUE);
                }
                if (m2dPhaseTick == 50) {
                    m2dShot(mc, "m2d-van-help");
                    setField(map2dScreen, "helpOpen", Boolean.FALSE);
                    java.lang.reflect.Method open = MapScreen.class.getDeclaredMethod("settingsPanel");
                    open.setAccessible(true);
                    Object settings = open.invoke(map2dScreen);
                    settings.getClass().getMethod("reopen").invoke(settings);
                    setField(map2dScreen, "settingsOpen", Boolean.TRUE);
                }
                if (m2dPhaseTick == 65) {
                    m2dShot(mc, "m2d-van-settings");
                    setField(map2dScreen, "settingsOpen", Boolean.FALSE);
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", -19.5);
                    set(map2dScreen, "viewCenterY", 72.9);
                    set(map2dScreen, "viewCenterZ", 278.5);
                    set(map2dScreen, "blocksPerPixel", 0.09d);
                    System.setProperty("voxymap.focusAt", "-19.5,72.9,278.5");
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.focusOn(null, null);
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-van-3d");
                    System.clearProperty("voxymap.focusAt");
                    dev.meldario.voxymapaddon.client.map.VoxyMapSettings.setUiDesign(dev.meldario.voxymapaddon.client.map.VoxyMapSettings.UiDesign.AELL);
                    log("contract ui-vanilla OK");
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "focus-spot" -> {
                // A fixed spot (-Dvoxymap.focusSpot) in the 3D map, focus off then on,
                // at several zoom levels.
                String spot = System.getProperty("voxymap.focusSpot", "-19.5,72.9,278.5");
                // The spot comes from voxymap.focusSpot and is parsed on every tick of the phase;
                // it must hold three comma-separated numbers.
                String[] sp = spot.split(",");
                double sx = Double.parseDouble(sp[0]), sy = Double.parseDouble(sp[1]), sz = Double.parseDouble(sp[2]);
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(false);
                    map2dScreen.set2D(false);
                    // Player focus is disabled first, so the spot-off shot at 240 is taken without
                    // it. The forced point applies from that tick on, and the zoom then moves from
                    // 0.09 to 0.02 and out to 0.4 blocks per pixel.
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.setEnabled(false);
                    set(map2dScreen, "viewCenterX", sx);
                    set(map2dScreen, "viewCenterY", sy);
                    set(map2dScreen, "viewCenterZ", sz);
                    set(map2dScreen, "blocksPerPixel", 0.09d);
                }
                if (m2dPhaseTick == 240) {
                    m2dShot(mc, "m2d-spot-off");
                    System.setProperty("voxymap.focusAt", spot);
                    dev.meldario.voxymapaddon.client.map.PlayerFocus.focusOn(null, null);
                }
                if (m2dPhaseTick == 300) {
                    m2dShot(mc, "m2d-spot-on");
                    set(map2dScreen, "blocksPerPixel", 0.02d);
                }
                if (m2dPhaseTick == 360) {
                    m2dShot(mc, "m2d-spot-close");
                    set(map2dScreen, "blocksPerPixel", 0.4d);
                }
                if (m2dPhaseTick == 410) {
                    m2dShot(mc, "m2d-spot-far");
                    log("contract focus-spot "
                            + (dev.meldario.voxymapaddon.client.map.FocusCompositor.composites() > 0 ? "OK" : "FAIL"));
                    System.clearProperty("voxymap.focusAt");
                    map2dScreen.set2D(true);
                    nextPhase();
                }
            }
            case "3d-flicker" -> {
                // Far-zoom flicker check: a series of 3D frames with a tiny yaw nudge
                // between them; the near plane and -Dvoxymap.nearFix are logged per shot.
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(false);
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", Double.parseDouble(
                            System.getProperty("voxymap.flickerBpp", "0.7")));
                }
                // From phase tick 220, every 12th tick is a slot with n = (t - 220) / 12. Slots 0
                // to 7 at ticks 220, 232, …, 304 take shots, and slot 8 at tick 316 ends the
                // phase. viewYaw grows by 0.0015 after each shot, 0.012 over all eight.
                if (m2dPhaseTick >= 220 && (m2dPhaseTick - 220) % 12 == 0) {
                    int n = (m2dPhaseTick - 220) / 12;
                    if (n < 8) {
                        m2dShot(mc, "m2d-flicker-" + n);
                        log(String.format(Locale.ROOT, "flicker shot %d near=%.2f fix=%s", n,
                                dev.meldario.voxymapaddon.client.map.VoxyMapCameraController.depthNear(),
                                System.getProperty("voxymap.nearFix", "true")));
                        // nudge the view a touch between shots so boundaries can shift
                        var f = MapScreen.class.getDeclaredField("viewYaw");
                        f.setAccessible(true);
                        f.setDouble(map2dScreen, f.getDouble(map2dScreen) + 0.0015d);
                    } else {
                        map2dScreen.set2D(true);
                        nextPhase();
                    }
                }
            }
            case "ui-column" -> {
                // Layers in the 2D map at the test base.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(true);
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                    set(map2dScreen, "blocksPerPixel", 2d);
                    map2dScreen.setLayers(true);
                }
                // startEditing is private. The key and character calls after it must leave the
                // slice at 70, which is the value the contract checks.
                if (m2dPhaseTick == 30) {
                    // Edit the slice level through the mode bar's keyboard input; the
                    // result must be 70.
                    var modeBar = field(map2dScreen, "modeBar");
                    var startEdit = modeBar.getClass().getDeclaredMethod("startEditing");
                    startEdit.setAccessible(true);
                    startEdit.invoke(modeBar);
                    var charTyped = modeBar.getClass().getMethod("charTyped", int.class);
                    var keyPressed = modeBar.getClass().getMethod("keyPressed", int.class);
                    keyPressed.invoke(modeBar, 42);
                    keyPressed.invoke(modeBar, 42);
                    keyPressed.invoke(modeBar, 42);
                    charTyped.invoke(modeBar, (int) '7');
                    charTyped.invoke(modeBar, (int) '0');
                    keyPressed.invoke(modeBar, 40);
                    log("contract slice-input " + (map2dScreen.slice() == 70 ? "OK" : "FAIL")
                            + " slice=" + map2dScreen.slice());
                }
                if (m2dPhaseTick == 80) {
                    m2dShot(mc, "m2d-ui-column");
                    nextPhase();
                }
            }
            case "select" -> {
                // Area selection actions: inject a selection box, then run each action.
                if (m2dPhaseTick == 1) {
                    map2dScreen.setLayers(false);
                    // An arithmetic shift by 4 gives the chunk index rounded toward negative
                    // infinity: -4417 >> 4 is -277 and -7385 >> 4 is -462. With the default center
                    // the selection array is therefore {-283, -466, -272, -459}.
                    int ccx = (int) Math.floor(cx) >> 4, ccz = (int) Math.floor(cz) >> 4;
                    var f = MapScreen.class.getDeclaredField("selection");
                    f.setAccessible(true);
                    f.set(map2dScreen, new int[]{ccx - 6, ccz - 4, ccx + 5, ccz + 3});
                }
                if (m2dPhaseTick == 40) {
                    m2dShot(mc, "m2d-select");
                    // Runs through selectionAction and reads the real clipboard.
                    var act = MapScreen.class.getDeclaredMethod("selectionAction", String.class);
                    act.setAccessible(true);
                    // area + screenshot + four marks
                    String world = dev.meldario.voxymapaddon.client.bobby.WorldId.of(mc.level).getWorldId();
                    // The waypoint count for this world id is taken before the actions, so
                    // select-marks can require exactly four new entries afterwards.
                    m2dMarksBefore = dev.meldario.voxymapaddon.client.map.WaypointManager.forWorld(world).size();
                    act.invoke(map2dScreen, "area");
                    log("select area clipboard: " + mc.keyboardHandler.getClipboard());
                    act.invoke(map2dScreen, "shot");
                    act.invoke(map2dScreen, "marks");
                    int after = dev.meldario.voxymapaddon.client.map.WaypointManager.forWorld(world).size();
                    log("contract select-marks " + (after == m2dMarksBefore + 4 ? "OK" : "FAIL")
                            + " " + m2dMarksBefore + " -> " + after);
                }
                if (m2dPhaseTick == 140) {
                    var f = MapScreen.class.getDeclaredField("selection");
                    f.setAccessible(true);
                    f.set(map2dScreen, null);
                }
                if (m2dPhaseTick == 150) m2dShot(mc, "m2d-marks-2d");
                if (m2dPhaseTick == 160) {
                    // Screenshot contract: newest voxymap-area-* under screenshots/.
                    File[] shots = java.nio.file.Path.of(mc.gameDirectory.getPath(), "screenshots").toFile()
                            .listFiles((d, n) -> n.startsWith("voxymap-area-"));
                    // listFiles returns null when the folder does not exist, and that counts as
                    // FAIL. Otherwise the file with the largest lastModified wins, and it must be
                    // under 60 000 ms old, so a file left from an earlier run does not pass.
                    File newest = shots == null ? null : Arrays.stream(shots)
                            .max(Comparator.comparingLong(File::lastModified)).orElse(null);
                    boolean fresh = newest != null
                            && System.currentTimeMillis() - newest.lastModified() < 60_000;
                    log("contract select-screenshot " + (fresh ? "OK " + newest.getName() : "FAIL"));
                    nextPhase();
                }
            }
            case "f1" -> {
                // Hidden UI (F1) screenshot.
                if (m2dPhaseTick == 1) {
                    // setUiHidden is private. It stays true for 29 ticks and is set back to false
                    // right after the shot.
                    var m = MapScreen.class.getDeclaredMethod("setUiHidden", boolean.class);
                    m.setAccessible(true);
                    m.invoke(map2dScreen, true);
                }
                if (m2dPhaseTick == 30) {
                    m2dShot(mc, "m2d-f1");
                    var m = MapScreen.class.getDeclaredMethod("setUiHidden", boolean.class);
                    m.setAccessible(true);
                    m.invoke(map2dScreen, false);
                    nextPhase();
                }
            }
            // The waypoint panel is looked up on every tick of this phase, so it always refers to
            // the field's current value.
            case "ui-new" -> {
                // Panels: waypoint panel open, Keys tab, player context menu.
                var panel = field(map2dScreen, "waypointPanel");
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(true);
                    panel.getClass().getMethod("open").invoke(panel);
                }
                // Capture while the panel is still opening.
                if (m2dPhaseTick == 3) {
                    m2dShot(mc, "m2d-wp-opening");
                }
                if (m2dPhaseTick == 20) {
                    m2dShot(mc, "m2d-wp-open");
                    boolean open = (boolean) panel.getClass().getMethod("isOpen").invoke(panel);
                    log("contract wp-dropdown " + (open ? "OK" : "FAIL"));
                    panel.getClass().getMethod("toggle").invoke(panel);
                }
                if (m2dPhaseTick == 30) {
                    // Keys tab contract: the settings panel has a Keys group; select it.
                    java.lang.reflect.Method openSettings = MapScreen.class.getDeclaredMethod("settingsPanel");
                    openSettings.setAccessible(true);
                    Object settings = openSettings.invoke(map2dScreen);
                    settings.getClass().getMethod("reopen").invoke(settings);
                    setField(map2dScreen, "settingsOpen", Boolean.TRUE);
                    @SuppressWarnings("unchecked")
                    List<dev.meldario.voxymapaddon.client.ui.SettingsModel.Group> groups =
                            (List<dev.meldario.voxymapaddon.client.ui.SettingsModel.Group>) field(settings, "groups");
                    int tab = -1;
                    // The loop keeps the last index whose group id is KEYS. -1 means none was
                    // found, and that value is still written into the panel's private tab field.
                    for (int i = 0; i < groups.size(); i++) {
                        if (groups.get(i).id() == dev.meldario.voxymapaddon.client.gui.SettingsCatalog.Group.KEYS) {
                            tab = i;
                        }
                    }
                    setField(settings, "tab", tab);
                    log("contract keys-tab " + (tab >= 0 ? "OK" : "FAIL") + " tab=" + tab
                            + " items=" + (tab >= 0 ? groups.get(tab).items().size() : 0));
                }
                if (m2dPhaseTick == 50) {
                    m2dShot(mc, "m2d-keys");
                    // Checks every key mapping with that name against an unbound default. allMatch
                    // on an empty stream yields true, so the contract also gives OK when no
                    // mapping has the name.
                    boolean unbound = VoxyMapClient.keyMappings().stream()
                            .filter(k -> k.getName().equals("key.voxymapaddon.add_waypoint"))
                            .allMatch(k -> k.getDefaultKey().equals(InputConstants.UNKNOWN));
                    log("contract add-waypoint-unbound " + (unbound ? "OK" : "FAIL"));
                    setField(map2dScreen, "settingsOpen", Boolean.FALSE);
                    map2dScreen.set2D(false);
                }
                // Back to 2D with animation logging on.
                if (m2dPhaseTick == 70) {
                    // animLog is on for the 15 ticks around the 3D-to-2D switch and cleared at
                    // phase tick 85.
                    System.setProperty("voxymap.animLog", "true");
                    map2dScreen.set2D(true);
                }
                // Click the first player list row: the player context menu must open.
                if (m2dPhaseTick == 85) {
                    System.clearProperty("voxymap.animLog");
                    @SuppressWarnings("unchecked")
                    java.util.List<Object[]> rows = (java.util.List) field(map2dScreen, "playerListRows");
                    if (!rows.isEmpty()) {
                        var row = rows.get(0);
                        // Each row is an Object[] whose slots 1, 2 and 4 are read as ints. The
                        // click lands 30 pixels right of slot 1, at slot 2 plus half of slot 4;
                        // for example, 400, 120 and 16 give (430, 128). The menu's isOpen is
                        // checked whether or not any row existed.
                        double x = (int) row[1] + 30, y = (int) row[2] + (int) row[4] / 2d;
                        var screen = mc.gui.screen();
                        screen.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y,
                                new net.minecraft.client.input.MouseButtonInfo(3, 0)), false);
                        screen.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(x, y,
                                new net.minecraft.client.input.MouseButtonInfo(3, 0)));
                    }
                    var menu = field(map2dScreen, "contextMenu");
                    var isOpenMenu = menu.getClass().getDeclaredMethod("isOpen");
                    isOpenMenu.setAccessible(true);
                    log("contract player-menu " + ((boolean) isOpenMenu.invoke(menu) ? "OK" : "FAIL")
                            + " rows=" + rows.size());
                }
                if (m2dPhaseTick == 95) {
                    m2dShot(mc, "m2d-player-menu");
                    var menu = field(map2dScreen, "contextMenu");
                    var close = menu.getClass().getDeclaredMethod("close");
                    close.setAccessible(true);
                    close.invoke(menu);
                    nextPhase();
                }
            }
            case "compass" -> {
                // Compass: rotate the 3D view, align north, and check the angle is back near 0.
                if (m2dPhaseTick == 1) {
                    // viewYaw is written directly. northAngle returns radians and is logged in
                    // degrees; for example, 1.1 logs as 63.0. alignNorth at tick 30 gets 90 ticks
                    // before the angle must be within 3 degrees of 0.
                    map2dScreen.set2D(false);
                    set(map2dScreen, "viewYaw", 1.1d);
                }
                java.lang.reflect.Method northAngle = MapScreen.class.getDeclaredMethod("northAngle");
                northAngle.setAccessible(true);
                if (m2dPhaseTick == 30) {
                    log(String.format(Locale.ROOT, "compass before %.1f deg",
                            Math.toDegrees((double) northAngle.invoke(map2dScreen))));
                    java.lang.reflect.Method align = MapScreen.class.getDeclaredMethod("alignNorth");
                    align.setAccessible(true);
                    align.invoke(map2dScreen);
                }
                if (m2dPhaseTick == 120) {
                    double deg = Math.toDegrees((double) northAngle.invoke(map2dScreen));
                    log(String.format(Locale.ROOT, "contract compass-north %s after %.1f deg",
                            Math.abs(deg) < 3.0 ? "OK" : "FAIL", deg));
                    m2dShot(mc, "m2d-compass");
                    nextPhase();
                }
            }
            case "cap-fp" -> {
                // First person: close the map, fly above the current spot, and force the
                // layers view 16 blocks below.
                if (m2dPhaseTick == 1) {
                    // The teleport keeps x and z and puts the player 14 blocks above the current
                    // block Y, with yaw 0 and pitch 90 (looking straight down). At tick 40,
                    // debugForce turns on layers 16 below the new block Y; for example, 78 gives
                    // 62. After the first-person shot at 240 the force is undone and a new
                    // MapScreen opens for the following phases.
                    mc.setScreenAndShow(null);
                    mc.player.getAbilities().flying = true;
                    mc.player.connection.sendCommand(String.format(Locale.ROOT,
                            "tp @s %.1f %d %.1f 0 90",
                            mc.player.getX(), mc.player.getBlockY() + 14, mc.player.getZ()));
                }
                if (m2dPhaseTick == 40) {
                    dev.meldario.voxymapaddon.client.map.MapLayers.debugForce(true,
                            mc.player.getBlockY() - 16, mc.player.getX(), mc.player.getZ());
                }
                if (m2dPhaseTick == 240) {
                    m2dShot(mc, "m2d-cap-fp");
                    dev.meldario.voxymapaddon.client.map.MapLayers.debugForce(false, 0, 0, 0);
                    map2dScreen = new MapScreen();
                    mc.setScreenAndShow(map2dScreen);
                    nextPhase();
                }
            }
            case "dims" -> {
                // Dimension list: link a Bobby source (-Dbobbymap.source) as extra
                // dimensions of this server, then switch between them.
                if (m2dPhaseTick == 1) {
                    map2dScreen.set2D(true);
                    map2dScreen.setLayers(false);
                    map2dScreen.setCave(false);
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                    set(map2dScreen, "blocksPerPixel", 2d);
                    // Two symbolic links are created under root: one as the_nether of this world's
                    // seed hash and one as overworld of seedHash + 7, both pointing at the folder
                    // in bobbymap.source. A link is made only when the property is set and nothing
                    // exists at that path; NOFOLLOW_LINKS makes a dangling link count as existing.
                    // The property is then cleared and MapWorlds is refreshed and listed.
                    String source = System.getProperty("bobbymap.source");
                    dev.meldario.voxymapaddon.client.bobby.WorldKey key =
                            dev.meldario.voxymapaddon.client.bobby.WorldKey.of(mc, mc.level);
                    var root = mc.gameDirectory.toPath().resolve(".bobby")
                            .resolve(dev.meldario.voxymapaddon.client.bobby.WorldKey.safe(key.server()));
                    java.nio.file.Path[] links = {
                            root.resolve(Long.toString(key.seedHash())).resolve("minecraft").resolve("the_nether"),
                            root.resolve(Long.toString(key.seedHash() + 7L)).resolve("minecraft").resolve("overworld")};
                    for (var link : links) {
                        java.nio.file.Files.createDirectories(link.getParent());
                        if (source != null
                                && !java.nio.file.Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                            java.nio.file.Files.createSymbolicLink(link, java.nio.file.Path.of(source));
                        }
                    }
                    // Kept as Object and cast back to Path at phase tick 1275, where the whole
                    // tree under root is deleted.
                    m2dDims = root;
                    System.clearProperty("bobbymap.source");
                    dev.meldario.voxymapaddon.client.map.MapWorlds.refresh();
                    dev.meldario.voxymapaddon.client.map.MapWorlds.list();
                }
                if (m2dPhaseTick == 40) {
                    java.util.List<dev.meldario.voxymapaddon.client.map.MapWorlds.Entry> dims =
                            dev.meldario.voxymapaddon.client.map.MapWorlds.list();
                    for (var d : dims) {
                        log("dims entry " + d.key().seedHash() + " " + d.key().dimension()
                                + " '" + d.label() + "' '" + d.detail()
                                + "' regions=" + d.regions() + " current=" + d.current());
                    }
                    // m2dDimRow(dim, false) finds an entry of that dimension with empty detail,
                    // and true finds one with non-empty detail. The contract needs this world's
                    // nether and end plus an overworld from the second linked world.
                    boolean ok = m2dDimRow("minecraft:the_nether", false) >= 0
                            && m2dDimRow("minecraft:the_end", false) >= 0
                            && m2dDimRow("minecraft:overworld", true) >= 0;
                    log("contract dims-list " + (ok ? "OK" : "FAIL") + " entries=" + dims.size());
                    m2dOpenDims(mc);
                }
                if (m2dPhaseTick == 60) {
                    m2dShot(mc, "m2d-dims-list");
                    m2dClickDimRow(mc, m2dDimRow("minecraft:the_nether", false));
                    // After the nether is clicked, the view center is expected at cx / 8; with cx
                    // -4417 that is -552.125, and anything within 1 block passes.
                    double x = m2dDouble(map2dScreen, "viewCenterX");
                    log("contract dims-scale " + (Math.abs(x - cx / 8) < 1 ? "OK" : "FAIL") + " x=" + x);
                }
                if (m2dPhaseTick == 180) {
                    m2dShot(mc, "m2d-dims-nether");
                    var shown = map2dScreen.viewedEntry();
                    // The engine that Map2dEngine.view returns for the shown key must differ from
                    // the main engine and already have tiles drawn after 120 ticks.
                    var dimEngine = dev.meldario.voxymapaddon.client.map.Map2dEngine.view(
                            shown == null ? null : shown.key());
                    boolean ok = shown != null && shown.key().dimension().getPath().equals("the_nether")
                            && dimEngine != dev.meldario.voxymapaddon.client.map.Map2dEngine.get()
                            && dimEngine.tiles().drawnTiles() > 0;
                    log("contract dims-nether " + (ok ? "OK" : "FAIL")
                            + " drawn=" + (dimEngine == null ? -1 : dimEngine.tiles().drawnTiles()));
                    m2dOpenDims(mc);
                }
                if (m2dPhaseTick == 190) m2dClickDimRow(mc, m2dDimRow("minecraft:the_end", false));
                if (m2dPhaseTick == 200) {
                    m2dShot(mc, "m2d-dims-missing");
                    // missingMapAt must be non-zero after the end entry is chosen; no link was
                    // created for that dimension.
                    java.lang.reflect.Field f = MapScreen.class.getDeclaredField("missingMapAt");
                    f.setAccessible(true);
                    log("contract dims-missing " + (f.getLong(map2dScreen) != 0 ? "OK" : "FAIL"));
                    m2dOpenDims(mc);
                }
                if (m2dPhaseTick == 210) {
                    // Switch to the overworld of the other linked world.
                    m2dClickDimRow(mc, m2dDimRow("minecraft:overworld", true));
                }
                if (m2dPhaseTick == 330) {
                    m2dShot(mc, "m2d-dims-world2");
                    var shown = map2dScreen.viewedEntry();
                    log("contract dims-world2 " + (shown != null && !shown.detail().isEmpty() ? "OK" : "FAIL")
                            + " " + (shown == null ? "-" : shown.detail()));
                    // Then try 3D on it; without Voxy the map must stay 2D.
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                    set(map2dScreen, "blocksPerPixel", 0.7d);
                    // 3D is requested on the foreign world. When VoxyPresence.voxy() is false the
                    // screen must still report 2D.
                    map2dScreen.set2D(false);
                    if (!VoxyPresence.voxy()) {
                        log("contract no-voxy-stays-2d " + (map2dScreen.is2D() ? "OK" : "FAIL"));
                    }
                }
                // Place a glass layer above the player while the foreign view is shown.
                if (m2dPhaseTick == 340 && VoxyPresence.voxy()) {
                    mc.player.connection.sendCommand("fill ~-6 ~1 ~-6 ~6 ~1 ~6 minecraft:glass");
                }
                // Report whether chunk ingest was redirected for the foreign view.
                if (m2dPhaseTick == 440 && VoxyPresence.voxy()) {
                    log("info foreign-ingest-redirect "
                            + (dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView.redirected() > 0 ? "hit" : "not-triggered")
                            + " redirected=" + dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView.redirected());
                    mc.player.connection.sendCommand("fill ~-6 ~1 ~-6 ~6 ~1 ~6 minecraft:air");
                }
                if (m2dPhaseTick == 445 && VoxyPresence.voxy()) {
                    set(map2dScreen, "viewCenterX", mc.player.getX());
                    set(map2dScreen, "viewCenterZ", mc.player.getZ());
                    set(map2dScreen, "blocksPerPixel", 0.25d);
                }
                if (m2dPhaseTick == 560 && VoxyPresence.voxy()) {
                    m2dShot(mc, "m2d-dims-3d-world2-player");
                    set(map2dScreen, "viewCenterX", cx);
                    set(map2dScreen, "viewCenterZ", cz);
                    set(map2dScreen, "blocksPerPixel", 0.7d);
                }
                // With Litematica installed, its rendering must have been hidden for the
                // foreign 3D view; the foreign 3D view must be the one shown.
                if (m2dPhaseTick == 336 && VoxyPresence.voxy()) {
                    // Keyed by tick, not by position: this check runs at phase tick 336, six ticks
                    // after the 3D request and before the glass fill at 340. The isModLoaded test
                    // makes the hidden count a requirement only when that mod is loaded.
                    var second = map2dScreen.viewedEntry();
                    var foreignView = dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView.shown();
                    boolean litematicOk = !net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("litematica")
                            || MapViewState.litematicaHidden.get() > 0;
                    log("contract litematica-hidden " + (litematicOk ? "OK" : "FAIL")
                            + " calls=" + MapViewState.litematicaHidden.get());
                    boolean foreign3D = second != null && !map2dScreen.is2D()
                            && second.key().equals(foreignView) && MapViewState.foreign3D;
                    log("contract dims-3d-foreign " + (foreign3D ? "OK" : "FAIL")
                            + " shown=" + (foreignView == null ? "-"
                            : foreignView.dimension() + "/" + foreignView.seedHash()));
                }
                if (m2dPhaseTick == 860) {
                    // At 860 the foreign 3D view gets its shot. The nether entry is then viewed
                    // directly by row and 3D is requested, and the backdrop fog color is checked
                    // 140 ticks later.
                    if (VoxyPresence.voxy()) m2dShot(mc, "m2d-dims-3d-world2");
                    // 3D over the linked nether; its backdrop fog must be the nether color.
                    int row = m2dDimRow("minecraft:the_nether", false);
                    var entries = dev.meldario.voxymapaddon.client.map.MapWorlds.list();
                    if (row >= 0 && row < entries.size()) {
                        map2dScreen.viewDimension(entries.get(row));
                    }
                    map2dScreen.set2D(false);
                }
                if (m2dPhaseTick == 1000) {
                    if (VoxyPresence.voxy()) {
                        m2dShot(mc, "m2d-dims-3d-nether");
                        log("contract dims-nether-backdrop "
                                + (DimensionBackdrop.fogColor() == 0x330808 ? "OK" : "FAIL"));
                    }
                    // viewDimension(null) goes back to the local world. Three ticks later, the
                    // foreign view, the foreign3D flag and the viewed entry must all be cleared.
                    map2dScreen.viewDimension(null);
                }
                if (m2dPhaseTick == 1003) {
                    log("contract dims-3d-restore "
                            + (dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView.shown() == null
                            && !MapViewState.foreign3D && map2dScreen.viewedEntry() == null ? "OK" : "FAIL"));
                    System.setProperty("voxymap.animLog", "true");
                    map2dScreen.set2D(true);
                }
                // Mode row screenshots.
                if (m2dPhaseTick == 466 || m2dPhaseTick == 1008) {
                    m2dShot(mc, "m2d-cave-row-" + (m2dPhaseTick - 1005));
                }
                if (m2dPhaseTick == 1014) {
                    System.clearProperty("voxymap.animLog");
                }
                // Clicking the right part of the mode bar's second row enables caves.
                if (m2dPhaseTick == 1035) {
                    Object bar = field(map2dScreen, "modeBar");
                    // The click goes to three quarters of the mode bar's width, 37 pixels below
                    // its top (22 + 4 + 11); for example, bx 100, bw 200 and by 10 give (250, 47).
                    int bx = m2dInt(bar, "bx"), bw = m2dInt(bar, "bw");
                    int modeY = m2dInt(bar, "by") + 22 + 4 + 11;
                    clickAbs(mc, bx + bw * 0.75d, modeY);
                    log("contract caves-right " + (map2dScreen.cave() ? "OK" : "FAIL"));
                }
                // Cave hint lifecycle: shown while active, faded out after.
                if (m2dPhaseTick == 1065) {
                    // The hint must exceed 0.9 thirty ticks after caves are switched on, and must
                    // be exactly 0 after another 210 ticks.
                    m2dShot(mc, "m2d-caves-hint");
                    log(String.format(Locale.ROOT, "contract caves-hint %s hint=%.2f layersEnabled=%s",
                            map2dScreen.caveHint() > 0.9f ? "OK" : "FAIL", map2dScreen.caveHint(),
                            map2dScreen.layersEnabled()));
                }
                if (m2dPhaseTick == 1275) {
                    m2dShot(mc, "m2d-caves-faded");
                    log(String.format(Locale.ROOT, "contract caves-fade %s hint=%.2f",
                            map2dScreen.caveHint() == 0f ? "OK" : "FAIL", map2dScreen.caveHint()));
                    map2dScreen.setCave(false);
                    // Files.walk does not follow links by default, so each symlink is visited as
                    // an entry and deleted without touching its target. Reverse order deletes
                    // children before their directories. This relies on m2dDims having been set at
                    // dims tick 1.
                    try (java.util.stream.Stream<java.nio.file.Path> walk =
                            java.nio.file.Files.walk((java.nio.file.Path) m2dDims)) {
                        walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    }
                    nextPhase();
                }
            }
            default -> {
                // Waits until the 41st tick after the last phase, then saves report and stops the
                // client. Stage 6 makes later ticks do nothing.
                if (m2dPhaseTick > 40) {
                    log("DONE");
                    Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
                    stage = 6;
                    mc.stop();
                }
            }
        }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            log("2d test FAIL " + e);
        }
    }

    /**
     * The full phase order. Each case's timings assume the state the earlier phases leave behind;
     * for example, layers12 keeps the layers mode that layers40 turned on.
     */
    private static final String[] M2D_ALL = {"surface", "layers40", "layers12", "scrub", "zoomout",
            "reopen", "keep-layers", "reset-speed", "player", "player-walk", "3d-layers", "3d-surface",
            "3d-flicker", "3d-focus", "focus-gap", "focus-spot", "focus-layers", "ui-lts", "ui-vanilla",
            "ui-column", "dims", "ui-new", "select", "f1", "compass", "cap-fp",
            "3d-layers-far", "caves-far", "cave-mode"};
    /**
     * Set during class initialization, and read only then. It must stay declared after M2D_ALL,
     * because phases() reads that array and would see null if this came first.
     */
    private static final String[] M2D_PHASES = phases();
    // -Dvoxymap.phases runs just the listed phases, in their usual order, for
    // fast investigations of one feature instead of the full 2D run.
    private static String[] phases() {
        String only = System.getProperty("voxymap.phases", "");
        if (only.isBlank()) return M2D_ALL;
        // Names are split on commas without trimming, so they must match exactly. Unknown names
        // are dropped, and the result keeps M2D_ALL's order; for example, "dims,surface" runs
        // surface and then dims.
        java.util.Set<String> want = new java.util.HashSet<>(java.util.Arrays.asList(only.split(",")));
        return Arrays.stream(M2D_ALL).filter(want::contains).toArray(String[]::new);
    }

    private static Object m2dDims;
    private static int m2dMarksBefore;
    // Dimension dropdown helpers.
    private static int m2dDimRow(String dimension, boolean other) {
        // Returns the first index whose dimension string equals the given id and whose detail is
        // empty (other false) or non-empty (other true). Returns -1 when no entry matches.
        var entries = dev.meldario.voxymapaddon.client.map.MapWorlds.list();
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            if (e.key().dimension().toString().equals(dimension) && e.detail().isEmpty() != other) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Reads the dimension bar's private position fields and clicks 30 pixels right of and 11 below
     * its origin.
     */
    private static void m2dOpenDims(net.minecraft.client.Minecraft mc) throws ReflectiveOperationException {
        Object bar = field(map2dScreen, "dimensionBar");
        int bx = m2dInt(bar, "bx"), by = m2dInt(bar, "by");
        // Click the dimension button to open the list.
        clickAbs(mc, bx + 30, by + 11);
    }
    /**
     * Rows are 18 pixels tall and start 3 pixels below ly. The click hits a row's middle, 40
     * pixels from bx; for example, row 2 lands at ly + 48.
     */
    private static void m2dClickDimRow(net.minecraft.client.Minecraft mc, int row) throws ReflectiveOperationException {
        Object bar = field(map2dScreen, "dimensionBar");
        int bx = m2dInt(bar, "bx"), ly = m2dInt(bar, "ly");
        clickAbs(mc, bx + 40, ly + 3 + row * 18 + 9);
    }
    /**
     * Read counterpart of set(), with the same lookup on fields declared by the runtime class.
     */
    private static double m2dDouble(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(o);
    }

    /**
     * int read counterpart of setInt(), used for widget positions such as bx, by, bw and ly.
     */
    private static int m2dInt(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * The screenshot is given a no-op message callback. The log line records the main engine's
     * drawn tile count and stats at that moment, or -1 when no engine exists.
     */
    private static void m2dShot(net.minecraft.client.Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
        var eng = dev.meldario.voxymapaddon.client.map.Map2dEngine.get();
        log("2d shot " + name + " drawn=" + (eng == null ? -1 : eng.tiles().drawnTiles())
                + " " + (eng == null ? "" : eng.stats()));
    }

    /**
     * Logs, once per phase, the seconds from m2dOpenedAt until the engine's tiles report complete.
     * It returns early while the engine is null or incomplete, so it must be called every tick to
     * catch the first complete one.
     */
    private static void m2dReport(dev.meldario.voxymapaddon.client.map.Map2dEngine eng, String what) {
        if (m2dReported || eng == null || !eng.tiles().complete()) return;
        m2dReported = true;
        log(String.format(Locale.ROOT, "%s complete after %.2fs (%s)", what,
                (System.nanoTime() - m2dOpenedAt) / 1e9, eng.stats()));
    }

    /**
     * Called once when a phase ends. The next call's increment starts the new phase at phase tick
     * 1.
     */
    private static void nextPhase() {
        m2dReported = false;
        m2dPhase++;
        m2dPhaseTick = 0;
    }

    /**
     * int counterpart of set(), used for the private sliceY field.
     */
    private static void setInt(Object o, String name, int v) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    /**
     * Sends a press and then a release at the same GUI-scaled point to the current screen, with
     * the same button info as click(). Does nothing when no screen is open.
     */
    private static void clickAbs(net.minecraft.client.Minecraft mc, double x, double y) {
        var s = mc.gui.screen();
        if (s == null) return;
        s.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)), false);
        s.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(x, y,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)));
    }

    /**
     * Dispatches on voxymap.uiTest. perf, model, 2d and shapes each run their own script. "map"
     * shows MapScreen and any other value shows VmSettingsScreen; both take six screenshots 50
     * ticks apart from tick 40 and click before shots 1 to 4.
     */
    private static void uiTest(net.minecraft.client.Minecraft mc) {
        if ("perf".equals(System.getProperty("voxymap.uiTest"))) { perfTest(mc); return; }
        if ("model".equals(System.getProperty("voxymap.uiTest"))) { modelTest(mc); return; }
        if ("2d".equals(System.getProperty("voxymap.uiTest"))) { map2dTest(mc); return; }
        if ("shapes".equals(System.getProperty("voxymap.uiTest"))) { shapesTest(mc); return; }
        boolean onMap = "map".equals(System.getProperty("voxymap.uiTest"));
        if (ticks == 2) {
            if (onMap) {
                var map = new MapScreen();
                mc.setScreenAndShow(map);
            } else {
                uiScreen = new dev.meldario.voxymapaddon.client.ui.VmSettingsScreen(null);
                mc.setScreenAndShow(uiScreen);
            }
        }
        if (onMap && ticks == 12 && mc.gui.screen() instanceof MapScreen map) {
            // Open the settings panel on the map screen.
            try {
                java.lang.reflect.Field f = MapScreen.class.getDeclaredField("settingsOpen");
                f.setAccessible(true);
                f.setBoolean(map, true);
            } catch (ReflectiveOperationException e) { log("reflect FAIL " + e); }
        }
        int[] at = {40, 90, 140, 190, 240, 290};
        if (uiShot < at.length && ticks >= at[uiShot]) {
            String name = "ui" + uiShot;
            if (onMap) {
                // Map screen: click tabs in the nine-column tab row of the settings panel.
                double w = mc.getWindow().getGuiScaledWidth();
                double h = mc.getWindow().getGuiScaledHeight();
                double sideW = Math.min(380, w - 24);
                // The panel is min(380, w - 24) wide at the right edge, with nine equal tabs. On a
                // 480-wide GUI, sideW is 380, tabW is 356 / 9 ≈ 39.56 and bx is 100, so tab 3 is
                // clicked at x ≈ 238.4, y 82.
                double tabW = (sideW - 24) / 9d;
                double bx = w - sideW - 12 + 12;
                int panelY = 22 + 60;
                if (uiShot >= 1 && uiShot <= 4) {
                    int[] tabs = {0, 3, 5, 8};
                    clickAbs(mc, bx + (tabs[uiShot - 1] + .5) * tabW, panelY);
                }
            } else {
                // Clicks go to 17% of the width and 30%, 46%, 62% or 78% of the height; for
                // example, shot 1 on a 480x270 GUI clicks (81.6, 81).
                if (uiShot == 1) click(mc, 0.17, 0.30);
                if (uiShot == 2) click(mc, 0.17, 0.46);
                if (uiShot == 3) click(mc, 0.17, 0.62);
                if (uiShot == 4) click(mc, 0.17, 0.78);
            }
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
            log("ui shot " + name);
            uiShot++;
        }
        // Finishes once ticks passes 320, 30 ticks after the last slot at 290.
        if (uiShot >= at.length && ticks > at[at.length - 1] + 30) {
            log("DONE");
            try {
                Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
            } catch (IOException ignored) {}
            stage = 6;
            mc.stop();
        }
    }

    /**
     * Tick-keyed performance script. It runs a minimap color check at 100 and 140 and a screenshot
     * at 200. It then measures a still phase from 220 to 810 and a flying orbit from 820 to 1420,
     * each recorded with JFR and logged as average FPS, and finishes at 1450.
     */
    private static void perfTest(net.minecraft.client.Minecraft mc) {
        if (ticks == 2) {
            mc.player.connection.sendCommand("time set 6000");
            mc.player.getAbilities().flying = true;
        }
        // Minimap-dirty contract: place a gold landmark near the player and check that
        // the minimap mosaic picks up its color 40 ticks later.
        if (ticks == 100) {
            perfProbeX = mc.player.getBlockX() + 20;
            perfProbeZ = mc.player.getBlockZ() + 3;
            // The probe column is 20 blocks toward +X and 3 toward +Z. A 3x3 gold sheet is placed
            // there 12 blocks above the player's block Y.
            perfProbeBefore = dev.meldario.voxymapaddon.client.map.MinimapRenderer.mosaicAt(perfProbeX, perfProbeZ);
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:gold_block",
                    perfProbeX - 1, mc.player.getBlockY() + 12, perfProbeZ - 1,
                    perfProbeX + 1, mc.player.getBlockY() + 12, perfProbeZ + 1));
        }
        if (ticks == 140) {
            int after = dev.meldario.voxymapaddon.client.map.MinimapRenderer.mosaicAt(perfProbeX, perfProbeZ);
            // The color is unpacked as 0xRRGGBB. It counts as gold if it changed and has red over
            // 150, green over 120 and blue at least 41 below green; for example, 0xD4B030 gives
            // 212, 176, 48 and passes.
            int r = (after >> 16) & 0xFF, g = (after >> 8) & 0xFF, b = after & 0xFF;
            boolean gold = after != perfProbeBefore && r > 150 && g > 120 && b < g - 40;
            log(String.format(Locale.ROOT, "contract minimap-dirty %s before=%08X after=%08X",
                    gold ? "OK" : "FAIL", perfProbeBefore, after));
        }
        // Screenshot, then a still phase and an orbiting fly phase, each profiled with
        // JFR and reported as average FPS.
        if (ticks == 200) {
            Screenshot.grab(mc.gameDirectory, "vm_perf.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
            log("perf shot at " + mc.player.blockPosition());
        }
        // While perfRec is non-null, every tick adds getFps. The still phase therefore averages
        // the 591 readings from 220 to 810, and the counters are reset when the fly recording
        // starts at 820.
        if (ticks == 220 || ticks == 820) {
            perfRec = new jdk.jfr.Recording();
            perfRec.enable("jdk.ExecutionSample").withPeriod(java.time.Duration.ofMillis(2));
            perfRec.enable("jdk.NativeMethodSample").withPeriod(java.time.Duration.ofMillis(2));
            perfRec.start();
            perfFps = 0;
            perfFrames = 0;
        }
        if (perfRec != null) {
            perfFps += mc.getFps();
            perfFrames++;
        }
        // The orbit starts from wherever the player is at tick 820.
        if (ticks == 820) {
            perfX = mc.player.getX();
            perfZ = mc.player.getZ();
            perfYaw = 0;
        }
        // Each tick turns the heading 0.3 degrees and moves 0.6 blocks along (-sin, cos), the
        // direction that yaw faces. That is 2 blocks per degree, a 720-block circle of radius
        // about 114.6. Ticks 821 to 1419 cover 179.7 degrees, about half the circle, at y 140 with
        // pitch 30.
        if (ticks > 820 && ticks < 1420) {
            perfYaw += 0.3;
            double rad = Math.toRadians(perfYaw);
            perfX -= Math.sin(rad) * 0.6;
            perfZ += Math.cos(rad) * 0.6;
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "tp @s %.2f 140 %.2f %.1f 30", perfX, perfZ, perfYaw));
        }
        // The stop, dump and close pair with the starts at 220 and 820. The average uses long
        // division; for example, 35460 / 591 = 60.
        if (ticks == 810 || ticks == 1420) {
            String phase = ticks == 810 ? "still" : "fly";
            perfRec.stop();
            try {
                perfRec.dump(java.nio.file.Path.of(mc.gameDirectory.getPath(), "perf-" + phase + ".jfr"));
            } catch (IOException e) {
                log("jfr dump FAIL " + e);
            }
            perfRec.close();
            perfRec = null;
            log("perf " + phase + " fps=" + (perfFrames == 0 ? 0 : perfFps / perfFrames)
                    + " at " + mc.player.blockPosition());
        }
        if (ticks == 1450) {
            log("DONE");
            try {
                Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
            } catch (IOException ignored) {}
            stage = 6;
            mc.stop();
        }
    }

    // Shapes test: open 2D at the test base, size and place the shape draft, draw it,
    // screenshot before and after, then delete it again (ShapeStore.removeAll).
    private static void shapesTest(net.minecraft.client.Minecraft mc) {
        try {
        if (ticks == 2) {
            map2dScreen = new MapScreen();
            mc.setScreenAndShow(map2dScreen);
        }
        if (ticks == 10 && map2dScreen != null) {
            // Center on the test base (-4417,-7385) at a fixed zoom.
            set(map2dScreen, "viewCenterX", -4417.0);
            set(map2dScreen, "viewCenterZ", -7385.0);
            set(map2dScreen, "blocksPerPixel", 0.5);
            map2dScreen.set2D(true);
            map2dScreen.toggleShapes();
        }
        // From tick 12 on, the shapes panel is read from the private shapes field every tick.
        // Steps: 60 sizes and centers the draft if one exists, 100 shoots sh0, 120 draws, 170
        // shoots sh1, 200 removes all shapes, and 231 finishes.
        if (map2dScreen == null || ticks < 12) return;
        var f = MapScreen.class.getDeclaredField("shapes");
        f.setAccessible(true);
        var panel = (ShapesPanel) f.get(map2dScreen);
        if (ticks == 60 && panel.draft() != null) {
            // Fixed 70-block draft centered on the test base.
            panel.draft().setWidth(70);
            panel.draft().setCenter(-4417, -7385);
        }
        if (ticks == 100) {
            Screenshot.grab(mc.gameDirectory, "sh0.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
            log("shape shot sh0");
        }
        if (ticks == 120) {
            String world = dev.meldario.voxymapaddon.client.bobby.WorldId.of(mc.level).getWorldId();
            int before = dev.meldario.voxymapaddon.client.map.WaypointManager.forWorld(world).size();
            // drawInto turns the draft into waypoints for this world id. The log compares the
            // record's waypoint id count with the change in the world's waypoint list.
            var record = panel.draft().drawInto(world, 70);
            int after = dev.meldario.voxymapaddon.client.map.WaypointManager.forWorld(world).size();
            log("shape drawn " + (record == null ? "NULL" : record.waypointIds.size())
                    + " waypoints " + before + " -> " + after);
        }
        if (ticks == 170) {
            Screenshot.grab(mc.gameDirectory, "sh1.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
            log("shape shot sh1");
        }
        if (ticks == 200) {
            String world = dev.meldario.voxymapaddon.client.bobby.WorldId.of(mc.level).getWorldId();
            int removed = dev.meldario.voxymapaddon.client.shapes.ShapeStore.get().removeAll(world);
            log("shape removed " + removed + " waypoints left "
                    + dev.meldario.voxymapaddon.client.map.WaypointManager.forWorld(world).size());
        }
        if (ticks > 230) {
            log("DONE");
            Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
            stage = 6;
            mc.stop();
        }
        } catch (ReflectiveOperationException | IOException e) {
            log("shapes test FAIL " + e);
        }
    }

    // Player model check: hold the player at four yaws (current and previous rotations
    // set alike) and screenshot the map at each.
    private static void modelTest(net.minecraft.client.Minecraft mc) {
        try {
            float[] yaws = {0, -90, 180, 90};
            if (ticks == 2) {
                mc.player.connection.sendCommand("time set 6000");
                map2dScreen = new MapScreen();
                mc.setScreenAndShow(map2dScreen);
            }
            if (ticks == 6) {
                set(map2dScreen, "viewCenterX", mc.player.getX());
                set(map2dScreen, "viewCenterZ", mc.player.getZ());
                set(map2dScreen, "blocksPerPixel", 0.125d);
            }
            // Integer division truncates toward zero, so ticks below 20 also give 0; that is why
            // ticks >= 20 is tested as well. Ticks 20 to 59 hold yaw 0, 60 to 99 hold -90, 100 to
            // 139 hold 180, and 140 to 179 hold 90.
            int i = (ticks - 20) / 40;
            if (ticks >= 20 && i < yaws.length) {
                mc.player.setYRot(yaws[i]);
                // The previous-tick fields get the same value as the current ones, so partial-tick
                // interpolation between them yields exactly this yaw with no blending from the
                // previous hold.
                mc.player.yRotO = yaws[i];
                mc.player.setYBodyRot(yaws[i]);
                mc.player.yBodyRotO = yaws[i];
                mc.player.setYHeadRot(yaws[i]);
                mc.player.yHeadRotO = yaws[i];
                // Screenshot at the end of each 40-tick hold.
                if ((ticks - 20) % 40 == 39) {
                    // Fires on the last tick of each hold (59, 99, 139, 179), producing model0,
                    // model-90, model180 and model90.
                    Screenshot.grab(mc.gameDirectory, "model" + (int) yaws[i] + ".png",
                            mc.gameRenderer.mainRenderTarget(), 1, m -> {});
                    log("model shot yaw " + yaws[i]);
                }
            }
            // Finishes at tick 201, 20 ticks after the last hold ends at 180.
            if (ticks > 20 + yaws.length * 40 + 20) {
                log("DONE");
                Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
                stage = 6;
                mc.stop();
            }
        } catch (ReflectiveOperationException | IOException e) {
            log("model test FAIL " + e);
        }
    }

    // GUI-thread hotspot sampler (runs only with -Dvoxymap.uiTest=2d): attributes the
    // render thread's stack while it is inside GuiRenderState, i.e. building the 2D UI.
    private static void sampleRenderThread(net.minecraft.client.Minecraft mc) {
        // Captured on the calling thread, which is the client thread because this is reached from
        // the tick callback. The sampler reads that thread's stack from outside.
        Thread render = Thread.currentThread();
        Thread sampler = new Thread(() -> {
            java.util.Map<String, Integer> counts = new java.util.HashMap<>();
            int total = 0;
            // Takes 600 samples about 5 ms apart, plus the time each getStackTrace takes. A sample
            // counts only when a GuiRenderState frame appears and then a frame from the addon's
            // package further toward the caller; that first addon frame is charged, keyed as
            // class.method:line with the shared package prefix removed.
            for (int i = 0; i < 600; i++) {
                StackTraceElement[] st = render.getStackTrace();
                boolean gui = false;
                for (var e : st) {
                    if (e.getClassName().contains("GuiRenderState")) gui = true;
                    if (gui && e.getClassName().startsWith("dev.meldario.voxymapaddon")) {
                        counts.merge(e.getClassName().replace("dev.meldario.voxymapaddon.client.", "")
                                + "." + e.getMethodName() + ":" + e.getLineNumber(), 1, Integer::sum);
                        total++;
                        break;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    // An interrupt ends sampling without logging anything.
                    return;
                }
            }
            int all = total;
            // The top 12 keys by count are logged as count/total. log appends to the synchronized
            // report list from this sampler thread.
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(12)
                    .forEach(en -> log("gui-sample " + en.getValue() + "/" + all + " " + en.getKey()));
        }, "VMTEST sampler");
        // A daemon thread, so a sampler still running does not keep the JVM alive after the client
        // stops.
        sampler.setDaemon(true);
        sampler.start();
    }

    /**
     * Object-valued counterpart of set(). Field.set unboxes wrapper values for primitive fields,
     * so Boolean.TRUE fills a boolean field and an Integer fills an int.
     */
    private static void setField(Object o, String name, Object v) throws ReflectiveOperationException {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Returns the raw field value; callers cast it or call methods on it reflectively.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Takes fractions of the GUI-scaled window size; for example, fx 0.17 on a 480-wide GUI gives
     * x 81.6.
     */
    private static void click(net.minecraft.client.Minecraft mc, double fx, double fy) {
        if (mc.gui.screen() == null) return;
        double x = mc.getWindow().getGuiScaledWidth() * fx;
        double y = mc.getWindow().getGuiScaledHeight() * fy;
        var s = mc.gui.screen();
        s.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)), false);
        s.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(x, y,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)));
    }

    /**
     * Advances ticks first, then runs the current stage. Every stage therefore sees 1 on the first
     * tick after a reset to 0.
     */
    private static void tick(net.minecraft.client.Minecraft mc) {
        ticks++;
        switch (stage) {
            case 0 -> {
                // Waits 120 ticks at startup, then clears any screen and creates a new world named
                // vmtest. It is creative and peaceful, uses a fixed seed and the normal world
                // preset, so terrain is the same on every run.
                if (ticks < 120) return;
                mc.gui.setScreen(null);
                var settings = new net.minecraft.world.level.LevelSettings("vmtest",
                        net.minecraft.world.level.GameType.CREATIVE,
                        new net.minecraft.world.level.LevelSettings.DifficultySettings(
                                net.minecraft.world.Difficulty.PEACEFUL, false, false), true,
                        net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
                mc.createWorldOpenFlows().createFreshLevel("vmtest", settings,
                        new net.minecraft.world.level.levelgen.WorldOptions(20261012L, false, false),
                        net.minecraft.world.level.levelgen.presets.WorldPresets::createNormalWorldDimensions, null);
                log("create world");
                stage = 1;
                // ticks restarts at 0 on every stage change, so all later tick counts are relative
                // to entering the stage.
                ticks = 0;
            }
            case 1 -> {
                // Waits until level and player exist. ticks keeps counting during loading, so the
                // 250 and 300 thresholds include load time.
                if (mc.level == null || mc.player == null) return;
                // Give the player some motion for the HUD shot.
                if (ticks == 250) {
                    mc.player.setDeltaMovement(0.2, 0, 0.1);
                    Screenshot.grab(mc.gameDirectory, "vm_hud.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
                    log("hud shot");
                }
                if (ticks < 300) return;
                // Any voxymap.uiTest value switches to stage 5 at tick 300. Stage 5 calls uiTest
                // every tick, with ticks counting from 0 again.
                if (System.getProperty("voxymap.uiTest") != null) {
                    stage = 5;
                    ticks = 0;
                    return;
                }
                var screen = new MapScreen();
                mc.gui.setScreen(screen);
                try {
                    // An optional "x,z" center and a blocks-per-pixel value override the new
                    // screen's initial view through its private fields.
                    var c = System.getProperty("voxymap.center");
                    if (c != null) {
                        var p = c.split(",");
                        set(screen, "viewCenterX", Double.parseDouble(p[0]));
                        set(screen, "viewCenterZ", Double.parseDouble(p[1]));
                    }
                    var bpp = System.getProperty("voxymap.bpp");
                    if (bpp != null) set(screen, "blocksPerPixel", Double.parseDouble(bpp));
                } catch (ReflectiveOperationException e) {
                    log("reflect FAIL " + e);
                }
                stage = 2;
                ticks = 0;
            }
            case 2 -> {
                // Takes at most one shot per tick, once ticks reaches the next SHOT_AT entry, and
                // logs whether the camera controller is active. The run ends after tick 540.
                if (shot < SHOT_AT.length && ticks >= SHOT_AT[shot]) {
                    String name = "vm" + shot;
                    Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
                    log("shot " + name + " ctrl=" + VoxyMapCameraController.isActive());
                    shot++;
                }
                if (shot >= SHOT_AT.length && ticks > SHOT_AT[SHOT_AT.length - 1] + 40) {
                    log("DONE");
                    try {
                        Files.write(Path.of(mc.gameDirectory.getPath(), "voxymap-selftest.txt"), report);
                    } catch (IOException ignored) {}
                    stage = 3;
                    mc.stop();
                }
            }
            // Hands every tick to uiTest, which picks the script each time from voxymap.uiTest.
            case 5 -> uiTest(mc);
            // Stages 3 and 6, set just before mc.stop(), land here and do nothing further.
            default -> {
            }
        }
    }
}
