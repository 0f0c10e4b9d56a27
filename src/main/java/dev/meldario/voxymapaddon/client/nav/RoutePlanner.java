package dev.meldario.voxymapaddon.client.nav;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Turns a {@link NavGrid} and the player's capabilities into a {@link Route} by A* search
 * over grid cells, with a second boat layer when the player can use a boat.
 *
 * <p>Costs are seconds per block of travel; climbs, drops and switching between walking
 * and boating add to them.
 */
public final class RoutePlanner {

	/** Seconds per block on open land. */
	static final float WALK_LAND = 0.20f;
	static final float WALK_FOREST = 0.30f;
	static final float WALK_ROAD = 0.17f;
	static final float WALK_ICE = 0.22f;
	static final float WALK_HAZARD = 0.80f;
	static final float WALK_UNKNOWN = 0.35f;
	static final float SWIM = 0.50f;
	static final float BOAT_WATER = 0.125f;
	static final float BOAT_ICE = 0.05f;

	/** Extra seconds per block climbed. */
	static final float CLIMB_PER_BLOCK = 0.35f;
	static final float DROP_PER_BLOCK = 0.05f;

	/** Seconds to get into a boat, and to get out of one. */
	static final float BOARD_SECONDS = 2.5f;
	static final float LEAVE_SECONDS = 1.0f;

	/** Seconds of heuristic per block of straight-line distance to the goal. */
	static final float HEURISTIC_PER_BLOCK = 0.15f;

	/** How many cells away {@link #snap} looks for a cell that is not a cliff. */
	static final int SNAP_RADIUS = 8;

	/** How far, in cells, a step may lie off the simplified line before it is kept. */
	static final double SIMPLIFY_CELLS = 0.9;

	/** Cancellation is checked every 4096 popped states. */
	private static final int CANCEL_CHECK_MASK = 4095;

	private static final int[] DX = { 1, -1, 0, 0, 1, 1, -1, -1 };
	private static final int[] DZ = { 0, 0, 1, -1, 1, -1, 1, -1 };
	private static final double DIAGONAL = Math.sqrt(2.0);

	private RoutePlanner() {
	}

	/**
	 * Plans {@code start} → {@code goal}, or returns {@code null} when either end cannot be
	 * snapped onto the grid, no route exists, or the search is cancelled.
	 *
	 * @param goalY {@code Double.NaN} to end the route at the terrain height
	 * @param cancelled polled while searching; returning {@code true} aborts with
	 * {@code null} so a superseded request stops wasting CPU
	 */
	public static Route plan(
		NavGrid grid,
		Capabilities caps,
		double startX,
		double startY,
		double startZ,
		double goalX,
		double goalY,
		double goalZ,
		BooleanSupplier cancelled
	) {
		int start = snap(grid, grid.cellX(startX), grid.cellZ(startZ));
		int goal = snap(grid, grid.cellX(goalX), grid.cellZ(goalZ));
		if (start < 0 || goal < 0) {
			return null;
		}

		int width = grid.width();
		// A state index is cell * layers + layer, where layer 1 means in a boat. With one layer,
		// states and cells coincide.
		int layers = caps.boat() ? 2 : 1;
		int cells = width * grid.depth();
		float[] cost = new float[cells * layers];
		Arrays.fill(cost, Float.POSITIVE_INFINITY);
		// parent is only read along the chain from the goal, and each entry on that chain was set
		// when its cost became finite. The start's -1 ends the chain.
		int[] parent = new int[cells * layers];
		int goalCellX = goal % width;
		int goalCellZ = goal / width;
		// The heuristic measures in cells, so this scale converts to blocks. Example: 10 cells at
		// cell size 4 is 40 blocks, or 6 seconds. 0.15 is below every walking cost (the lowest is
		// road at 0.17) and above both boat costs.
		double heuristicScale = HEURISTIC_PER_BLOCK * grid.cell();
		StateHeap open = new StateHeap(4096);

		// The search always starts on foot.
		int startState = start * layers;
		cost[startState] = 0;
		parent[startState] = -1;
		open.push(startState, heuristic(start % width, start / width, goalCellX, goalCellZ, heuristicScale));

		int goalState = -1;
		int expanded = 0;
		while (!open.isEmpty()) {
			// Because of the pre-increment, the first poll happens on the 4096th pop, then once
			// every 4096 pops after that.
			if (((++expanded & CANCEL_CHECK_MASK) == 0) && cancelled.getAsBoolean()) {
				return null;
			}

			// Superseded heap entries are never removed. A current entry's key equals cost plus
			// heuristic exactly, and the 0.001 slack absorbs float rounding.
			float topKey = open.peekKey();
			int state = open.pop();
			int place = state / layers;
			int boated = state % layers;
			int px = place % width;
			int pz = place / width;
			float spent = cost[state];
			// Stale duplicate: this state was queued before something cheaper for
			// the same state was found.
			if (topKey > spent + heuristic(px, pz, goalCellX, goalCellZ, heuristicScale) + 0.001f) {
				continue;
			}
			// The goal test ignores the layer, so reaching the goal cell in a boat ends the search
			// there.
			if (place == goal) {
				goalState = state;
				break;
			}

			if (layers == 2) {
				// Switching between walking and boating in the same cell.
				float exchange = Float.NaN;
				// Leaving a boat is allowed in any cell the boat layer reaches. Boarding is only
				// allowed where the cell floats.
				if (boated == 1) {
					exchange = LEAVE_SECONDS;
				} else if (NavKind.floats(grid.kind(place))) {
					exchange = BOARD_SECONDS;
				}
				if (!Float.isNaN(exchange)) {
					// This targets the same cell on the other layer, and only works with exactly
					// two layers.
					int next = place * 2 + (1 - boated);
					float tentative = spent + exchange;
					if (tentative < cost[next]) {
						cost[next] = tentative;
						parent[next] = state;
						open.push(next, tentative + heuristic(px, pz, goalCellX, goalCellZ, heuristicScale));
					}
				}
			}

			for (int direction = 0; direction < 8; direction++) {
				int nx = px + DX[direction];
				int nz = pz + DZ[direction];
				if (!grid.contains(nx, nz)) {
					continue;
				}
				boolean diagonal = direction >= 4;
				if (diagonal && !cornerOpen(grid, px, pz, nx, nz, boated == 1)) {
					continue;
				}
				int there = grid.index(nx, nz);
				// Edge length in blocks is one cell, or √2 cells on a diagonal. Example: cell size
				// 4 gives 4, or about 5.66.
				double metres = grid.cell() * (diagonal ? DIAGONAL : 1.0);
				float segment = boated == 1
					? boatEdge(grid, place, there, metres)
					: walkEdge(grid, place, there, metres);
				// NaN marks an impassable edge.
				if (Float.isNaN(segment)) {
					continue;
				}
				// Moving between cells never changes the layer; only the exchange above does.
				int next = there * layers + boated;
				float tentative = spent + segment;
				if (tentative < cost[next]) {
					cost[next] = tentative;
					parent[next] = state;
					open.push(next, tentative + heuristic(nx, nz, goalCellX, goalCellZ, heuristicScale));
				}
			}
		}
		return goalState < 0
			? null
			: build(grid, layers, parent, goalState, cost[goalState], startX, startY, startZ, goalX, goalY, goalZ);
	}

	/** Seconds per block on foot for a cell kind, or -1 where walking is impossible. */
	static float walkCost(
		byte kind
	) {
		// Only kinds 0 to 6 are walkable. Any other kind, including 7 (the kind snap and
		// cornerOpen reject), is not. Water (4) costs as swimming.
		return switch (kind) {
			case NavKind.UNKNOWN -> WALK_UNKNOWN;
			case NavKind.LAND -> WALK_LAND;
			case NavKind.FOREST -> WALK_FOREST;
			case NavKind.ROAD -> WALK_ROAD;
			case NavKind.WATER -> SWIM;
			case NavKind.ICE -> WALK_ICE;
			case NavKind.HAZARD -> WALK_HAZARD;
			default -> -1f;
		};
	}

	/** Seconds per block by boat for a cell kind, or -1 where a boat cannot go. */
	static float boatCost(
		byte kind
	) {
		// Only water (4) and ice (5) carry a boat.
		return switch (kind) {
			case NavKind.WATER -> BOAT_WATER;
			case NavKind.ICE -> BOAT_ICE;
			default -> -1f;
		};
	}

	/** The highest climb, in blocks, allowed between neighbouring cells. */
	static int maxRise(
		int cell
	) {
		// Limits scale with cell size in blocks. Cell size 4 allows a 4-block rise and an 8-block
		// drop; cell size 1 allows 1 and 3.
		return Math.max(1, cell);
	}

	static int maxDrop(
		int cell
	) {
		return Math.max(3, cell * 2);
	}

	private static float walkEdge(
		NavGrid grid,
		int from,
		int to,
		double metres
	) {
		byte fromKind = grid.kind(from);
		byte toKind = grid.kind(to);
		float fromCost = walkCost(fromKind);
		float toCost = walkCost(toKind);
		if (fromCost < 0f || toCost < 0f) {
			return Float.NaN;
		}
		// Heights of unknown cells are not trusted, so those edges stay flat.
		float base = (float) (metres * (fromCost + toCost) * 0.5);
		if (fromKind == NavKind.UNKNOWN || toKind == NavKind.UNKNOWN) {
			return base;
		}
		// Cost is the mean of both cells' rates times the length, plus the climb or drop. Example:
		// land to forest over 4 blocks is 4 * (0.20 + 0.30) / 2 = 1.0 s, and climbing 2 blocks
		// adds 0.70.
		int rise = grid.height(to) - grid.height(from);
		if (rise > maxRise(grid.cell())) {
			return Float.NaN;
		}
		if (rise >= 0) {
			return base + rise * CLIMB_PER_BLOCK;
		}
		// Drops into water are not limited; dry drops beyond maxDrop are impassable.
		return -rise > maxDrop(grid.cell()) && toKind != NavKind.WATER
			? Float.NaN
			: base + -rise * DROP_PER_BLOCK;
	}

	/** A boat edge between two floatable cells that climbs at most one block. */
	private static float boatEdge(
		NavGrid grid,
		int from,
		int to,
		double metres
	) {
		float fromCost = boatCost(grid.kind(from));
		float toCost = boatCost(grid.kind(to));
		// Boats may drop any height but climb at most one block.
		if (fromCost < 0f || toCost < 0f || grid.height(to) - grid.height(from) > 1) {
			return Float.NaN;
		}
		return (float) (metres * (fromCost + toCost) * 0.5);
	}

	private static boolean cornerOpen(
		NavGrid grid,
		int x,
		int z,
		int nx,
		int nz,
		boolean boated
	) {
		// A diagonal step needs both side cells open: floatable for a boat, not a cliff on foot.
		var sideA = grid.kind(grid.index(nx, z));
		var sideB = grid.kind(grid.index(x, nz));
		return boated
			? NavKind.floats(sideA) && NavKind.floats(sideB)
			: sideA != NavKind.BLOCKED && sideB != NavKind.BLOCKED;
	}

	private static float heuristic(
		int x,
		int z,
		int gx,
		int gz,
		double perBlockSeconds
	) {
		return (float) (Math.hypot(x - gx, z - gz) * perBlockSeconds);
	}

	/**
	 * The index of the nearest cell to {@code (cx, cz)} that is inside the grid and not a
	 * cliff, searched ring by ring up to {@link #SNAP_RADIUS}, or -1 when there is none.
	 */
	static int snap(
		NavGrid grid,
		int cx,
		int cz
	) {
		// A cell in a later ring can be closer in straight-line distance than a corner of this
		// ring (a ring-3 corner is 18 squared, a ring-4 edge 16). The result is therefore the
		// nearest cell within the first ring that has an open one.
		for (int radius = 0; radius <= SNAP_RADIUS; radius++) {
			int bestIndex = -1;
			int bestDistance = Integer.MAX_VALUE;
			// Only the ring at this radius; the inner rings were already searched.
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dx = -radius; dx <= radius; dx++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
						continue;
					}
					int x = cx + dx;
					int z = cz + dz;
					if (!grid.contains(x, z) || grid.kind(grid.index(x, z)) == NavKind.BLOCKED) {
						continue;
					}
					int distance = dx * dx + dz * dz;
					// The comparison is strict, so on a tie the first cell in scan order wins:
					// lowest dz, then lowest dx.
					if (distance < bestDistance) {
						bestDistance = distance;
						bestIndex = grid.index(x, z);
					}
				}
			}
			if (bestIndex >= 0) {
				return bestIndex;
			}
		}
		return -1;
	}

	private static Route build(
		NavGrid grid,
		int layers,
		int[] parent,
		int goalState,
		float seconds,
		double startX,
		double startY,
		double startZ,
		double goalX,
		double goalY,
		double goalZ
	) {
		List<Integer> states = new ArrayList<>();
		// Parents are followed back to the start's -1, then reversed into start-to-goal order.
		for (int state = goalState; state >= 0; state = parent[state]) {
			states.add(state);
		}
		Collections.reverse(states);

		List<Step> steps = new ArrayList<>();
		for (int state : states) {
			int cell = state / layers;
			boolean boating = state % layers == 1;
			byte kind = grid.kind(cell);
			// A boat state gives BOAT. Otherwise water (4) gives SWIM and anything else gives
			// WALK. Kind 0 marks the step unknown.
			TravelMode mode = boating ? TravelMode.BOAT : kind == NavKind.WATER ? TravelMode.SWIM : TravelMode.WALK;
			var step = new Step(cell, mode, kind == NavKind.UNKNOWN);
			if (steps.isEmpty() || steps.getLast().index() != cell) {
				steps.add(step);
			} else {
				// Boarding or leaving stays in the same cell: the step keeps the mode it was entered
				// with, since that mode labels the leg into the cell.
				steps.set(steps.size() - 1, new Step(cell, steps.getLast().mode(), kind == NavKind.UNKNOWN));
			}
		}

		// The length is summed over every step before simplification, in blocks between cell
		// centres.
		double horizontal = 0;
		for (int i = 1; i < steps.size(); i++) {
			int a = steps.get(i - 1).index();
			int c = steps.get(i).index();
			horizontal += grid.cell() * Math.hypot(a % grid.width() - c % grid.width(), a / grid.width() - c / grid.width());
		}

		List<Integer> kept = simplify(grid.width(), steps);
		List<Route.Point> points = new ArrayList<>();
		double previousY = startY;

		for (int k = 0; k < kept.size(); k++) {
			Step step = steps.get(kept.get(k));
			// Each point carries the mode of the leg leaving it, taken from the following step.
			// The last point uses its own step.
			Step leg = kept.get(k) + 1 < steps.size() ? steps.get(kept.get(k) + 1) : step;
			// Unknown cells have no trusted height, so they keep the previous point's Y.
			double y = grid.kind(step.index()) == NavKind.UNKNOWN
				? previousY
				: grid.height(step.index());
			double x = grid.centerX(step.index() % grid.width());
			double z = grid.centerZ(step.index() / grid.width());
			// The caller's exact coordinates replace the endpoints' cell centres; a NaN goal
			// Y keeps the terrain height.
			if (k == 0) {
				x = startX;
				y = startY;
				z = startZ;
			} else if (k == kept.size() - 1) {
				x = goalX;
				z = goalZ;
				if (!Double.isNaN(goalY)) {
					y = goalY;
				}
			}
			previousY = y;
			points.add(new Route.Point(x, y, z, leg.mode(), leg.unknown()));
		}

		// A route needs two points to be walked, and a start and a goal inside the same
		// cell would otherwise leave one.
		if (points.size() == 1) {
			Route.Point only = points.getFirst();
			points.add(new Route.Point(
				goalX,
				Double.isNaN(goalY) ? only.y() : goalY,
				goalZ,
				only.mode(),
				only.unknown()));
			// The cell sum is 0 with a single step, so the straight start-to-goal distance
			// replaces it.
			horizontal = Math.hypot(goalX - startX, goalZ - startZ);
		}
		return new Route(points, seconds, horizontal, false, 0, 0);
	}

	/**
	 * Splits the steps into runs of the same leg and reduces each run, keeping only the
	 * cells that lie more than {@link #SIMPLIFY_CELLS} off the line between kept cells.
	 * Returns the indices of the kept steps.
	 */
	static List<Integer> simplify(int width, List<Step> steps) {
		int count = steps.size();
		List<Integer> kept = new ArrayList<>();
		// Two or fewer steps have nothing to drop.
		if (count <= 2) {
			for (int i = 0; i < count; i++) kept.add(i);
			return kept;
		}
		int runStart = 0;
		for (int i = 1; i < count - 1; i++) {
			// A run ends at step i when the leg leaving step i (steps[i + 1]) differs from the leg
			// leaving the run's first step. Step i both closes one run and opens the next, so
			// every run boundary is kept.
			if (!steps.get(i + 1).sameLeg(steps.get(runStart + 1))) {
				reduce(width, steps, runStart, i, kept);
				runStart = i;
			}
		}
		reduce(width, steps, runStart, count - 1, kept);
		return kept;
	}

	private static void reduce(int width, List<Step> steps, int from, int to, List<Integer> kept) {
		// The run's first index is added unless the previous run already ended on it.
		if (kept.isEmpty() || kept.getLast() != from) kept.add(from);
		if (to <= from) return;
		// This is iterative Douglas–Peucker over [from, to] with an explicit stack. retain is
		// indexed relative to from, and the end is always kept.
		boolean[] retain = new boolean[to - from + 1];
		retain[retain.length - 1] = true;
		ArrayDeque<int[]> spans = new ArrayDeque<>();
		spans.push(new int[] { from, to });
		while (!spans.isEmpty()) {
			int[] span = spans.pop();
			int start = span[0];
			int end = span[1];
			// A span of two or fewer steps has no interior step to test.
			if (end - start < 2) continue;
			int startCell = steps.get(start).index();
			int endCell = steps.get(end).index();
			double worstDistance = -1;
			int worstIndex = -1;
			for (int i = start + 1; i < end; i++) {
				int cell = steps.get(i).index();
				double distance = segmentDistance(cell % width, cell / width,
					startCell % width, startCell / width, endCell % width, endCell / width);
				if (distance > worstDistance) {
					worstDistance = distance;
					worstIndex = i;
				}
			}
			// Distances are in cells, so a step 0.9 cells or less off the chord is dropped.
			if (worstDistance > SIMPLIFY_CELLS) {
				retain[worstIndex - from] = true;
				spans.push(new int[] { start, worstIndex });
				spans.push(new int[] { worstIndex, end });
			}
		}
		for (int i = 1; i < retain.length; i++) if (retain[i]) kept.add(from + i);
	}

	static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
		double dx = bx - ax;
		double dz = bz - az;
		double lengthSquared = dx * dx + dz * dz;
		// t is the projection clamped to the segment, so points beyond an end measure to that end.
		// A zero-length segment measures to a.
		double t = lengthSquared <= 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / lengthSquared));
		return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
	}

	record Step(
		int index,
		TravelMode mode,
		boolean unknown
	) {

		/**
		 * Two steps belong to one leg when both mode and unknown flag match; the cell is ignored.
		 */
		boolean sameLeg(Step other) {
			return mode == other.mode && unknown == other.unknown;
		}
	}
}
