package dev.meldario.voxymapaddon.client.nav;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The navigation core: plans routes off the worker thread and follows them.
 *
 * <p>Event flow. The user starts a destination (world-map dialog, waypoint
 * dialog, or {@code /voxymap ...}). {@link #start} sets the target, bumps
 * the planning generation — which supersedes any route still being computed —
 * and snapshots the blocks around both endpoints on the client thread (the
 * only thread allowed to read the world). The snapshot goes to the planning
 * worker, which scans it into a {@link NavGrid} and runs both planners; the
 * result comes back as one object and the next {@link #tick} applies it, so
 * the HUD never sees a half-built route.
 *
 * <p>Each plan is computed for a fixed {@link Capabilities} snapshot; when the
 * player's boat or flight capability changes mid-route, a new plan is made.
 */
public final class Navigator {
	/** Within this many blocks horizontally the destination counts as reached. */
	static final double ARRIVE_BLOCKS = 6.0;

	/** Sideways distance from the route that counts as having left it (on foot / boat). */
	static final double OFF_ROUTE_BLOCKS = 16.0;

	/** Same, but for flights, which drift further off. */
	static final double OFF_FLIGHT_BLOCKS = 96.0;

	/** Sustained off-route ticks (two seconds) before a replan triggers. */
	static final int OFF_ROUTE_TICKS = 40;

	/** Minimum time between two automatic replans, in nanoseconds. */
	static final long REPLAN_COOLDOWN_NANOS = 8_000_000_000L;

	/** How often the inventory is re-scanned for capability changes (two seconds). */
	static final int CAPABILITY_CHECK_TICKS = 40;

	/** Route math never needs normal priority — stay out of the gameplay threads' way. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		// A daemon thread cannot keep the game process alive on exit. With a single thread, jobs
		// run one at a time in submission order, so a newer plan's result is always written after
		// an older one's.
		Thread thread = new Thread(runnable, "VoxyMap route");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	});

	/**
	 * Every start, stop and replan increments this. A job or result carrying any other number is
	 * superseded and gets discarded.
	 */
	private static final AtomicLong GENERATION = new AtomicLong();

	/** Hand-off slot for the finished plan; touched only by the worker and the client thread. */
	private static volatile Result pending;

	/** The active destination, or {@code null} when navigation is off. */
	private static Target target;

	/** What the HUD draws: the flight when the planner prefers it, else the walking plan. */
	private static Route route;

	/** The walking plan offered next to a flight, unless it is only the direct line. */
	private static Route alternative;

	/** Capability snapshot of the active plans — drives auto-replanning. */
	private static Capabilities planCaps = Capabilities.ON_FOOT;

	/**
	 * This state and the fields below are read and written only on the client thread. Only pending
	 * crosses to the worker.
	 */
	private static Status status = Status.IDLE;
	private static RouteProgress.State progress;
	private static int segmentHint;
	private static int offRouteTicks;
	private static int capabilityTicks;
	private static long lastPlanNanos;
	private static boolean announced;
	private static boolean groundMissing;

	private Navigator() {
	}

	// --- Commands ----------------------------------------------------------

	/**
	 * Whether navigation can run in this session at all — without Voxy there
	 * is no safe terrain reading, so every entry point stays inert.
	 */
	public static boolean available() {
		return VoxyPresence.voxy();
	}

	/** Starts (or restarts) navigation to {@code destination}; plans asynchronously. */
	public static boolean start(Target destination) {
		return start(Minecraft.getInstance(), destination);
	}

	/**
	 * Starts navigation with an explicit minecraft handle (command callers
	 * already own one). Returns {@code false} when there is no world, no
	 * destination, or Voxy is absent; only the last case is told to the player.
	 */
	public static boolean start(Minecraft minecraft, Target destination) {
		if (!available()) {
			if (minecraft.player != null) {
				minecraft.player.sendSystemMessage(Component.translatable("message.voxymapaddon.route.no_voxy"));
			}
			return false;
		}
		if (minecraft.level == null || minecraft.player == null || destination == null) {
			return false;
		}

		// Silent reset: switching destinations must not print "navigation stopped".
		stopQuietly();
		target = destination;
		// Each new destination gets its own "started" message. Replans keep announced set and stay
		// silent.
		announced = false;
		plan(minecraft);
		return true;
	}

	/** Ends navigation and clears every piece of route state. */
	public static void stop() {
		stop(Minecraft.getInstance());
	}

	/** Ends navigation and clears every piece of route state. */
	public static void stop(Minecraft minecraft) {
		// Captured before stopQuietly() clears target, so the message goes out only if something
		// was actually running.
		boolean wasActive = target != null;
		stopQuietly();
		if (wasActive && minecraft.player != null) {
			minecraft.player.sendSystemMessage(Component.translatable("message.voxymapaddon.route.stopped"));
		}
	}

	private static void stopQuietly() {
		// Invalidate generations so an in-flight plan cannot resurrect the route.
		GENERATION.incrementAndGet();
		// Also drops a finished plan that has not been applied yet.
		pending = null;
		target = null;
		route = null;
		alternative = null;
		progress = null;
		status = Status.IDLE;
		segmentHint = 0;
		offRouteTicks = 0;
		groundMissing = false;
	}

	// --- Read-only state for the HUD and commands --------------------------

	/** Whether a destination is currently set. */
	public static boolean active() {
		return target != null;
	}

	/** The active destination, or {@code null} when navigation is off. */
	public static Target target() {
		return target;
	}

	/**
	 * The displayed route: the flight when the planner prefers it, otherwise
	 * the walking plan. {@code null} until the first plan lands.
	 */
	public static Route current() {
		return route;
	}

	/** The displayed route (see {@link #current}). */
	public static Route route() {
		return route;
	}

	/**
	 * The route NOT displayed: the walking plan shown next to a flight when
	 * it is a real plan rather than the direct line, else {@code null}.
	 */
	public static Route alternative() {
		return alternative;
	}

	/** The displayed route's polyline; empty until the first plan completes. */
	public static List<Route.Point> polyline() {
		Route now = route;
		return now == null ? List.of() : now.points();
	}

	/** The walking alternative's polyline; empty when there is none. */
	public static List<Route.Point> alternativePolyline() {
		Route now = alternative;
		return now == null ? List.of() : now.points();
	}

	/** The current planning phase, for the panel. */
	public static Status status() {
		return status;
	}

	/** The player's progress along the displayed route. */
	public static RouteProgress.State progress() {
		return progress;
	}

	/** The capability snapshot the displayed plans were computed for. */
	public static Capabilities capabilities() {
		return planCaps;
	}

	/** Whether the displayed walking plan fell back to the straight line. */
	public static boolean groundMissing() {
		return groundMissing;
	}

	// --- Per-tick maintenance ----------------------------------------------

	/**
	 * Runs once per client tick; the client thread must be the caller. Applies
	 * a finished plan, detects arrival and off-route drift, and replans when
	 * the player leaves the route or their boat or flight capability changes.
	 */
	public static void tick(Minecraft minecraft) {
		if (target == null) {
			return;
		}
		LocalPlayer player = minecraft.player;
		if (minecraft.level == null || player == null) {
			stopQuietly();
			return;
		}

		// currentWorldId may be null. equals() then returns false, so navigation stops in that
		// case too.
		if (!target.worldId().equals(MinimapRenderer.currentWorldId(minecraft))) {
			// A route is worthless across a dimension change; dropping it beats
			// silently pointing at coordinates that mean something else now.
			stopQuietly();
			player.sendSystemMessage(Component.translatable("message.voxymapaddon.route.other_dimension"));
			return;
		}

		// Apply the result of a plan requested earlier, if it is still current.
		Result result = pending;
		// A stale result is left in the slot. The next plan() or stopQuietly() clears it, and it
		// never matches again.
		if (result != null && result.generation() == GENERATION.get()) {
			pending = null;
			apply(minecraft, result);
		}

		// Arrived: horizontal distance decides — height never blocks acceptance.
		if (Math.hypot(target.x() - player.getX(), target.z() - player.getZ()) <= ARRIVE_BLOCKS) {
			String name = target.name();
			// Read before stopQuietly() nulls target.
			stopQuietly();
			player.sendSystemMessage(Component.translatable("message.voxymapaddon.route.arrived", name));
			return;
		}
		if (route == null) {
			return; // first plan still in flight
		}

		// The hint is the segment found on the previous tick. apply() resets it to 0 because old
		// indices mean nothing on a new polyline.
		progress = RouteProgress.locate(route, player.getX(), player.getZ(), segmentHint);
		segmentHint = progress.segment();

		boolean busy = status == Status.PLANNING;
		// Measured from when the last plan was requested, including the user's own start, not from
		// when it finished.
		boolean sinceCooldown = System.nanoTime() - lastPlanNanos > REPLAN_COOLDOWN_NANOS;
		double limit = route.flight() ? OFF_FLIGHT_BLOCKS : OFF_ROUTE_BLOCKS;

		// Off-route detection only applies to a planned route, not the direct line.
		offRouteTicks = !route.direct() && progress.offRoute() > limit ? offRouteTicks + 1 : 0;

		// On a tick that replans, the capability counter does not advance.
		if (!busy && sinceCooldown && offRouteTicks > OFF_ROUTE_TICKS) {
			offRouteTicks = 0;
			plan(minecraft);
		} else if (++capabilityTicks >= CAPABILITY_CHECK_TICKS) {
			// Gaining or losing a boat or the ability to fly replans the route.
			capabilityTicks = 0;
			Capabilities now = capabilities(player);
			// Only boat and canFly() are compared. A change in any other field does not replan on
			// its own.
			if (!busy && sinceCooldown && (now.boat() != planCaps.boat() || now.canFly() != planCaps.canFly())) {
				plan(minecraft);
			}
		}
	}

	/** Adopts a finished plan and announces the route on its first arrival. */
	private static void apply(Minecraft minecraft, Result result) {
		// ACTIVE is set even when planning threw. The direct line is then what is shown.
		status = Status.ACTIVE;
		planCaps = result.caps();
		if (result.error() != null) {
			VoxyMapClient.LOGGER.warn("[VoxyMap] Route planning failed, showing the direct line", result.error());
		}
		groundMissing = !result.groundFound();
		// Show the flight when the planner prefers it, keeping a real walking plan as the alternative.
		if (ElytraPlanner.prefer(result.flight(), result.ground(), result.caps())) {
			route = result.flight();
			// A direct ground route would only duplicate the straight line, so it is not offered
			// as an alternative.
			alternative = result.ground() != null && !result.ground().direct() ? result.ground() : null;
		} else {
			route = result.ground();
			alternative = null;
		}
		// Segment indices and the drift count belonged to the previous polyline.
		segmentHint = 0;
		offRouteTicks = 0;

		if (!announced && route != null && minecraft.player != null) {
			announced = true;
			minecraft.player.sendSystemMessage(Component.translatable(
					"message.voxymapaddon.route.started",
					target.name(),
					RouteText.distance(route.length()),
					RouteText.duration(route.seconds()),
					RouteText.mode(route.points().getFirst().mode())));
			// The straight-line notice only makes sense when the walking plan is the one
			// displayed.
			if (groundMissing && !route.flight()) {
				minecraft.player.sendSystemMessage(Component.translatable("message.voxymapaddon.route.direct"));
			}
		}
	}

	// --- Planning job -------------------------------------------------------

	/** Snapshots the blocks around both endpoints and plans on the worker thread. */
	private static void plan(Minecraft minecraft) {
		LocalPlayer player = minecraft.player;
		Level level = minecraft.level;
		if (player == null || level == null || target == null) {
			return;
		}
		// Incrementing here makes the cancelled check of any earlier job return true.
		long generation = GENERATION.incrementAndGet();
		pending = null;
		status = Status.PLANNING;
		// Starts the replan cooldown now, before the job has even run.
		lastPlanNanos = System.nanoTime();

		// Every world and player read happens here on the client thread. The worker only sees
		// these captured values and the terrain snapshot.
		Capabilities caps = capabilities(player);
		double startX = player.getX();
		double startY = player.getY();
		double startZ = player.getZ();
		// Copied so the worker never reads the static target, which the client thread may null at
		// any time.
		Target goal = target;

		NavArea area = NavArea.around(startX, startZ, goal.x(), goal.z());
		NavTerrain terrain = NavTerrain.prepare(level, area, (int) Math.floor(startY));
		// The exclusive top of the world. For example, minY -64 with height 384 gives 320.
		int scanTop = level.getMinY() + level.getHeight();
		boolean ceiling = level.dimensionType().hasCeiling();
		// Becomes true once any later start, stop or plan bumps the generation.
		BooleanSupplier cancelled = () -> GENERATION.get() != generation;

		WORKER.execute(() -> {
			// The job may have waited in the queue behind an older one and been superseded
			// meanwhile.
			if (cancelled.getAsBoolean()) {
				return;
			}
			Route ground = null;
			Route flight = null;
			Throwable error = null;
			try {
				// Passing cancelled in lets a superseded scan stop early.
				NavGrid grid = terrain != null ? terrain.scan(cancelled) : null;
				if (cancelled.getAsBoolean()) {
					return;
				}
				if (grid != null && NavTerrain.anyKnown(grid)) {
					ground = RoutePlanner.plan(grid, caps, startX, startY, startZ,
							goal.x(), goal.y(), goal.z(), cancelled);
				}
				if (cancelled.getAsBoolean()) {
					return;
				}
				// No flight is planned in a dimension with a ceiling.
				if (caps.elytra() && !ceiling) {
					// With no scanned grid, the flight planner still runs on an empty placeholder
					// grid.
					NavGrid heights = grid != null ? grid : NavGrid.empty(0, 0, 1, 1, 1);
					flight = ElytraPlanner.plan(heights, startX, startY, startZ,
							goal.x(), goal.y(), goal.z(), scanTop);
				}
			} catch (Throwable throwable) {
				// Any failure still publishes a result: the direct line plus the error for apply()
				// to log. The cancelled returns above publish nothing.
				error = throwable;
			}
			// Recorded before the fallback below replaces a null ground route.
			boolean found = ground != null;
			// Fall back to the straight line when no ground route was found.
			if (ground == null) {
				// A NaN goal height, such as from the coordinate command, is replaced by the start
				// height.
				double goalY = Double.isNaN(goal.y()) ? startY : goal.y();
				ground = Route.direct(startX, startY, startZ, goal.x(), goalY, goal.z());
			}
			// A single volatile write publishes the whole Result, so tick() sees either none of it
			// or all of it.
			pending = new Result(generation, ground, flight, caps, found, error);
		});
	}

	// --- Capability detection -----------------------------------------------

	/**
	 * Reads what this player could use to cross the world: a boat under them
	 * or carried, gliders worn or carried, and the rockets they bring along.
	 */
	public static Capabilities capabilities(LocalPlayer player) {
		// Riding a boat counts even if none is in the inventory.
		boolean boat = player.getVehicle() instanceof AbstractBoat;
		boolean elytraWorn = player.getItemBySlot(EquipmentSlot.CHEST).has(DataComponents.GLIDER);
		boolean elytra = elytraWorn;
		int rockets = 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.isEmpty()) {
				continue;
			}
			// The else-if chain lets one stack count toward at most one capability.
			if (stack.is(ItemTags.BOATS) || stack.is(ItemTags.CHEST_BOATS)) {
				boat = true;
			} else if (stack.has(DataComponents.GLIDER)) {
				elytra = true;
			} else if (stack.is(Items.FIREWORK_ROCKET)) {
				rockets += stack.getCount();
			}
		}
		// The offhand is counted separately only when the slot scan above does not already cover it.
		ItemStack offhand = player.getItemBySlot(EquipmentSlot.OFFHAND);
		if (offhand.is(Items.FIREWORK_ROCKET) && inventory.getContainerSize() <= 36) {
			rockets += offhand.getCount();
		}
		return new Capabilities(boat, elytra, elytraWorn, rockets);
	}

	/** A worker hand-off: the plans and the conditions they were computed for. */
	private record Result(
			long generation,
			Route ground,
			Route flight,
			Capabilities caps,
			boolean groundFound,
			Throwable error
	) {
	}

	/** Where the active destination comes from; planning always happens in this world. */
	public record Target(String name, double x, double y, double z, String worldId) {
	}

	/** The planning phases the panel distinguishes. */
	public enum Status {
		/** No navigation active. */
		IDLE,
		/** A plan is being computed off-thread. */
		PLANNING,
		/** A route is displayed. */
		ACTIVE
	}
}
