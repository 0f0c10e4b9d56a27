package dev.meldario.voxymapaddon.client.nav;

import java.util.List;

/**
 * A computed journey as a polyline plus totals for the HUD and ETA.
 *
 * <p>Points are ordered start to destination; each describes how the player
 * moves <em>up to</em> that point ({@link Point#mode}). A {@link TravelMode#BOAT}
 * leg is a boat ride, {@link TravelMode#ELYTRA} a glide, and
 * {@link TravelMode#WALK} covers walking. {@code direct} routes carry only
 * endpoints and {@code unknown} marks points with no terrain knowledge
 * backing their height.
 *
 * @param points        ordered waypoints
 * @param seconds       estimated travel time (the ETA)
 * @param length        horizontal length of the route in blocks
 * @param direct        {@code true} for the straight-line fallback
 * @param rocketsNeeded firework rockets the flight uses up (zero for ground plans)
 * @param cruiseY       cruising altitude for flights; zero for ground plans
 */
public record Route(
		List<Point> points,
		double seconds,
		double length,
		boolean direct,
		int rocketsNeeded,
		int cruiseY
) {
	public Route {
		// Stores an unmodifiable copy, so later changes to the caller's list do not reach the
		// route. A null list or a null element throws.
		points = List.copyOf(points);
	}

	/** Whether this route is a flight rather than a walk. */
	public boolean flight() {
		// An empty route is never a flight. Only the first point's mode decides.
		return !points.isEmpty() && points.getFirst().mode() == TravelMode.ELYTRA;
	}

	/**
	 * The fallback shown while no real plan exists: a single flat segment at
	 * the on-foot pace, marked unknown because it has no terrain backing.
	 */
	public static Route direct(double startX, double startY, double startZ, double goalX, double goalY, double goalZ) {
		// Horizontal only; height difference is ignored. For example, offsets 30 and 40 give 50
		// blocks.
		double length = Math.hypot(goalX - startX, goalZ - startZ);
		List<Point> line = List.of(
				new Point(startX, startY, startZ, TravelMode.WALK, true),
				new Point(goalX, goalY, goalZ, TravelMode.WALK, true));
		// ETA is length times the walking pace. Rockets and cruise height are 0 for this fallback.
		return new Route(line, length * TravelMode.WALK.secondsPerBlock(), length, true, 0, 0);
	}

	/**
	 * One polyline waypoint.
	 *
	 * @param x        x coordinate
	 * @param y        height in block units
	 * @param z        z coordinate
	 * @param mode     how the player moves toward this point
	 * @param unknown  whether {@code y} is an assumption rather than known terrain
	 */
	public record Point(double x, double y, double z, TravelMode mode, boolean unknown) {
	}
}
