package dev.meldario.voxymapaddon.client.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.meldario.voxymapaddon.client.SecondGame;
import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.AtomicPropertiesWriter;

import org.junit.jupiter.api.Test;

class SettingsScreenTest {

    @Test
    void settingsFromModMenuPersistAcrossARestartAndFromTheMap() throws Exception {
        StartedGame game = StartedGame.start("modmenu");
        Path settings = game.gameDir.resolve("config/voxymapaddon.properties");
        // General: camera speed +, footstep fade ›, footsteps off.
        String general = game.play("modmenu voxymapaddon", "ticks 1", "click 407 88", "click 407 132", "click 400 110", "ticks 1", "look");
        assertTrue(general.contains("screen " + VmSettingsScreen.class.getName()));
        assertTrue(changed(general), general);
        AtomicPropertiesWriter.flush();
        assertTrue(Files.readString(settings).contains("cameraSpeedMultiplier=1.25\n"));
        String restarted = SecondGame.run(game.gameDir, "modmenu", "modmenu voxymapaddon", "ticks 1", "look");
        assertTrue(changed(restarted), restarted);

        // Three sections back to Keys: Open map takes K, and a right click gives it M again.
        String rebound = game.play("click 13 40", "click 13 40", "click 13 40", "ticks 1", "click 380 66", "key K", "ticks 1", "look");
        assertTrue(rebound.contains("text 379 63 K\n"), rebound);
        assertTrue(Files.readString(game.gameDir.resolve("options.txt")).contains("key_key.voxymapaddon.open_map:key.keyboard.k"));
        assertTrue(game.play("click 380 66 3", "ticks 1", "look").contains("text 379 63 M\n"));

        // Sync: the address and password prompts; Diagnostics.
        String sync = game.play("click 408 40", "ticks 1", "click 380 66", "type 127.0.0.1:8765", "key ENTER", "ticks 1",
                "click 380 88", "type hunter2", "key ENTER");
        Thread.sleep(300);
        sync = game.play("ticks 1", "look");
        assertTrue(sync.contains(" 127.0.0.1:8765\n") && sync.contains(" •••••••\n"), sync);
        // The right end of Cancel cancels: the typed text is not saved.
        game.play("click 380 66", "type 9", "click 270 156");
        Thread.sleep(300);
        sync = game.play("ticks 1", "look");
        assertTrue(sync.contains("screen " + VmSettingsScreen.class.getName()) && sync.contains(" 127.0.0.1:8765\n"), sync);
        assertTrue(game.play("click 408 40", "ticks 1", "look").contains(" Voxy is not installed\n"));

        // Reset all asks first.
        assertTrue(game.play("click 340 12", "ticks 1", "look").contains(" Reset all settings?\n"));
        game.play("click 350 12", "ticks 1");
        AtomicPropertiesWriter.flush();
        assertTrue(Files.readString(settings).contains("cameraSpeedMultiplier=1.00\n"));
        assertTrue(Files.readString(settings).contains("footstepsEnabled=true\n"));

        // In a wider window, a left click beside the panel leaves it open and a right click closes it.
        game.play("resize 2560 1080", "ticks 1", "click 600 200");
        Thread.sleep(300);
        assertTrue(game.play("ticks 1", "look").contains("screen " + VmSettingsScreen.class.getName()));
        game.play("click 600 200 3");
        Thread.sleep(300);
        assertTrue(game.play("ticks 1", "look").contains("screen none"));

        // The map's gear button opens the same settings in the map.
        String map = game.play("resize 854 480", "key M", "ticks 1", "click 300 19", "ticks 1", "look");
        assertTrue(map.contains("screen dev.meldario.voxymapaddon.client.gui.MapScreen") && map.contains(" Pause singleplayer on the map\n"), map);
        assertFalse(map.contains("screen " + VmSettingsScreen.class.getName()));
    }

    /** Camera speed 1.25×, footsteps off and footstep fade fast, as the panel shows them. */
    private static boolean changed(String frame) {
        return frame.matches("(?s).* 1\\.25×\n.*Footsteps\ntext \\d+ \\d+ Off\n.*Footstep fade\ntext \\d+ \\d+ Fast\n.*");
    }
}
