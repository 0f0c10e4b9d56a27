/*
 * Shares a waypoint from the list screen, then receives one from another player in a started game.
 * Sharing sends a chat line in the xaero-waypoint colon format, and the sender's own echo raises
 * no prompt. Another player's line gets a prompt with an [Add] link; following it saves the
 * waypoint with x moved to the block centre (200 → 200.5) and y kept as 40.0.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class WaypointChatShareTest {

    @Test
    void shareSendsTheLineItsEchoIsIgnoredAndAnotherPlayersLineIsAddedFromItsLink() throws Exception {
        StartedGame game = StartedGame.start("");
        // Share is the first row's button in the list (its key U), where the frame drew it.
        String shared = game.play("/voxymap waypoint add overworld 100 64 -50 3 Home", "key U", "ticks 1",
                "click 269 71", "ticks 2", "look");
        assertTrue(shared.contains("chat <Player> xaero-waypoint:Home:H:100:64:-50:3:false:0:Internal-overworld-waypoints\n"), shared);
        assertFalse(shared.contains("[VoxyMap]"), shared);

        String prompt = game.play("key ESCAPE",
                "receive Alex xaero-waypoint:Mine:M:200:40:-100:5:false:0:Internal-overworld-waypoints", "ticks 1", "look");
        assertTrue(prompt.contains("chat [VoxyMap] Mine 200, 40, -100 [Add]\n"), prompt);
        assertTrue(game.play("link [Add]", "look").contains("chat Added waypoint Mine.\n"));
        AtomicPropertiesWriter.flush();
        String saved = Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoints.properties"));
        assertTrue(saved.contains("name=Mine\n") && saved.contains(".x=200.5\n") && saved.contains(".y=40.0\n"), saved);
    }
}
