package dev.meldario.voxymapaddon.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/// The program started as its main class starts it, once per test JVM (each test class runs in a
/// JVM of its own), in a fresh game folder, with the given mods present.
public final class StartedGame {
    private static StartedGame game;

    public final Path gameDir;
    private final Main main;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private StartedGame(String mods) throws Exception {
        gameDir = Files.createTempDirectory("voxymap-game");
        System.setProperty("voxymap.gameDir", gameDir.toString());
        System.setProperty("fabric.mods", mods);
        main = Main.start(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /// The started game; `mods` (comma-separated ids such as "voxy,bobby") counts only for the first call.
    public static synchronized StartedGame start(String mods) throws Exception {
        if (game == null) game = new StartedGame(mods);
        return game;
    }

    /// Plays the lines and returns what they printed.
    public synchronized String play(String... lines) {
        out.reset();
        for (String line : lines) main.play(line);
        return out.toString(StandardCharsets.UTF_8);
    }
}
