package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetherRoofControllerTest {

    @Test
    void pickHidesWhatTheShaderCutsAway() {
        // no cut at all, even with an aperture
        assertFalse(NetherRoofController.hidden(0, 500, 0, NetherRoofState.NO_CUT, 0, 0, 40, 100));
        // without an aperture the roof cut applies everywhere, from the cutoff up
        assertTrue(NetherRoofController.hidden(0, 127, 0, 127, 0, 0, 40, 0));
        assertFalse(NetherRoofController.hidden(0, 126, 0, 127, 0, 0, 40, 0));
        // inside 0.55 r the inner cutoff holds, at r and beyond the roof cut, blended between
        assertTrue(NetherRoofController.hidden(10, 40, 0, 127, 0, 0, 40, 100));
        assertFalse(NetherRoofController.hidden(10, 39, 0, 127, 0, 0, 40, 100));
        assertFalse(NetherRoofController.hidden(100, 120, 0, 127, 0, 0, 40, 100));
        assertTrue(NetherRoofController.hidden(77, 84, 0, 127, 0, 0, 40, 100));
        assertFalse(NetherRoofController.hidden(77, 83, 0, 127, 0, 0, 40, 100));
    }
}
