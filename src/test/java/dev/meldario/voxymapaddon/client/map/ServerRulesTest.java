/*
 * Checks ServerRules.apply as a fold: each call takes the previous Rules and a message text and
 * returns the rules after the codes in it. Codes count only as section-sign sequences, and a reset
 * clears earlier codes but not codes later in the same message.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerRulesTest {

    /**
     * Puts a section sign before every character, so code("ab") gives "§a§b", the form apply looks
     * for in a message.
     */
    private static String code(String word) {
        StringBuilder out = new StringBuilder();
        for (char c : word.toCharArray()) out.append('\u00A7').append(c);
        return out.toString();
    }

    @Test
    void restrictionCodesSwitchFeaturesOff() {
        ServerRules.Rules none = ServerRules.Rules.NONE;
        // Plain text without section signs changes nothing, and apply hands back the very same
        // instance.
        assertSame(none, ServerRules.apply(none, "voxymapnoradar without section signs"));

        ServerRules.Rules rules = ServerRules.apply(none, "Welcome " + code("voxymapnoradar") + code("nominimap"));
        assertFalse(rules.radarAllowed());
        assertFalse(rules.minimapAllowed());
        assertTrue(rules.caveMapsAllowed(false));

        // These two codes together turn off the radar and Overworld cave maps while leaving the
        // Nether (the true argument) open. A further cave code then closes the Nether too.
        ServerRules.Rules fair = ServerRules.apply(none, code("fairxaero") + code("xaerowmnetherisfair"));
        assertFalse(fair.radarAllowed());
        assertFalse(fair.caveMapsAllowed(false));
        assertTrue(fair.caveMapsAllowed(true), "the Nether stays open under nether-is-fair");
        assertFalse(ServerRules.apply(fair, code("voxymapnocaves")).caveMapsAllowed(true));
    }

    @Test
    void resetClearsEarlierCodesButNotTheSameMessages() {
        ServerRules.Rules rules = ServerRules.apply(ServerRules.Rules.NONE, code("voxymapnocaves"));
        assertEquals(ServerRules.Rules.NONE, ServerRules.apply(rules, code("voxymapreset")));
        // The reset drops the earlier cave code, while the radar code after it in the same text
        // still applies.
        ServerRules.Rules after = ServerRules.apply(rules, code("resetxaero") + code("voxymapnoradar"));
        assertTrue(after.caveMapsAllowed(false));
        assertFalse(after.radarAllowed());
    }
}
