/*
 * Drives a started game end to end to check server restrictions. Joining a server whose MOTD
 * carries section-sign restriction codes hides the minimap but leaves the radar allowed. A later
 * system message switches the radar off, and the settings' Diagnostics row reports both
 * restrictions. A final reset message brings the minimap back. Whether the minimap is on is judged
 * by whether its compass letter appears in the frame dump.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class ServerRestrictionTest {
    /**
     * Matches a whole frame dump containing a text line that ends in N, the minimap's compass
     * letter; (?s) lets .* cross line breaks.
     */
    private static final String MINIMAP_COMPASS = "(?s).*text \\d+ \\d+ N\n.*";

    @Test
    void codesInTheMotdAndInASystemMessageSwitchPartsOffAndTheSettingsListThem() throws Exception {
        StartedGame game = StartedGame.start("modmenu");
        assertTrue(game.play("ticks 1", "look").matches(MINIMAP_COMPASS));
        String joined = game.play("join play.example.net A server §v§o§x§y§m§a§p§n§o§m§i§n§i§m§a§p", "ticks 1", "look");
        assertFalse(joined.matches(MINIMAP_COMPASS));
        assertFalse(ServerRules.current().noRadar());

        // The settings open on General; one step back is Diagnostics, whose row tells the rules when pointed at.
        game.play("system §v§o§x§y§m§a§p§n§o§r§a§d§a§r", "modmenu voxymapaddon", "ticks 1", "click 13 40", "ticks 1", "click 200 66");
        Thread.sleep(300);
        String settings = game.play("ticks 1", "look");
        assertTrue(settings.contains("Radar is disabled on this server. The minimap is disabled on this"), settings);
        assertFalse(ServerRules.radarAllowed());

        game.play("system §v§o§x§y§m§a§p§r§e§s§e§t", "key ESCAPE");
        Thread.sleep(300);
        assertTrue(game.play("ticks 1", "look").matches(MINIMAP_COMPASS));
    }
}
