/*
 * Samples a circle centred on block 100 / -50 with size 40 × 40. It checks the point count in
 * COUNT and SPACING mode, the lower and upper caps, and that points falling in the same block
 * merge.
 */
package dev.meldario.voxymapaddon.client.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShapeSamplerTest {

    private static ShapeParams circle(int count) {
        return new ShapeParams(ShapeType.CIRCLE, 100, -50, 40, 40, 0, ShapeParams.DensityMode.COUNT, count, 8);
    }

    @Test
    void circleGetsTheRequestedPointsOnItsOutline() {
        ShapeSampler.Result result = ShapeSampler.sample(circle(12));
        assertEquals(12, result.points().size());
        assertEquals(Math.PI * 40, result.perimeter(), 1.0);
        for (ShapeSampler.Point p : result.points()) {
            // +0.5 moves each point to its block centre; the circle's centre is then 100.5 / -49.5
            // and its radius 20. The tolerance of 1.5 allows for rounding to blocks.
            assertEquals(20, Math.hypot(p.x() + 0.5 - 100.5, p.z() + 0.5 + 49.5), 1.5);
        }
    }

    @Test
    void spacingModeAndTheCapsDecideTheCount() {
        ShapeParams spaced = circle(12).withDensity(ShapeParams.DensityMode.SPACING, 12, 10);
        // A perimeter of 40π ≈ 125.7 with spacing 10 gives 12.57, which rounds to 13 points.
        assertEquals(Math.round(Math.PI * 40 / 10), ShapeSampler.sample(spaced).points().size());
        assertTrue(ShapeSampler.sample(circle(1)).points().size() >= 2, "never under two points");
        ShapeParams huge = circle(5000).withSize(4000, 4000);
        assertEquals(ShapeSampler.MAX_POINTS, ShapeSampler.sample(huge).points().size());
        ShapeParams tiny = circle(200).withSize(2, 2);
        assertTrue(ShapeSampler.sample(tiny).points().size() < 200, "points in one block collapse");
    }
}
