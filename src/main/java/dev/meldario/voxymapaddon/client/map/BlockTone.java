package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.meldario.voxymapaddon.client.mixin.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Resolves each block state to the colour, tinting and transparency the map
 * needs, and answers questions about how a block sits in the world.
 *
 * <p>
 * The colour is taken, in order, from the largest upward quad of the block's
 * model, from the model's particle sprite, and finally from the block's map
 * colour. Sprite colours are averaged over a grid of texels of the sprite's
 * original image; faint texels are skipped. Results are cached per block
 * state and dropped when the client reloads its models.
 */
public final class BlockTone
{
	/** At or below this alpha a texel is not sampled. */
	private static final int SAMPLE_ALPHA_FLOOR = 10;
	/** Sampling-grid step ceiling. The requested step is {@code size/8},
	 * clamped to between 1 and this value. */
	private static final int SAMPLE_STEP_CEILING = 4;
	/**
	 * Divides the image size into the requested sampling step before clamping; see gridCells for
	 * worked sizes.
	 */
	private static final int SAMPLE_STEP_DIVISOR = 8;
	/** A translucent-layer face at or below this alpha counts as see-through. */
	private static final int CLEAR_ALPHA_CEILING = 240;
	/** Below this top height a block is "short". */
	private static final double LOW_SHAPE_TOP = 0.25;
	/** No tint index. */
	private static final int NO_TINT = -1;

	/**
	 * Map-relevant facts about a block.
	 *
	 * @param tintIndex           the tint index to query, or {@link #NO_TINT}
	 * @param top                 the atlas sprite the colour was taken from
	 * @param translucent         whether the block is treated as see-through
	 */
	public record Info(int argb, int tintIndex, boolean translucent, boolean glowing, boolean shortShape,
		TextureAtlasSprite top)
	{
	}

	/** A resolved face colour together with its tint index, sprite and layer transparency. */
	private record Face(int argb, int tintIndex, TextureAtlasSprite top, boolean layerTranslucent)
	{
		/**
		 * Colourless (argb 0), so resolveFace always runs at least its first stage.
		 */
		static final Face NONE = new Face(0, NO_TINT, null, false);

		boolean colourless()
		{
			return this.argb == 0;
		}
	}

	/** A 2-D vector in the horizontal plane. */
	private record Flat(float x, float z)
	{
		float crossWith(Flat other)
		{
			return this.x * other.z - this.z * other.x;
		}
	}

	/** A sampled texel inside the top sprite's original image. */
	private record Cell(int x, int y)
	{
	}

	/**
	 * Sums the sampled pixels channel by channel and averages them.
	 */
	private static final class Tally
	{
		/**
		 * Sums are longs; even 255 per texel over a full grid stays far inside range.
		 */
		private long alpha;
		private long red;
		private long green;
		private long blue;
		private int taken;

		void take(final int pixel)
		{
			// The unsigned shift keeps alpha in 0..255; a signed shift would make an opaque pixel
			// negative.
			this.alpha += pixel >>> 24;
			this.red += (pixel >> 16) & 0xFF;
			this.green += (pixel >> 8) & 0xFF;
			this.blue += pixel & 0xFF;
			this.taken++;
		}

		/** Empty when nothing was sampled; {@code 0} when the average is pure black. */
		OptionalInt mean()
		{
			if (this.taken == 0)
			{
				return OptionalInt.empty();
			}
			// Integer division truncates: red values 255 and 254 over two texels give 254.
			final int r = (int) (this.red / this.taken);
			final int g = (int) (this.green / this.taken);
			final int b = (int) (this.blue / this.taken);
			// Pure black is reported as colourless, so the next colour source is tried.
			if ((r | g | b) == 0)
			{
				return OptionalInt.of(0);
			}
			// The averaged alpha is kept, so partlyClear can judge how see-through the face is.
			return OptionalInt.of(
				(int) (this.alpha / this.taken) << 24 | r << 16 | g << 8 | b);
		}
	}

	private static final ConcurrentHashMap<BlockState, Info> BLOCK_CACHE = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<FluidState, Boolean> FLUID_CACHE = new ConcurrentHashMap<>();
	/** Identity of the model set the cache was built against — a reload replaces it. */
	private static volatile Object cachedModelSet;

	/** Fixed seed for the random source used when collecting model parts. */
	private static final long VARIANT_SEED = 0L;

	/** One random source per thread for collecting model parts. */
	private static final ThreadLocal<RandomSource> VARIANT_RANDOM = ThreadLocal.withInitial(BlockTone::seededVariantRandom);

	private static RandomSource seededVariantRandom()
	{
		return RandomSource.create(VARIANT_SEED);
	}

	private BlockTone()
	{
	}

	/**
	 * The cached facts for a block state, built on first request.
	 */
	public static Info info(final BlockState state, final BlockGetter world, final BlockPos pos)
	{
		// Checked before the lookup so an entry built against replaced models is never returned.
		forgetIfModelsReloaded();
		final Info cached = BLOCK_CACHE.get(state);
		if (cached != null)
		{
			return cached;
		}
		// Keyed by state only: the world and position of the first request fix the map colour and
		// short shape for every position of that state. Two threads may build the same state at
		// once; the later put wins.
		final Info fresh = build(state, world, pos);
		BLOCK_CACHE.put(state, fresh);
		return fresh;
	}

	/**
	 * Whether the fluid's model renders in a translucent layer; cached per fluid state.
	 */
	public static boolean translucentFluid(final FluidState fluid)
	{
		// This cache is emptied only when info notices a model reload; this method does not check
		// for one itself.
		final Boolean cached = FLUID_CACHE.get(fluid);
		if (cached != null)
		{
			return cached;
		}
		final boolean fresh = Minecraft.getInstance().getModelManager().getFluidStateModelSet()
			.get(fluid).layer().translucent();
		FLUID_CACHE.put(fluid, fresh);
		return fresh;
	}

	/**
	 * The block's live tint at a blended world position, or white when it has
	 * none or its tint source fails.
	 */
	public static int tintColor(final BlockState state, final Info info, final BlockAndTintGetter blended,
		final BlockPos pos)
	{
		final BlockTintSource source = tintSourceOf(state, info);
		if (source == null)
		{
			// -1 is 0xFFFFFFFF, opaque white.
			return NO_TINT;
		}
		try
		{
			return source.colorInWorld(state, blended, pos);
		}
		catch (final RuntimeException | LinkageError e)
		{
			// A tint source that fails must not take the column build down with it.
			return NO_TINT;
		}
	}

	/**
	 * The tint source for a block: the fluid model's for liquids, otherwise the
	 * block colour's for the face's tint index. Null when there is none.
	 */
	private static BlockTintSource tintSourceOf(final BlockState state, final Info info)
	{
		final Minecraft game = Minecraft.getInstance();
		// Liquids ignore the tint index in info and take the fluid model's tint source.
		if (state.getBlock() instanceof LiquidBlock)
		{
			final FluidState fluid = state.getFluidState();
			return fluid.isEmpty() ? null
				: game.getModelManager().getFluidStateModelSet().get(fluid).tintSource();
		}
		final int index = info.tintIndex();
		// A negative index covers NO_TINT.
		return index < 0 ? null : game.getBlockColors().getTintSource(state, index);
	}

	/** Drops cached block and fluid answers when the client reloads its models. */
	private static void forgetIfModelsReloaded()
	{
		final Object current = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		// Compared by identity, so any new model set object counts as a reload.
		if (current != cachedModelSet)
		{
			BLOCK_CACHE.clear();
			FLUID_CACHE.clear();
			cachedModelSet = current;
		}
	}

	/**
	 * Builds the facts for one block state from its model, face colour and shape.
	 */
	private static Info build(final BlockState state, final BlockGetter world, final BlockPos pos)
	{
		final BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
		final Face face = resolveFace(state, world, pos, model);

		boolean translucent = clearByKind(state);
		// A missing model or a mostly clear translucent face makes the block see-through even when
		// its kind does not.
		if (model == null || partlyClear(face))
		{
			translucent = true;
		}

		// Any light emission above zero counts as glowing.
		return new Info(face.argb(), face.tintIndex(), translucent, state.getLightEmission() > 0,
			isLowShape(state, world, pos), face.top());
	}

	/**
	 * Tries each colour source in turn until one yields a colour: the largest
	 * upward quad, the particle sprite, then the map colour. Without a model
	 * only the map colour is tried.
	 */
	private static Face resolveFace(final BlockState state, final BlockGetter world, final BlockPos pos,
		final BlockStateModel model)
	{
		final UnaryOperator<Face> byMap = prev -> fromMapColor(state, world, pos, prev);
		final List<UnaryOperator<Face>> stages = model == null
			? List.of(byMap)
			: List.of(
				prev -> fromTopQuad(model),
				prev -> fromParticle(model, prev),
				byMap);

		Face face = Face.NONE;
		for (final UnaryOperator<Face> stage : stages)
		{
			// Checked before each stage, so a stage runs only while every earlier one gave no
			// colour.
			if (!face.colourless())
			{
				break;
			}
			face = stage.apply(face);
		}
		return face;
	}

	private static Face fromTopQuad(final BlockStateModel model)
	{
		final BakedQuad quad = largestUpwardQuad(model);
		if (quad == null)
		{
			return Face.NONE;
		}
		final TextureAtlasSprite sprite = quad.materialInfo().sprite();
		return new Face(averageColor(sprite), quad.materialInfo().tintIndex(), sprite,
			quad.materialInfo().layer().translucent());
	}

	/**
	 * The particle sprite's colour with tint index 0, keeping the previous
	 * stage's layer transparency.
	 */
	private static Face fromParticle(final BlockStateModel model, final Face prev)
	{
		final TextureAtlasSprite sprite = model.particleMaterial().sprite();
		// The tint index is always 0 here.
		return new Face(averageColor(sprite), 0, sprite, prev.layerTranslucent());
	}

	private static Face fromMapColor(final BlockState state, final BlockGetter world, final BlockPos pos,
		final Face prev)
	{
		final MapColor map = state.getMapColor(world, pos);
		// MapColor.NONE yields 0 so the face stays colourless; any other map colour is forced
		// fully opaque. The sprite of an earlier stage is kept.
		final int argb = (map == MapColor.NONE) ? 0 : 0xFF000000 | map.col;
		return new Face(argb, NO_TINT, prev.top(), prev.layerTranslucent());
	}

	/**
	 * Air and transparent blocks count as see-through by their kind alone.
	 */
	private static boolean clearByKind(final BlockState state)
	{
		return (state.getBlock() instanceof AirBlock)
			|| (state.getBlock() instanceof TransparentBlock);
	}

	/**
	 * A face in a translucent layer whose averaged alpha is not near opaque.
	 */
	private static boolean partlyClear(final Face face)
	{
		// Averaged alpha 240 counts as clear and 241 does not; faces from non-translucent layers
		// never count.
		return face.layerTranslucent()
			&& (face.argb() >>> 24) <= CLEAR_ALPHA_CEILING;
	}

	/**
	 * Whether the block has a non-empty shape whose top lies below
	 * {@link #LOW_SHAPE_TOP}. Air and liquids never do.
	 */
	private static boolean isLowShape(final BlockState state, final BlockGetter world, final BlockPos pos)
	{
		if ((state.getBlock() instanceof AirBlock) || (state.getBlock() instanceof LiquidBlock))
		{
			return false;
		}
		try
		{
			final VoxelShape shape = state.getShape(world, pos);
			// A top at 0.125 is short; one at exactly 0.25 is not.
			return !shape.isEmpty() && shape.max(Direction.Axis.Y) < LOW_SHAPE_TOP;
		}
		catch (final RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Every upward-facing quad of the model's parts: those culled against the
	 * top face plus unculled quads that face up.
	 */
	private static List<BakedQuad> upwardQuads(final BlockStateModel model)
	{
		final List<BlockStateModelPart> parts = new ArrayList<>();
		// Seeded once per thread and not reset, so successive calls continue the sequence rather
		// than repeat it.
		model.collectParts(VARIANT_RANDOM.get(), parts);
		final List<BakedQuad> quads = new ArrayList<>();
		for (final BlockStateModelPart part : parts)
		{
			// Quads culled against the top face; unculled quads are filtered by their own
			// direction below.
			quads.addAll(part.getQuads(Direction.UP));
			for (final BakedQuad loose : part.getQuads(null))
			{
				if (loose.direction() == Direction.UP)
				{
					quads.add(loose);
				}
			}
		}
		return quads;
	}

	private static final Comparator<BakedQuad> BY_PLAN_AREA =
		Comparator.comparingDouble(BlockTone::planArea);

	/** The upward quad covering the most area seen from above; the first wins ties. */
	private static BakedQuad largestUpwardQuad(final BlockStateModel model)
	{
		BakedQuad best = null;
		for (final BakedQuad quad : upwardQuads(model))
		{
			// An equal area does not replace the current best, so the first such quad wins.
			if (best != null && BY_PLAN_AREA.compare(quad, best) <= 0)
			{
				continue;
			}
			best = quad;
		}
		return best;
	}

	/**
	 * Quad area projected onto the horizontal plane: half the absolute cross
	 * product of its two diagonals.
	 */
	private static float planArea(final BakedQuad quad)
	{
		// Unit square (0,0),(1,0),(1,1),(0,1): diagonals (1,1) and (-1,1), cross product 2, area
		// 1. A vertical quad projects to 0.
		return Math.abs(diagonal(quad, 0, 2).crossWith(diagonal(quad, 1, 3))) * 0.5F;
	}

	private static Flat diagonal(final BakedQuad quad, final int from, final int to)
	{
		return new Flat(
			quad.position(to).x() - quad.position(from).x(),
			quad.position(to).z() - quad.position(from).z());
	}

	/** At or below the alpha floor a pixel is too faint to sample. */
	private static boolean countsAsSample(final int pixel)
	{
		// Alpha 10 is skipped, 11 is sampled.
		return pixel >>> 24 > SAMPLE_ALPHA_FLOOR;
	}

	private static NativeImage originalOf(final TextureAtlasSprite sprite)
	{
		return sprite == null ? null
			: ((SpriteContentsAccessor) sprite.contents()).getVoxymapOriginalImage();
	}

	/**
	 * An evenly spaced square sampling grid over an image of the given size.
	 */
	private static List<Cell> gridCells(final int size)
	{
		// An empty grid samples nothing, so averageColor returns 0.
		if (size <= 0)
		{
			return List.of();
		}
		final int step = Math.max(1, Math.min(SAMPLE_STEP_CEILING, size / SAMPLE_STEP_DIVISOR));
		// Worked sizes: 16 gives step 2 and an 8x8 grid; 64 gives step 4 and 16x16; 4 gives step 1
		// and 4x4. The last cell sits at (count-1)*step, inside the image.
		final int count = size / step;
		final List<Cell> cells = new ArrayList<>(count * count);
		for (int row = 0; row < count; row++)
		{
			for (int col = 0; col < count; col++)
			{
				cells.add(new Cell(col * step, row * step));
			}
		}
		return cells;
	}

	/**
	 * The average of the given pixels that count as samples; empty when none do.
	 */
	private static OptionalInt sampledMean(final NativeImage image, final List<Cell> cells)
	{
		final Tally tally = new Tally();
		for (final Cell cell : cells)
		{
			final int pixel = image.getPixel(cell.x(), cell.y());
			if (countsAsSample(pixel))
			{
				tally.take(pixel);
			}
		}
		return tally.mean();
	}

	/**
	 * The sprite's average colour, or zero when it has no original image or
	 * nothing could be sampled.
	 */
	private static int averageColor(final TextureAtlasSprite sprite)
	{
		// Reads of the original images happen under the shared sprite lock.
		SpriteReadLock.LOCK.readLock().lock();
		try
		{
			final NativeImage image = originalOf(sprite);
			if (image == null)
			{
				return 0;
			}
			// The smaller side sizes the grid so every cell lies inside both dimensions.
			final List<Cell> cells = gridCells(Math.min(image.getWidth(), image.getHeight()));
			return sampledMean(image, cells).orElse(0);
		}
		finally
		{
			SpriteReadLock.LOCK.readLock().unlock();
		}
	}


}
