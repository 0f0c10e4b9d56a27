package dev.meldario.voxymapaddon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/// The in-game self-test's 2D run (`-Dvoxymap.selfTest=true -Dvoxymap.uiTest=2d`) in the started
/// program with Voxy and Bobby: its voxymap-selftest.txt has every contract OK but the GPU-only ones.
class SelfTestRunTest {
    /// FocusCompositor counts a composite only in its GL passes, which the renderer's mixins run.
    private static final Set<String> GPU_ONLY = Set.of("focus-composite", "focus-gap", "focus-spot");

    @Test
    void twoDRunContractsReadOk() throws Exception {
        System.setProperty("voxymap.selfTest", "true");
        System.setProperty("voxymap.uiTest", "2d");
        System.setProperty("voxymap.tickMillis", "20"); // its waits are in ticks, its animations and jobs in real time
        StartedGame game = StartedGame.start("voxy,bobby");
        // The Bobby source its dims phase links: the Nether at the test base's Nether position,
        // cached as the player leaves it, before the self-test makes its own world (tick 120).
        game.play("dimension nether", "move -552 64 -923", "ticks 3", "dimension overworld");
        try (Stream<Path> seeds = Files.list(game.gameDir.resolve(".bobby/world"))) {
            System.setProperty("bobbymap.source", seeds.findFirst().orElseThrow().resolve("minecraft/the_nether").toString());
        }
        String[] ticks = new String[120];
        Arrays.fill(ticks, "ticks 100");
        game.play(ticks);

        List<String> report = Files.readAllLines(game.gameDir.resolve("voxymap-selftest.txt"));
        List<String[]> contracts = report.stream().filter(l -> l.startsWith("contract ")).map(l -> l.split(" ")).toList();
        assertTrue(report.contains("DONE"));
        assertEquals(34, contracts.size(), String.join("\n", report));
        assertEquals(List.of(), contracts.stream().filter(c -> !c[2].equals("OK") && !GPU_ONLY.contains(c[1]))
                .map(c -> String.join(" ", c)).toList());
        assertEquals(List.of(), report.stream().filter(l -> l.contains("FAIL") && !l.startsWith("contract ")).toList());
    }
}
