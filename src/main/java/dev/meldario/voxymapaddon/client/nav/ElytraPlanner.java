package dev.meldario.voxymapaddon.client.nav;

import java.util.List;

/**
 * 3D leg sketch for elytra flight. Deliberately far simpler than the surface
 * planner: a climb-cruise-descend profile over the highest sampled surface along
 * the straight line, planned only when the straight distance is at least 150
 * blocks. Rockets are an estimated budget (~60 blocks per rocket).
 */
public final class ElytraPlanner {

    /** Below this, no flight is planned. */
    static final double MIN_DISTANCE = 150;
    /** Cruise distance of one rocket (forward component only). */
    static final double BLOCKS_PER_ROCKET = 60;
    /** Climb cost: a rocket buys this much height while climbing. */
    static final double CLIMB_PER_ROCKET = 40;
    /** Cruise clearance over the highest surface along the flight corridor. */
    static final int CLEARANCE = 32;
    /** Cruise speed (blocks/s) and climb rate, for the ETA. */
    static final double CRUISE_SPEED = 30, CLIMB_SPEED = 15;
    /** Leg in/out ramps, in blocks. */
    static final double RAMP_BLOCKS = 96;

    private ElytraPlanner() {
    }

    /**
     * Plan a 3D flight leg, or {@code null} when the goal is closer than {@link #MIN_DISTANCE}.
     * {@code goalY} NaN = unknown (off-map / terrain not loaded).
     */
    public static Route plan(NavGrid grid,
                             double startX, double startY, double startZ,
                             double goalX, double goalY, double goalZ,
                             int buildLimitY) {
        // Horizontal distance only. The height difference affects neither the minimum-distance
        // check nor the forward rocket budget.
        double distance = Math.hypot(goalX - startX, goalZ - startZ);
        if (distance < MIN_DISTANCE) return null;
        // Corridor clearance: highest sampled surface between the endpoints.
        int surface = (int) Math.ceil(Math.max(startY, Double.isNaN(goalY) ? startY : goalY));
        // About one sample per grid cell along the line, at least 2 intervals. Math.max(1, cell)
        // guards the division. Example: 300 blocks over 4-block cells gives 75 intervals, i.e. 76
        // points including both ends.
        int samples = Math.max(2, (int) Math.ceil(distance / Math.max(1, grid.cell())));
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            int cx = grid.cellX(lerp(startX, goalX, t));
            int cz = grid.cellZ(lerp(startZ, goalZ, t));
            // Points outside the grid and UNKNOWN cells never raise the floor.
            if (!grid.contains(cx, cz)) continue;
            int cell = grid.index(cx, cz);
            if (grid.kind(cell) != NavKind.UNKNOWN) surface = Math.max(surface, grid.height(cell));
        }
        // Kept 4 blocks under the build limit. Example: surface 70 with limit 320 gives cruise
        // 102.
        int cruiseY = Math.min(buildLimitY - 4, surface + CLEARANCE);
        double climb = Math.max(0, cruiseY - startY);
        // Example: 600 blocks with a 40-block climb gives 600/60 + 40/40 = 11 rockets. Descent
        // costs nothing.
        int rockets = (int) Math.ceil(distance / BLOCKS_PER_ROCKET + climb / CLIMB_PER_ROCKET);
        // Same example: 600/30 + 40/15 ≈ 22.7 s.
        double seconds = distance / CRUISE_SPEED + climb / CLIMB_SPEED;
        // Ramps span 96 blocks or 20% of the leg, whichever is shorter, so rampIn ≤ 0.2 ≤ 0.8 ≤
        // rampOut and the points stay in order. Example: 300 blocks gives 0.2/0.8; 1000 blocks
        // gives 0.096/0.904.
        double rampIn = Math.min(0.2, RAMP_BLOCKS / distance);
        double rampOut = Math.max(0.8, 1 - RAMP_BLOCKS / distance);
        // With an unknown goal height the leg ends at cruise altitude.
        double endY = Double.isNaN(goalY) ? cruiseY : goalY;
        List<Route.Point> points = List.of(
            new Route.Point(startX, startY, startZ, TravelMode.ELYTRA, false),
            new Route.Point(lerp(startX, goalX, rampIn), cruiseY, lerp(startZ, goalZ, rampIn), TravelMode.ELYTRA, false),
            new Route.Point(lerp(startX, goalX, rampOut), cruiseY, lerp(startZ, goalZ, rampOut), TravelMode.ELYTRA, false),
            new Route.Point(goalX, endY, goalZ, TravelMode.ELYTRA, false));
        return new Route(points, seconds, distance, false, rockets, cruiseY);
    }

    /**
     * Pick the faster leg by total time when the player CAN fly; {@code false} = use
     * the surface route. A missing or direct surface route always loses; without
     * materials we never fly at all.
     */
    public static boolean prefer(Route flight, Route surface, Capabilities caps) {
        // No flight leg or no means to fly: always the surface route.
        if (flight == null || !caps.canFly()) return false;
        // With both routes present and the surface route not direct, flying wins only when
        // strictly faster; ties go to the surface.
        return surface == null || surface.direct() || flight.seconds() < surface.seconds();
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
