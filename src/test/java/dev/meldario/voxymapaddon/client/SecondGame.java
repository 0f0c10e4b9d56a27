package dev.meldario.voxymapaddon.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Main;

/// A second program beside the started one: the game's main class in a child JVM (the same java and
/// class path), in the given game folder, playing lines on its standard input. Its log goes to
/// `<gameDir>/second.log`.
public final class SecondGame implements AutoCloseable {
    private final Process process;
    private final PrintWriter in;
    private final BufferedReader out;
    private int marks;

    public SecondGame(Path gameDir, String mods) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dvoxymap.gameDir=" + gameDir, "-Dfabric.mods=" + mods,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectError(gameDir.resolve("second.log").toFile()).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /// Starts a second program, plays the lines, quits, and returns what they printed: for a
    /// restart, or for files put in place before the first start.
    public static String run(Path gameDir, String mods, String... lines) throws Exception {
        try (SecondGame game = new SecondGame(gameDir, mods)) {
            return game.play(lines);
        }
    }

    /// Plays the lines and returns what they printed (an unknown line marks their end).
    public String play(String... lines) throws IOException {
        String mark = "unknown: mark" + ++marks;
        for (String line : lines) in.println(line);
        in.println(mark.substring("unknown: ".length()));
        StringBuilder printed = new StringBuilder();
        for (String line; (line = out.readLine()) != null && !line.equals(mark); ) printed.append(line).append('\n');
        return printed.toString();
    }

    @Override
    public void close() throws InterruptedException {
        in.println("quit");
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroy();
    }
}
