/*
 * Tests the map's colour helpers: slope shading from neighbour heights, channel scaling with
 * clamping, water opacity that rises with depth, blending, and averaging ABGR texture pixels into
 * an ARGB colour.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MapColorMathTest {

    @Test
    void flatGroundKeepsItsColourAndSlopesShadeIt() {
        int grass = 0xFF5A8C3C;
        // Equal heights give a factor of exactly 1, so flat ground is unchanged. A higher first
        // height brightens and a lower one darkens.
        assertEquals(1.0, MapColorMath.slopeFactor(70, 70, 70));
        assertEquals(grass, MapColorMath.scale(grass, MapColorMath.slopeFactor(70, 70, 70)));
        assertTrue(MapColorMath.slopeFactor(71, 70, 70) > 1.0);
        assertTrue(MapColorMath.slopeFactor(69, 70, 70) < 1.0);
        // A brightening factor caps channels at 255 and keeps alpha.
        assertEquals(0x80FFFFFF, MapColorMath.scale(0x80F0F0F0, 1.5));
    }

    @Test
    void deeperWaterIsMoreOpaque() {
        int floor = 0xFFC8B478;
        int water = 0xFF3F76E4;
        double previous = 0;
        int previousBlue = 0;
        for (int depth = 1; depth <= 24; depth++) {
            double opacity = MapColorMath.waterOpacity(depth);
            // Opacity must rise strictly at each depth from 1 to 24 and never exceed 1.
            assertTrue(opacity > previous && opacity <= 1.0, "depth " + depth);
            int blue = MapColorMath.lerp(floor, water, opacity) & 0xFF;
            // Blending sand toward water by that opacity must never lower the blue channel as
            // depth grows.
            assertTrue(blue >= previousBlue, "depth " + depth);
            previous = opacity;
            previousBlue = blue;
        }
    }

    @Test
    void averageReadsAbgrPixelsSkipsClearOnesAndReportsAMissAsZero() {
        // A zero pixel and one with alpha 5 are both skipped, so nothing is averaged and 0 is
        // returned.
        assertEquals(0, MapColorMath.averageArgb(new int[] {0, 0x05FFFFFF}));
        // A red texture: NativeImage's ABGR red, 0xFF0000FF, averages to ARGB red.
        assertEquals(0xFFFF0000, MapColorMath.averageArgb(new int[] {0x800000FF, 0x00FFFFFF, 0xFF0000FF}));
    }
}
