package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MapScreenTest {

    @Test
    void viewCentreScalesBetweenOverworldAndNether() {
        Identifier overworld = Level.OVERWORLD.identifier();
        Identifier nether = Level.NETHER.identifier();
        Identifier end = Level.END.identifier();
        // -4417 in the Overworld is -552.125 in the Nether, and back
        assertEquals(-552.125, -4417 * MapScreen.scale(overworld, nether));
        assertEquals(-4417.0, -552.125 * MapScreen.scale(nether, overworld));
        assertEquals(1.0, MapScreen.scale(nether, nether));
        assertEquals(1.0, MapScreen.scale(overworld, end));
        assertEquals(8.0, MapScreen.scale(nether, end));
    }
}
