/*
 * Unit tests for RoutePlanner and ElytraPlanner on small NavGrids built by hand. land fills every
 * cell as LAND at height 64. plan fixes the start height at 64, passes NaN as the goal height, and
 * passes a supplier that always answers false. The tests cover a detour around a wall, the choice
 * between boat and swimming, an unreachable goal, and when a planned flight beats a walk.
 */
package dev.meldario.voxymapaddon.client.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoutePlannerTest {

    private static NavGrid land(int width, int depth) {
        NavGrid grid = NavGrid.empty(0, 0, 1, width, depth);
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) grid.set(x, z, NavKind.LAND, 64);
        }
        return grid;
    }

    private static Route plan(NavGrid grid, Capabilities caps, double startX, double startZ, double goalX, double goalZ) {
        // Every test that goes through this helper starts at y 64 and leaves the goal's height as
        // NaN.
        return RoutePlanner.plan(grid, caps, startX, 64, startZ, goalX, Double.NaN, goalZ, () -> false);
    }

    @Test
    void walksAroundALavaWall() {
        NavGrid grid = land(20, 20);
        // The wall fills x 10 for z 0 to 15 and leaves z 16 to 19 open. The straight line from x
        // 2.5 to 17.5 is 15 long, but passing near (10, 16) costs about 12.9 + 12.9 ≈ 25.8, hence
        // the check for more than 25.
        for (int z = 0; z < 16; z++) grid.set(10, z, NavKind.BLOCKED, 64);
        Route route = plan(grid, Capabilities.ON_FOOT, 2.5, 5.5, 17.5, 5.5);
        assertNotNull(route);
        assertTrue(route.points().stream().anyMatch(p -> p.z() >= 16), "the route goes round the wall's end");
        assertTrue(route.length() > 25, "longer than the straight line by the detour");
        assertTrue(route.points().stream().allMatch(p -> p.mode() == TravelMode.WALK));
    }

    @Test
    void crossesALakeByBoatWhenTheBoatIsThere() {
        NavGrid grid = land(60, 5);
        for (int z = 0; z < 5; z++) {
            // Water fills x 5 to 54 in every row, with its surface at 63, so no dry way across
            // exists.
            for (int x = 5; x < 55; x++) grid.set(x, z, NavKind.WATER, 63);
        }
        Route swim = plan(grid, Capabilities.ON_FOOT, 1.5, 2.5, 58.5, 2.5);
        // The only difference from ON_FOOT is the first capability flag, which this test treats as
        // having a boat.
        Route boat = plan(grid, new Capabilities(true, false, false, 0), 1.5, 2.5, 58.5, 2.5);
        assertTrue(swim.points().stream().anyMatch(p -> p.mode() == TravelMode.SWIM));
        assertTrue(boat.points().stream().anyMatch(p -> p.mode() == TravelMode.BOAT));
        assertTrue(boat.seconds() < swim.seconds() / 2, "the boat is much faster than swimming");
        // Boarded on the first water cell and left on the last, so only the leg from x 5.5 is by boat.
        assertEquals(List.of(5.5), boat.points().stream().filter(p -> p.mode() == TravelMode.BOAT).map(Route.Point::x).toList());
    }

    @Test
    void findsNoPathIntoAClosedRingOfLava() {
        NavGrid grid = land(20, 20);
        // The blocked ring runs along x 5 and 9 and z 5 and 9 from 5 to 9. The goal at 7.5 / 7.5
        // lies inside it, so the planner must return null.
        for (int i = 5; i <= 9; i++) {
            grid.set(i, 5, NavKind.BLOCKED, 64);
            grid.set(i, 9, NavKind.BLOCKED, 64);
            grid.set(5, i, NavKind.BLOCKED, 64);
            grid.set(9, i, NavKind.BLOCKED, 64);
        }
        assertNull(plan(grid, Capabilities.ON_FOOT, 1.5, 1.5, 7.5, 7.5));
    }

    @Test
    void prefersTheElytraOnlyWhereItPays() {
        NavGrid grid = land(10, 10);
        // A trip of 100 blocks is too short for a flight, while 600 gives one that cruises at y
        // 96.
        assertNull(ElytraPlanner.plan(grid, 0, 64, 0, 100, 64, 0, 320), "no flight under 150 blocks");
        Route flight = ElytraPlanner.plan(grid, 0, 64, 0, 600, 64, 0, 320);
        assertNotNull(flight);
        assertEquals(96, flight.cruiseY());
        // The two walks share their points and length and differ only in the second argument, 120
        // against 1, which alone decides whether the flight is preferred.
        Route slowWalk = new Route(Route.direct(0, 64, 0, 600, 64, 0).points(), 120, 600, false, 0, 0);
        Route fastWalk = new Route(slowWalk.points(), 1, 600, false, 0, 0);
        Capabilities flyer = new Capabilities(false, true, true, 16);
        assertTrue(ElytraPlanner.prefer(flight, slowWalk, flyer));
        assertFalse(ElytraPlanner.prefer(flight, fastWalk, flyer));
        // The same flyer with 0 as its last capability never gets the flight.
        assertFalse(ElytraPlanner.prefer(flight, slowWalk, new Capabilities(false, true, true, 0)), "no rockets, no flight");
        // A Route.direct walk loses to the flight, whatever its numbers.
        assertTrue(ElytraPlanner.prefer(flight, Route.direct(0, 64, 0, 600, 64, 0), flyer), "a direct fallback always loses");
    }
}
