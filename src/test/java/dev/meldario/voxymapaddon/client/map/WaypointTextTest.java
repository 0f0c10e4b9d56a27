/*
 * Unit checks for WaypointText. They cover writing a waypoint as a chat line and parsing it back,
 * and reading whole-number coordinates. They also cover converting x and z between the Overworld
 * and the Nether at a ratio of 8.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WaypointTextTest {

    @Test
    void chatLineReadsBackAsSent() {
        // Coordinates come back floored: -12.5 → -13, 70.9 → 70, 300.2 → 300. The name survives
        // the colon-separated format, and chat colour 12 round-trips through chatColorArgb.
        String line = WaypointText.toXaero("Base: north", -12.5, 70.9, 300.2,
            WaypointText.chatColorArgb(12), WaypointText.Dimension.NETHER);
        // Text before the line, such as a chat sender prefix, is skipped.
        List<WaypointText.SharedWaypoint> read = WaypointText.parseXaero("<Steve> " + line);
        assertEquals(List.of(new WaypointText.SharedWaypoint("Base: north", -13, 70, 300, 12,
            WaypointText.Dimension.NETHER)), read);

        // Two lines in one message parse as two waypoints.
        assertEquals(2, WaypointText.parseXaero(line + " " + line).size());
        // A y of ~ parses as null. A non-numeric z, colour index 16 (where 3 and 12 are taken) or
        // a name that is only a formatting code drops the line.
        assertNull(WaypointText.parseXaero("xaero-waypoint:Home:H:1:~:2:3:false:0:Internal-overworld-waypoints")
            .get(0).y());
        assertTrue(WaypointText.parseXaero("xaero-waypoint:Home:H:1:64:z:3:false:0:Internal-overworld-waypoints").isEmpty());
        assertTrue(WaypointText.parseXaero("xaero-waypoint:Home:H:1:64:2:16:false:0:Internal-overworld-waypoints").isEmpty());
        assertTrue(WaypointText.parseXaero("xaero-waypoint:\u00A7c:H:1:64:2:3:false:0:Internal-overworld-waypoints").isEmpty());
    }

    @Test
    void coordinatesAreWholeNumbersOnly() {
        // Surrounding spaces are trimmed; ~, an embedded minus and the empty string each give
        // null.
        assertEquals(-42, WaypointText.parseCoordinate(" -42 "));
        assertNull(WaypointText.parseCoordinate("~"));
        assertNull(WaypointText.parseCoordinate("1-2"));
        assertNull(WaypointText.parseCoordinate(""));
    }

    @Test
    void netherAndOverworldScaleByEight() {
        WaypointText.Dimension overworld = WaypointText.Dimension.OVERWORLD;
        WaypointText.Dimension nether = WaypointText.Dimension.NETHER;
        assertEquals(8.0, WaypointText.scaleFactor(nether, overworld));
        // Overworld to Nether divides by 8 and floors: -9/8 = -1.125 → -2, 100/8 = 12.5 → 12.
        // Nether to Overworld multiplies: -9 → -72, 100 → 800. The same dimension leaves x and z
        // as they are.
        assertEquals(new WaypointText.Converted(-2, 12), WaypointText.convert(-9, 100, overworld, nether));
        assertEquals(new WaypointText.Converted(-72, 800), WaypointText.convert(-9, 100, nether, overworld));
        assertEquals(new WaypointText.Converted(5, 6), WaypointText.convert(5, 6, nether, nether));
        // The End has no scale against the Overworld, and a null target dimension gives null.
        assertNull(WaypointText.convert(5, 6, WaypointText.Dimension.END, overworld));
        assertNull(WaypointText.convert(5, 6, overworld, null));
    }
}
