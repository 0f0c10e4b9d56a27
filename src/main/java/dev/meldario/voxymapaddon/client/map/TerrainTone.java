package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Lights sampled terrain into map colour.
 *
 * <p>{@link #environment} digests the player's position and the dimension into a {@link ShadeEnv}
 * before any colour is chosen, and the colours are then computed from that snapshot alone.
 */
public final class TerrainTone {
    /** Returned by {@link #caveStart} when the player is not under a cave ceiling. */
    public static final int NO_CAVE = Integer.MAX_VALUE;

    /** Colour of a column with nothing to draw. */
    private static final int VOID_COLOR = 0xFF0A0017;

    /** Colour of a column with nothing to draw beneath a cave ceiling. */
    private static final int CAVE_VOID_COLOR = 0xFF000000;

    /** Most translucent layers kept per column. */
    private static final int MAX_LAYERS = 5;

    /** Daylight brightness levels rendered on a sky-lit map. */
    private static final int SKY_LEVELS = 5;

    /** Channel sum a glowing colour is lifted to at least. */
    private static final int GLOW_CHANNEL_SUM = 407;

    /** Depth below the first layer from which the scan leaps over the rest of a translucent run. */
    private static final int LEAP_MIN_DEPTH = 5;

    /** Range a column's slope is clamped to. */
    private static final int SLOPE_MIN = -128;
    private static final int SLOPE_MAX = 127;

    /** Height of a column without a loaded chunk; no slope is measured against it. */
    private static final int NO_HEIGHT = Integer.MIN_VALUE;

    /** Sky light in the open. */
    private static final int FULL_SKY = 15;

    /** Ambient light from which a dimension is drawn flat, without light shading. */
    private static final float END_LIKE_AMBIENT = 0.25F;

    /**
     * shine maps light 0..15 onto (9 + light) / 24, i.e. 0.375..1.
     */
    private static final float LIGHT_BASE = 9.0F;
    private static final float LIGHT_SPAN = 24.0F;

    /** Heights, found flags and first Y of the last computed grid. */
    public int[] lastHeights;
    /**
     * lastHeights is (w + 1) × (w + 1) and includes the frame; lastFound and lastFirstY are w × w,
     * indexed lz * w + lx. Each computeGrid call replaces all three.
     */
    public boolean[] lastFound;
    public int[] lastFirstY;
    /**
     * blend and probe are reused across calls, so one instance computes one grid at a time.
     */
    private final BiomeBlend blend = new BiomeBlend();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    // ---------------- the lighting environment --------------------------------------------------------

    public static ShadeEnv environment(ClientLevel level, int caveStart) {
        return environment(level, MapDim.of(level), caveStart);
    }

    /**
     * {@link #environment(ClientLevel, int)} for callers that already classified {@code dim}.
     */
    public static ShadeEnv environment(ClientLevel level, MapDim dim, int caveStart) {
        Lighting lighting = lightingOf(level, dim);

        DimensionShadowTint tint = dim.overworld() ? DimensionShadowTint.OVERWORLD
                : dim.nether() ? DimensionShadowTint.NETHER : DimensionShadowTint.NEUTRAL;

        return new ShadeEnv(level, caveStart, lighting.levels(), lighting.enabled(),
                lighting.single(), tint.r(), tint.g(), tint.b());
    }

    /**
     * Bright dimensions are drawn flat, sky-lit ones by daylight level, and the rest at one brightness
     * taken from the current hour.
     */
    private static Lighting lightingOf(ClientLevel level, MapDim dim) {
        float ambient = dim.ambientLight();
        // Ambient light of 0.25 or more draws the map with one level and no light shading.
        if (ambient >= END_LIKE_AMBIENT) {
            return Lighting.FLAT;
        }
        // A skyless, dim dimension gets one level whose brightness follows the hour.
        return dim.hasSky() ? Lighting.SKYLIT : new Lighting(1, true, sunBrightness(level, ambient));
    }

    /**
     * How bright the dimension is at this hour, 0..1: the sky light factor mapped onto the day, raised by
     * the dimension's ambient light.
     */
    public static float sunBrightness(ClientLevel level) {
        return sunBrightness(level, level.dimensionType().ambientLight());
    }

    public static float sunBrightness(ClientLevel level, float ambientLight) {
        float factor = level.environmentAttributes()
                .getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, BlockPos.ZERO);
        // The factor maps linearly from 0.24 → 0 to 1 → 1. A factor of 0.62 gives 0.5.
        float sky = Math.clamp((factor - 0.24f) / 0.76f, 0f, 1f);
        // Ambient 0.1 gives a floor of 0.1 × 24 / 15 = 0.16, and a sky of 0.5 then gives 0.16 +
        // 0.84 × 0.5 = 0.58. From ambient 0.625 up the floor is 1 and the hour has no effect.
        float floor = Math.min(1f, ambientLight * LIGHT_SPAN / FULL_SKY);
        return floor + (1f - floor) * sky;
    }

    /**
     * The level to <em>display</em> the map at, out of {@code levels}: 0 in full daylight, darker levels
     * as the sun goes down.
     */
    public static int displayLevel(ClientLevel level, int levels) {
        int top = levels - 1;
        if (top <= 0) return 0;
        float dim = 1.0f - Math.min(1.0f, sunBrightness(level));
        // Truncation: with 5 levels and brightness 0.58, dim × 4 = 1.68 gives level 1. The darkest
        // level is reached only at brightness 0.
        return (int) (dim * top);
    }

    // ---------------- cave ceiling --------------------------------------------------------------------

    /**
     * Where a cave ceiling begins over the player, or {@link #NO_CAVE} when there is none.
     *
     * <p>The player's column and its eight neighbours must all be roofed; the result is the ceiling over
     * the player's own column, at most three blocks above the eye.
     *
     * @param px player world X.
     * @param py player feet Y.
     * @param pz player world Z.
     */
    public static int caveStart(ClientLevel level, double px, double py, double pz) {
        int minY = level.getMinY();
        int topRoof = level.getMaxY() - 1;

        // eye is the block at head height, one above the block the feet are in.
        int eye = (int) Math.floor(py) + 1;
        if (eye > topRoof || eye < minY) return NO_CAVE;

        int wx = (int) Math.floor(px);
        int wz = (int) Math.floor(pz);
        // The ceiling over the player's own column.
        int headRoof = NO_CAVE;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] offsets = {-1, 0, 1};

        for (int oz : offsets) {
            for (int ox : offsets) {
                int x = wx + ox;
                int z = wz + oz;
                // The shift floors negative coordinates: x = -1 lies in chunk -1 at local x 15.
                int chunkX = x >> 4;
                int chunkZ = z >> 4;

                // An unloaded column or open sky at eye height anywhere around the player means no cave.
                ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                boolean haveColumn = true;
                if (chunk == null) {
                    haveColumn = false;
                }
                // Sky light 15 at eye height in any of the nine columns means open sky.
                if (!haveColumn || level.getBrightness(LightLayer.SKY, pos.set(x, eye, z)) >= FULL_SKY) {
                    return NO_CAVE;
                }

                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                if (top < minY) return NO_CAVE;

                // The ceiling is looked for from eye height up to the column's surface, capped one
                // below the level's max Y. A column with no ceiling in that range means no cave.
                int roof = firstCeilingAbove(level, pos, x, z, eye, Math.min(top, topRoof));
                if (roof == Integer.MIN_VALUE) return NO_CAVE;
                // Neighbours only have to be roofed; only the centre column's ceiling is returned.
                if (ox == 0 && oz == 0) headRoof = roof;
            }
        }
        // With the eye at 64 and the roof at 80, the cave starts at 67.
        return Math.min(headRoof, eye + 3);
    }

    /** Scans upward for the first ceiling block; {@link Integer#MIN_VALUE} when there is none. */
    private static int firstCeilingAbove(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z,
            int scanFrom, int maxY) {
        for (int y = scanFrom; y <= maxY; y++) {
            if (isCeiling(level, pos.set(x, y, z))) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Whether the block at {@code at} roofs the column: anything opaque that is not air, a barrier,
     * leaves or a liquid.
     */
    private static boolean isCeiling(ClientLevel level, BlockPos.MutableBlockPos at) {
        BlockState state = level.getBlockState(at);

        // Air, barriers, leaves and liquid blocks never roof a column, whatever their shape.
        if (state.isAir() || state.is(Blocks.BARRIER) || state.is(BlockTags.LEAVES)
                || state.getBlock() instanceof LiquidBlock) return false;

        // Blocks that pop off when pushed (plants, torches and the like) are no roof.
        if (state.getPistonPushReaction() == PushReaction.POPPED) return false;

        // Blocks whose tone is translucent never roof a column.
        return !BlockTone.info(state, level, at).translucent();
    }

    // ---------------- the grid computation ------------------------------------------------------------

    /** Paints one chunk at every daylight level; {@code around} holds the 3×3 chunks centred on it. */
    public int[][] computeTile(ShadeEnv env, ChunkAccess[] around, int chunkX, int chunkZ) {
        return computeGrid(env, chunkSource(env, around, chunkX, chunkZ), 16, -1);
    }

    /** Paints one chunk at the single daylight level {@code only}. */
    public int[] computeChunk(ShadeEnv env, ChunkAccess[] around, int chunkX, int chunkZ, int only) {
        // only must be below env.levels(); every other plane stays null.
        return computeGrid(env, chunkSource(env, around, chunkX, chunkZ), 16, only)[only];
    }

    private ColumnSource chunkSource(ShadeEnv env, ChunkAccess[] around, int chunkX, int chunkZ) {
        // One BiomeBlend serves every source this object builds; binding it here rebinds any
        // source built earlier.
        blend.bind(env.level(), around, chunkX, chunkZ);
        return new ChunkSource(env.level(), around, chunkX, chunkZ, blend);
    }

    /**
     * Paints a {@code w}×{@code w} grid, one plane per daylight level; with {@code only} >= 0 just that
     * plane is filled. Heights carry a one-column frame to the north and west that slopes are measured
     * against.
     */
    public int[][] computeGrid(ShadeEnv env, ColumnSource src, int w, int only) {
        // For w = 16 the stride is 17, giving 289 heights. Cell (0, 0) sits at 18, its north
        // neighbour at 1 and its north-west neighbour at 0.
        int stride = w + 1;
        int cells = w * w;
        int[] heights = new int[stride * stride];
        // Frame row to the north (with the north-west corner), then the frame column to the west.
        for (int lx = -1; lx < w; lx++) {
            heights[lx + 1] = frameHeight(env, src, lx, -1);
        }
        for (int lz = 0; lz < w; lz++) {
            heights[(lz + 1) * stride] = frameHeight(env, src, -1, lz);
        }
        Profile[] profiles = new Profile[cells];
        boolean[] found = new boolean[cells];
        int[] firstY = new int[cells];
        for (int lz = 0; lz < w; lz++) {
            for (int lx = 0; lx < w; lx++) {
                int cell = lz * w + lx;
                Profile profile = profileOf(env, src, lx, lz);
                profiles[cell] = profile;
                heights[(lz + 1) * stride + lx + 1] = heightOf(env, profile);
                found[cell] = profile.found();
                firstY[cell] = profile.firstY();
            }
        }
        int[][] planes = newPlanes(env.levels(), cells, only);
        int emptyPixel = env.caveStart() != NO_CAVE ? CAVE_VOID_COLOR : VOID_COLOR;
        for (int lz = 0; lz < w; lz++) {
            for (int lx = 0; lx < w; lx++) {
                int cell = lz * w + lx;
                Profile profile = profiles[cell];
                // Only columns without a chunk are NONE. A scanned column that found nothing is
                // still painted, from the void colour in baseColour.
                if (profile.isNone()) {
                    for (int[] plane : planes) {
                        if (plane != null) {
                            plane[cell] = emptyPixel;
                        }
                    }
                } else {
                    int at = (lz + 1) * stride + lx + 1;
                    int height = heights[at];
                    // Slopes are taken against the north and north-west neighbours; the frame
                    // supplies them for the first row and column.
                    int slopeN = slopeTo(height, heights[at - stride]);
                    int slopeD = slopeTo(height, heights[at - stride - 1]);
                    paint(env, src, profile, lx, lz, height, slopeN, slopeD, planes, cell);
                }
            }
        }
        lastHeights = heights;
        lastFound = found;
        lastFirstY = firstY;
        return planes;
    }

    /** One plane per level; with {@code only} >= 0 every other plane stays null. */
    private static int[][] newPlanes(int levels, int cells, int only) {
        int[][] planes = new int[levels][];
        for (int i = 0; i < levels; i++) {
            planes[i] = only >= 0 && only != i ? null : new int[cells];
        }
        return planes;
    }

    private Profile profileOf(ShadeEnv env, ColumnSource src, int lx, int lz) {
        return src.has(lx, lz) ? new ColumnScan(env, src, lx, lz, probe).run() : Profile.NONE;
    }

    private int frameHeight(ShadeEnv env, ColumnSource src, int lx, int lz) {
        // A frame column without a chunk gets NO_HEIGHT, so slopes against it are 0.
        return src.has(lx, lz) ? heightOf(env, profileOf(env, src, lx, lz)) : NO_HEIGHT;
    }

    private static int slopeTo(int height, int neighbour) {
        // Height 200 over a neighbour at -60 differs by 260, which clamps to 127.
        return neighbour == NO_HEIGHT ? 0 : Math.clamp(height - neighbour, SLOPE_MIN, SLOPE_MAX);
    }

    /** The column's relief height: its anchor, one lower for a short top block when that is enabled. */
    private static int heightOf(ShadeEnv env, Profile p) {
        // A short top block lowers the height by one only when the setting is on and a block was
        // found.
        boolean lowTop = p.found() && VoxyMapSettings.adjustHeightForShortBlocks()
                && BlockTone.info(p.top(), env.level(), BlockPos.ZERO).shortShape();
        return p.anchorY() - (lowTop ? 1 : 0);
    }

    // ---------------- column profiles -----------------------------------------------------------------

    /** A translucent block, or a run of them, stacked over the column's top. */
    private static final class Layer {
        final BlockState state;
        final int topY;
        final int light;
        /** Blocks this entry stands for: 1, more when the run continues or a leap skips blocks. */
        int size = 1;

        Layer(BlockState state, int topY, int light) {
            this.state = state;
            this.topY = topY;
            this.light = light;
        }
    }

    /** What the scan does with a block: skip it, discard it, stack it as a layer, or end on it. */
    private enum Fate {
        PASS_OVER, DISCARD, LAYER, SOLID;

        /** Every fate but passing over moves the column's anchor to the block. */
        boolean movesAnchor() {
            return this != PASS_OVER;
        }
    }

    /** A judged block's fate, with its tone when it was looked up. */
    private record Ruling(Fate fate, BlockTone.Info info) {
        static final Ruling PASS_OVER = new Ruling(Fate.PASS_OVER, null);
        static final Ruling DISCARD = new Ruling(Fate.DISCARD, null);
    }

    /** The heights a column is scanned between. */
    private record Window(int top, int bottom) {}

    /** The translucent layers met so far, top first. */
    private static final class LayerStack {
        final List<Layer> layers = new ArrayList<>(MAX_LAYERS);
        private BlockState newest;

        boolean continues(BlockState state) {
            // BlockState instances are shared per state, so == matches the same block with the
            // same properties.
            return state == newest;
        }

        /** Whether {@code y} lies at least {@link #LEAP_MIN_DEPTH} below the first layer. */
        boolean deepBelowFirst(int y) {
            // With the first layer at 70, y = 65 is deep enough to leap and y = 66 is not.
            return !layers.isEmpty() && layers.get(0).topY - y >= LEAP_MIN_DEPTH;
        }

        /** A new entry opens unless this step leapt, the stack is full, or the same state continues. */
        boolean opensNew(BlockState state, boolean leap) {
            // Past MAX_LAYERS every further block, of any state, thickens the last entry. A
            // leaping step always thickens.
            return !leap && layers.size() < MAX_LAYERS && !continues(state);
        }

        void open(BlockState state, int y, int light) {
            layers.add(new Layer(state, y, light));
            newest = state;
        }

        void thicken(int by) {
            // This is never reached with an empty stack. With no layers there is no leap and
            // newest is null, so the first layer always opens.
            layers.get(layers.size() - 1).size += by;
        }
    }

    /** One scan step: the block's Y, how many blocks it covers, and whether it leapt. */
    private record Step(int y, int length, boolean leap) {}

    /** How daylight levels turn into brightness. */
    private record Lighting(int levels, boolean enabled, float single) {
        static final Lighting FLAT = new Lighting(1, false, 1.0F);
        static final Lighting SKYLIT = new Lighting(SKY_LEVELS, true, 1.0F);
    }

    /** The tone a slope's shadow casts, per channel. */
    private record DimensionShadowTint(float r, float g, float b) {
        /** Bluish shadows. */
        static final DimensionShadowTint OVERWORLD = new DimensionShadowTint(0.518f, 0.678f, 1.0f);
        /** Red shadows. */
        static final DimensionShadowTint NETHER = new DimensionShadowTint(1.0f, 0.0f, 0.0f);
        /** Neutral shadows. */
        static final DimensionShadowTint NEUTRAL = new DimensionShadowTint(1.0f, 1.0f, 1.0f);
    }

    /**
     * One column's scan result: the solid top, the translucent layers above it, and the light read along
     * the way. {@code sky} is the sky light over the first block in cave mode, else full sky.
     */
    private record Profile(boolean found, BlockState top, boolean lit, int anchorY, int firstY, int sky,
                           List<Layer> layers, int solidLight) {
        /**
         * firstY is Integer.MIN_VALUE, so NONE carries no first block.
         */
        static final Profile NONE = new Profile(false, null, false, 0, Integer.MIN_VALUE, FULL_SKY, List.of(), 0);

        boolean isNone() {
            // Identity test: a scan that found nothing is a different Profile and does not count
            // as none.
            return this == NONE;
        }

        boolean covered() {
            return !layers.isEmpty();
        }
    }

    /** Block families the scan treats specially. */
    private static final class Catalog {
        static final Set<Block> NEVER_DRAWN = Set.of(Blocks.GLASS, Blocks.GLASS_PANE, Blocks.SHORT_GRASS, Blocks.TORCH);
        static final Set<Block> REDSTONE_PLAIN = Set.of(Blocks.REDSTONE_TORCH, Blocks.REDSTONE_WIRE);
        static final List<Class<? extends Block>> FLOWER_FAMILIES = List.of(FlowerBlock.class, PitcherCropBlock.class,
                TallFlowerBlock.class);

        static boolean isFlower(BlockState state) {
            Block block = state.getBlock();
            for (Class<? extends Block> family : FLOWER_FAMILIES) {
                if (family.isInstance(block)) {
                    return true;
                }
            }
            // Leaves in the flowers tag do not count as flowers.
            return state.is(BlockTags.FLOWERS) && !state.is(BlockTags.LEAVES);
        }

        static boolean isRedstone(Block block) {
            return REDSTONE_PLAIN.contains(block) || block instanceof RepeaterBlock
                    || block instanceof ComparatorBlock;
        }
    }

    /** Blocks the scan passes over as if they were air. */
    private enum Dismissal {
        EMPTY_SPACE(s -> s.getBlock() instanceof AirBlock),
        FLOWER_SWITCHED_OFF(s -> !VoxyMapSettings.flowersDisplayed() && Catalog.isFlower(s)),
        /**
         * Liquid blocks report an invisible model but are kept for the scan.
         */
        INVISIBLE_MODEL(s -> s.getRenderShape() == RenderShape.INVISIBLE
                && !(s.getBlock() instanceof LiquidBlock)),
        NEVER_DRAWN(s -> Catalog.NEVER_DRAWN.contains(s.getBlock())),
        PLAIN_TALL_PLANT(s -> s.getBlock() instanceof DoublePlantBlock && !Catalog.isFlower(s));

        private static final Dismissal[] CHECKS;
        private final Predicate<BlockState> test;

        static {
            // values() returns a new array on every call; caching it keeps anyApplies from
            // allocating per block.
            CHECKS = values();
        }

        Dismissal(Predicate<BlockState> test) {
            this.test = test;
        }

        static boolean anyApplies(BlockState state) {
            for (Dismissal dismissal : CHECKS) {
                if (dismissal.test.test(state)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Everything a {@link Rejection} weighs about one candidate block. */
    private record Sighting(ClientLevel level, BlockPos pos, BlockState state, BlockTone.Info info, boolean wet,
            boolean seeThrough) {}

    /** Blocks the scan discards after looking them up; they still move the anchor. */
    private enum Rejection {
        /** Opaque blocks without a map colour, redstone excepted. */
        COLOURLESS {
            @Override
            boolean applies(Sighting s) {
                // Redstone without a map colour is kept.
                return !s.seeThrough() && !Catalog.isRedstone(s.state().getBlock())
                        && TerrainTone.mapColorArgb(s.state(), s.level(), s.pos()) == 0;
            }
        },
        /** Dry translucent blocks while stained glass is hidden. */
        HIDDEN_STAINED_GLASS {
            @Override
            boolean applies(Sighting s) {
                return !s.wet() && s.info().translucent() && !VoxyMapSettings.stainedGlassDisplayed();
            }
        };

        private static final Rejection[] CHECKS;

        static {
            CHECKS = values();
        }

        abstract boolean applies(Sighting sighting);

        static boolean anyApplies(Sighting s) {
            for (Rejection rejection : CHECKS) {
                if (rejection.applies(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The block's opaque map colour, or 0 when it has none or it cannot be read. */
    private static int mapColorArgb(BlockState state, ClientLevel level, BlockPos pos) {
        try {
            MapColor color = state.getMapColor(level, pos);
            // Alpha is forced opaque. A map colour of 0 reads as no colour.
            return color != null && color.col != 0 ? 0xFF000000 | color.col : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether {@code state} is the fluid's own block rather than a block merely holding the fluid. */
    private static boolean isPlainFluidBlock(BlockState state, BlockState liquid) {
        // Compares block classes, so any block of the fluid block's class counts as the plain
        // fluid.
        return !(state.getBlock() instanceof AirBlock)
                && state.getBlock().getClass() == liquid.getBlock().getClass();
    }

    /**
     * One column's scan, from the top of its window downward until a solid block ends it.
     */
    private static final class ColumnScan {
        private final ShadeEnv env;
        private final ColumnSource src;
        private final int lx;
        private final int lz;
        /** World block coordinates of this column. */
        private final int gx;
        private final int gz;
        private final BlockPos.MutableBlockPos pos;

        private final LayerStack stack = new LayerStack();
        private int anchorY;
        /** The first block that was not passed over (see {@link Profile#firstY}). */
        private int firstY = Integer.MIN_VALUE;
        private int sky = FULL_SKY;
        private BlockState top;
        private boolean lit;
        private int solidLight;

        ColumnScan(ShadeEnv env, ColumnSource src, int lx, int lz, BlockPos.MutableBlockPos pos) {
            this.env = env;
            this.src = src;
            this.lx = lx;
            this.lz = lz;
            this.gx = src.worldX(lx);
            this.gz = src.worldZ(lz);
            this.pos = pos;
        }

        Profile run() {
            Window window = window();
            boolean justLeapt = false;
            // Each step visits one block. Once the scan is at least five blocks below the first
            // layer, a step leaps to the next block that ends the translucent run, and the visited
            // block stands for all the blocks skipped. With the first layer at 70 and glass down
            // to 41, the step at 65 leaps to 40 with length 25.
            for (int y = window.top(); y >= window.bottom(); ) {
                boolean leap = !justLeapt && stack.deepBelowFirst(y);
                // When nothing below breaks the run, next is bottom - 1, so the loop ends after
                // this visit.
                int next = leap ? landingAfter(y, window.bottom()) : y - 1;
                if (visit(blockAt(y), new Step(y, y - next, leap))) break;
                // The block landed on by a leap never leaps again.
                justLeapt = leap;
                y = next;
            }
            return new Profile(top != null, top, lit, anchorY, firstY, sky, stack.layers, solidLight);
        }

        private BlockState blockAt(int y) {
            BlockState state = src.state(lx, y, lz);
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        }

        /**
         * The heights to scan: from the surface down to the world's bottom, or in cave mode from the cave
         * ceiling down by the cave depth, starting at the first open block unless the view is cut.
         */
        private Window window() {
            int caveStart = env.caveStart();
            boolean verified = caveStart != NO_CAVE;

            int top = verified ? caveStart : surfaceTop();
            top = Math.min(top, src.maxY() - 1);
            // The window is inclusive. With the cave starting at 40 and a depth of 32, it spans
            // 9..40, clamped to the world's bottom.
            int bottom = verified ? top + 1 - env.caveDepth() : src.minY();
            bottom = Math.max(bottom, src.minY());
            // Unless the view is cut, the cave scan starts at the highest air or fluid block. When
            // there is none, top becomes bottom - 1, the loop never runs and the column is not
            // found.
            top = verified && !env.cut() ? firstCavity(top, bottom) : top;
            return new Window(top, bottom);
        }

        private int surfaceTop() {
            int surface = src.surface(lx, lz);
            // Below minY (including NO_HEIGHT) the surface falls back to the top of the centre
            // chunk's highest non-empty section, even for frame columns.
            return surface >= src.minY() ? surface : src.sectionHeight();
        }

        /** The highest air or fluid block from {@code from} down, or {@code bottom - 1} when there is none. */
        private int firstCavity(int from, int bottom) {
            for (int y = from; y >= bottom; y--) {
                BlockState state = blockAt(y);
                if (state.getBlock() instanceof AirBlock || !state.getFluidState().isEmpty()) return y;
            }
            return bottom - 1;
        }

        /** The first block below {@code y} that ends a translucent run, or {@code bottom - 1}. */
        private int landingAfter(int y, int bottom) {
            int t = y - 1;
            while (t >= bottom && !breaksRun(blockAt(t))) t--;
            return t >= bottom ? t : bottom - 1;
        }

        private boolean breaksRun(BlockState state) {
            FluidState fluid = state.getFluidState();
            boolean wet = !fluid.isEmpty();
            // An opaque fluid ends the run. A translucent fluid's own block continues it, and any
            // other block continues it only if its tone is translucent.
            if (wet && !BlockTone.translucentFluid(fluid)) return true;
            if (wet && TerrainTone.isPlainFluidBlock(state, fluid.createLegacyBlock())) {
                return false;
            }
            return !BlockTone.info(state, env.level(), BlockPos.ZERO).translucent();
        }

        /** @return true when the scan ends on this block. */
        private boolean visit(BlockState state, Step step) {
            FluidState fluid = state.getFluidState();
            if (fluid.isEmpty()) {
                return consider(state, null, step);
            }
            // A block holding a fluid is judged twice: first as the fluid's own block, then as
            // itself unless it is that block. Either judgement can end the scan.
            BlockState liquid = fluid.createLegacyBlock();
            if (consider(liquid, fluid, step)) return true;
            // A waterlogged block is weighed after its fluid.
            return !TerrainTone.isPlainFluidBlock(state, liquid)
                    && consider(state, null, step);
        }

        private boolean consider(BlockState state, FluidState fluid, Step step) {
            Ruling ruling = judge(state, fluid, step.y());
            Fate fate = ruling.fate;
            // Discarded, layered and solid blocks all move the anchor, so after the scan it holds
            // the last of them. It stays 0 when every block was passed over.
            if (fate.movesAnchor()) {
                anchorY = step.y();
            }

            switch (fate) {
                // A discarded block sets no firstY and opens no layer; it only moves the anchor.
                case PASS_OVER, DISCARD : return false;
                case LAYER : {
                    noteFirst(step.y());
                    addLayer(state, step);
                    return false;
                }
                case SOLID : {
                    noteFirst(step.y());
                    this.top = state;
                    this.lit = ruling.info.glowing();
                    this.solidLight = lightAbove(step.y());
                    return true;
                }
            }
            return false;
        }

        private Ruling judge(BlockState state, FluidState fluid, int y) {
            if (Dismissal.anyApplies(state)) return Ruling.PASS_OVER;

            Block block = state.getBlock();
            // Ice counts as wet too, so water transparency and hidden stained glass treat it like
            // a fluid.
            boolean wet = fluid != null || block instanceof LiquidBlock || block instanceof IceBlock;

            pos.set(gx, y, gz);
            BlockTone.Info info = BlockTone.info(state, env.level(), pos);

            boolean viaOwnMedium = fluid != null
                    ? BlockTone.translucentFluid(fluid)
                    : info.translucent();
            // A run of the same state stays see-through; water only while water transparency is on.
            boolean seeThrough = (stack.continues(state) || viaOwnMedium)
                    && (!wet || VoxyMapSettings.waterTransparency());
            if (Rejection.anyApplies(new Sighting(env.level(), pos, state, info, wet, seeThrough))) {
                return Ruling.DISCARD;
            }

            // A block that is neither passed over, rejected nor see-through ends the scan as the
            // column's top.
            return new Ruling(seeThrough ? Fate.LAYER : Fate.SOLID, info);
        }

        private void noteFirst(int y) {
            if (firstY != Integer.MIN_VALUE) return;
            firstY = y;
            // Only the first block noted sets sky, and only in cave mode with lighting on;
            // otherwise it stays at full sky.
            if (env.lighting() && env.caveStart() != NO_CAVE) {
                // In cave mode the sky light above the first block limits how bright the column gets.
                sky = src.skyLight(lx, y + 1, lz);
            }
        }

        private int lightAbove(int y) {
            // With lighting off, block light is always 0.
            return env.lighting() ? src.blockLight(lx, y + 1, lz) : 0;
        }

        private void addLayer(BlockState state, Step step) {
            if (stack.opensNew(state, step.leap())) {
                stack.open(state, step.y(), lightAbove(step.y()));
            } else {
                stack.thicken(step.length());
            }
        }
    }

    /** An opaque RGB colour. */
    private record Rgb(int r, int g, int b) {
        static Rgb of(int argb) {
            return new Rgb(argb >> 16 & 255, argb >> 8 & 255, argb & 255);
        }

        /** A glowing colour scaled up until its channels sum to at least {@link #GLOW_CHANNEL_SUM}. */
        Rgb lifted() {
            // Black sums to 0; the max(1, …) keeps the division defined and black stays black.
            // (100, 50, 20) sums to 170, so k is about 2.39, giving (239, 119, 47). Channels can
            // pass 255, e.g. (255, 0, 0) lifts to about (407, 0, 0); channelOut clamps at the end.
            float k = Math.max(1f, (float) GLOW_CHANNEL_SUM / Math.max(1, r + g + b));
            return new Rgb((int) (r * k), (int) (g * k), (int) (b * k));
        }
    }

    /**
     * The translucent layers composited: {@code pass} is the share of light still passing, {@code r,g,b}
     * the colour the layers add, and {@code sky} the sky light left below them after dampening.
     */
    private record Veil(float pass, int r, int g, int b, int sky) {}

    /** Per-channel multiplier from slope and depth. */
    private record Gain(float r, float g, float b) {
        static final Gain UNIT = new Gain(1f, 1f, 1f);

        Gain times(float k) {
            return new Gain(r * k, g * k, b * k);
        }
    }

    /**
     * One pixel's brightness factors: {@code bright} for the solid top, {@code post} for the whole pixel
     * after compositing.
     */
    private record Shading(float bright, float post) {}

    /** Share of the sky light at daylight {@code level}: 1 at level 0, 0 at the darkest level. */
    private static float skyShare(int levels, int level) {
        // With 5 levels: level 0 gives 1, level 1 gives 0.75, level 2 gives 0.5, level 4 gives 0.
        // A single-level map only asks for level 0, which returns before the division by levels -
        // 1.
        return level <= 0 ? 1f : (float) (levels - 1 - level) / (levels - 1);
    }

    /** Brightness from the stronger of sky and block light, on top of {@link #LIGHT_BASE}. */
    private static float shine(float skyShare, int blockLight) {
        // Darkness gives 9 / 24 = 0.375 and full light 15 gives 24 / 24 = 1. The stronger light
        // wins; the two never add.
        return (LIGHT_BASE + Math.max(skyShare, blockLight)) / LIGHT_SPAN;
    }

    /** Brightness at one daylight level, given the sky light that reaches the pixel. */
    private static float shineAtLevel(ShadeEnv env, int passSky, int level, int blockLight) {
        // Level 2 of 5 with full sky passing gives 0.5 × 15 = 7.5, so the brightness is (9 + 7.5)
        // / 24 ≈ 0.69.
        return shine(skyShare(env.levels(), level) * passSky, blockLight);
    }

    /** Brightness on a single-level map (see {@link ShadeEnv#singleLevelBrightness()}). */
    private static float shineSingle(ShadeEnv env, int blockLight) {
        // A single-level brightness of 0.58 stands for sky light 8.7, giving (9 + 8.7) / 24 ≈
        // 0.74.
        return shine(env.singleLevelBrightness() * FULL_SKY, blockLight);
    }

    /** Brightness by daylight level, or the single-level brightness when there is only one level. */
    private static float shineByLevels(ShadeEnv env, int passSky, int level, int blockLight) {
        return env.levels() != 1
                ? shineAtLevel(env, passSky, level, blockLight) : shineSingle(env, blockLight);
    }

    private static int addWeighted(int acc, int channel, float weight) {
        return (int) (acc + channel * weight);
    }

    /** The alpha of a layer whose colour carries none. */
    private static float defaultAlpha(Block block) {
        if (block instanceof LiquidBlock) {
            return 0.75F;
        }
        if (block instanceof IceBlock) {
            return 0.85F;
        }
        return 0.5F;
    }

    // ---------------- paint ---------------------------------------------------------------------------

    /** One channel of {@code base} multiplied by the same channel of {@code tint}. */
    private static int tintedChannel(int base, int tint, int shift) {
        // A base channel of 200 under a tint of 128 gives 128 × 200 / 255 ≈ 100.
        return (int) ((tint >> shift & 0xFF) * ((base >> shift & 0xFF) / 255f));
    }

    /** Applies the block's tint colour to {@code c}, unless there is none or it is white. */
    private static int biomeTinted(int c, BlockState state, BlockTone.Info info, BlockPos pos, BlockAndTintGetter tint) {
        int tc = BlockTone.tintColor(state, info, tint, pos);
        // -1 means no tint. A white tint would leave the colour unchanged, so it is skipped.
        if (tc != -1 && (tc & 0xFFFFFF) != 0xFFFFFF) {
            // The alpha of c is kept.
            return c & ~0xFFFFFF | tintedChannel(c, tc, 16) << 16 | tintedChannel(c, tc, 8) << 8
                    | tintedChannel(c, tc, 0);
        }
        return c;
    }

    /** Paints one column into every plane that is being filled. */
    private void paint(ShadeEnv env, ColumnSource src, Profile p, int lx, int lz, int height, int slopeN, int slopeD,
            int[][] planes, int cell) {
        int gx = src.worldX(lx);
        int gz = src.worldZ(lz);
        BlockAndTintGetter tint = src.tint(lx, lz);
        Veil veil = veil(env, p, gx, gz, tint);
        Rgb base = baseColour(env, p, gx, gz, tint);
        Gain gain = slopeGain(env, p, slopeN, slopeD).times(depthFactor(env, src, p, height));
        // Only the sky left below the layers lights a found top.
        int skyBelow = p.found() ? veil.sky() : FULL_SKY;
        for (int i = 0; i < planes.length; i++) {
            if (planes[i] != null) {
                Shading shading = shadingAt(env, p, skyBelow, i);
                int red = channelOut(base.r(), shading.bright(), gain.r(), veil.pass(), veil.r(), shading.post());
                int green = channelOut(base.g(), shading.bright(), gain.g(), veil.pass(), veil.g(), shading.post());
                int blue = channelOut(base.b(), shading.bright(), gain.b(), veil.pass(), veil.b(), shading.post());
                planes[i][cell] = 0xFF000000 | red << 16 | green << 8 | blue;
            }
        }
    }

    private static int channelOut(int base, float bright, float gain, float pass, int under, float post) {
        return Math.min(255, (int) ((base * bright * gain * pass + under) * post));
    }

    private static Shading shadingAt(ShadeEnv env, Profile p, int skyBelow, int level) {
        float bright;
        // A glowing top is drawn at full brightness.
        if (p.lit()) {
            bright = 1.0F;
        } else if (p.covered()) {
            bright = shineAtLevel(env, skyBelow, 0, p.solidLight());
        } else {
            bright = p.found() ? shineByLevels(env, skyBelow, level, p.solidLight()) : 1.0F;
        }
        // post lights a covered pixel by the first layer's block light and the column's own sky
        // light.
        float post = p.covered() ? shineByLevels(env, p.sky(), level, p.layers().get(0).light) : 1.0F;
        return new Shading(bright, post);
    }

    /** Composites the column's translucent layers from the top down. */
    private Veil veil(ShadeEnv env, Profile p, int gx, int gz, BlockAndTintGetter tint) {
        float pass = 1.0F;
        int ur = 0;
        int ug = 0;
        int ub = 0;
        // A covered column starts from full sky and loses light through each layer. An uncovered
        // one keeps its scanned sky, because the loop below does not run.
        int sky = p.covered() ? FULL_SKY : p.sky();
        int y = p.firstY();
        for (Layer layer : p.layers()) {
            BlockState state = layer.state;
            probe.set(gx, y, gz);
            BlockTone.Info info = BlockTone.info(state, env.level(), probe);
            int c = biomeTinted(info.argb(), state, info, probe, tint);
            // A tone with zero alpha falls back to a fixed alpha for its kind of block.
            float alpha = (c >>> 24 & 0xFF) / 255.0F;
            if (alpha == 0.0F) {
                alpha = defaultAlpha(state.getBlock());
            }
            Rgb rgb = info.glowing() ? Rgb.of(c).lifted() : Rgb.of(c);
            float bright = env.lighting() ? shineAtLevel(env, sky, 0, layer.light) : shineSingle(env, layer.light);
            // Front-to-back compositing: each layer adds its colour weighted by the light still
            // passing. Two layers covering 0.5 each weigh 0.5 and 0.25 and leave pass at 0.25.
            float cover = alpha * bright;
            float weight = pass * cover;
            ur = addWeighted(ur, rgb.r(), weight);
            ug = addWeighted(ug, rgb.g(), weight);
            ub = addWeighted(ub, rgb.b(), weight);
            pass *= 1.0F - cover;
            // Each layer's dampening counts once per block of its run, floored at 0. Dampening 1
            // over a 3-block run takes 15 to 12.
            sky = Math.max(0, sky - state.getLightDampening() * layer.size);
            y -= layer.size;
        }
        return new Veil(pass, ur, ug, ub, sky);
    }

    /** The top block's colour: its map colour in classic mode, else its tinted tone. */
    private Rgb baseColour(ShadeEnv env, Profile p, int gx, int gz, BlockAndTintGetter tint) {
        if (!p.found()) {
            // A column with nothing found is black in cave mode, else the void colour.
            return Rgb.of(env.caveStart() != NO_CAVE ? 0 : VOID_COLOR);
        }
        probe.set(gx, p.anchorY(), gz);
        // Classic mode falls back to the tinted tone when the block has no map colour.
        int argb = VoxyMapSettings.minimapColors() == VoxyMapSettings.MinimapColors.CLASSIC
                ? mapColorArgb(p.top(), env.level(), probe) : 0;
        if (argb == 0) {
            BlockTone.Info info = BlockTone.info(p.top(), env.level(), probe);
            argb = biomeTinted(info.argb(), p.top(), info, probe, tint);
        }
        Rgb rgb = Rgb.of(argb);
        return p.lit() ? rgb.lifted() : rgb;
    }

    /** Darkens deeper terrain: below the cut in cut mode, else slightly by height when terrain depth is on. */
    private static float depthFactor(ShadeEnv env, ColumnSource src, Profile p, int height) {
        if (p.found() && !p.lit() && (env.cut() || VoxyMapSettings.terrainDepth())) {
            int caveStart = env.caveStart();
            if (env.cut()) {
                // In cut mode a column 20 below the cave start gets 1 - 0.55 × 0.5 = 0.725. From
                // 40 below it stays at 0.45.
                float below = Math.clamp((caveStart - height) / 40.0F, 0.0F, 1.0F);
                return 1.0F - 0.55F * below;
            }
            float raw;
            if (caveStart != NO_CAVE) {
                int floor = Math.max(src.minY(), caveStart + 1 - env.caveDepth());
                // raw runs from 0.7 at the floor to 1 at the cave start. Clamped to 0.9, only the
                // upper third of the window is shaded.
                raw = 0.7F + 0.3F * (height - floor) / Math.max(1, caveStart - floor);
            } else {
                // Height 60 gives about 0.95. Heights up to 56 clamp to 0.9, and from 63 up there
                // is no darkening.
                raw = height / 63.0F;
            }
            return Math.clamp(raw, 0.9F, 1.0F);
        }
        return 1.0F;
    }

    /** Slope shading: a plain step up or down in legacy mode, else shadow tone plus direct light. */
    private static Gain slopeGain(ShadeEnv env, Profile p, int slopeN, int slopeD) {
        VoxyMapSettings.TerrainSlopes mode = VoxyMapSettings.terrainSlopes();
        if (p.found() && mode != VoxyMapSettings.TerrainSlopes.OFF) {
            if (mode == VoxyMapSettings.TerrainSlopes.LEGACY) {
                // Standing higher than the north neighbour brightens by 12%; standing lower
                // darkens by 12%.
                float k = slopeN > 0 ? 1.12F : slopeN < 0 ? 0.88F : 1.0F;
                return new Gain(k, k, k);
            }
            boolean lit = p.lit();
            float shadowWeight = lit ? 0.0F : 0.2F;
            float flatLight = lit ? 1.0F : 0.5F;
            float peakLight = lit ? 0.22222224F : 0.6666667F;
            // An unlit, flat overworld column has a direct share of about 0.417, so white is 0.917
            // and the gains are about (1.02, 1.05, 1.12).
            float white = flatLight + directShare(slopeN, slopeD, peakLight);
            return new Gain(env.shadowR() * shadowWeight + white, env.shadowG() * shadowWeight + white,
                    env.shadowB() * shadowWeight + white);
        }
        return Gain.UNIT;
    }

    /** Direct light a slope receives from its north and diagonal neighbours, up to {@code peak}. */
    private static float directShare(int slopeN, int slopeD, float peak) {
        // A column lower than its north neighbour gets no direct light, only the flat light and
        // shadow tint.
        if (slopeN < 0) return 0f;
        // slopeN = slopeD = 1 gives cos = 2 / √2 / √2 = 1 in exact arithmetic; the peak is
        // returned outright.
        if (slopeN == 1 && slopeD == 1) return peak;

        int across = slopeN - slopeD;
        float lin = 1 + slopeN;
        float length = (float) Math.sqrt((float) (across * across + 1 + slopeN * slopeN));
        float cos = (float) (lin / length / Math.sqrt(2.0));
        if (cos == 1f) return peak;

        // slopeN = slopeD = 3 gives cos ≈ 0.894, so the share is about 0.894 × peak × 0.884.
        return cos > 0f ? cos * peak * 0.88388F : 0f;
    }

    /**
     * Reads a live chunk directly.
     */
    private static final class ChunkSource implements ColumnSource {
        private final ClientLevel level;
        private final ChunkAccess center;
        /** The centre chunk and its west, north and north-west neighbours, for the frame columns. */
        private final ChunkAccess[] quadrants;
        private final int baseX;
        private final int baseZ;
        /** Biome tint for every column. */
        private final BiomeBlend blend;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        ChunkSource(ClientLevel level, ChunkAccess[] around, int chunkX, int chunkZ, BiomeBlend blend) {
            this.level = level;
            this.center = around[4];
            // around is indexed (dz + 1) * 3 + (dx + 1): 4 is the centre, 3 west, 1 north, 0
            // north-west.
            this.quadrants = new ChunkAccess[]{around[4], around[3], around[1], around[0]};
            this.baseX = chunkX << 4;
            this.baseZ = chunkZ << 4;
            this.blend = blend;
        }

        private ChunkAccess chunkFor(int lx, int lz) {
            // Only lx, lz >= -1 are expected: index 0 is the centre, 1 west, 2 north, 3
            // north-west.
            return quadrants[(lz < 0 ? 2 : 0) + (lx < 0 ? 1 : 0)];
        }

        @Override
        public boolean has(int lx, int lz) {
            return chunkFor(lx, lz) != null;
        }

        @Override
        public BlockState state(int lx, int y, int lz) {
            ChunkAccess chunk = chunkFor(lx, lz);
            if (chunk == null) return Blocks.AIR.defaultBlockState();
            // & 15 turns a frame coordinate of -1 into 15, the neighbour's far edge.
            return chunk.getBlockState(pos.set(lx & 15, y, lz & 15));
        }

        @Override
        public int surface(int lx, int lz) {
            ChunkAccess chunk = chunkFor(lx, lz);
            return chunk == null ? NO_HEIGHT
                    : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx & 15, lz & 15);
        }

        @Override
        public int sectionHeight() {
            LevelChunkSection[] sections = center.getSections();
            for (int index = sections.length - 1; index >= 0; index--) {
                if (!sections[index].hasOnlyAir()) {
                    // With min Y -64, section 5 tops out at -64 + 80 + 15 = 31.
                    return center.getMinY() + (index << 4) + 15;
                }
            }
            // Returns 0 when every section holds only air.
            return 0;
        }

        @Override
        public int blockLight(int lx, int y, int lz) {
            // Light is read through the level in world coordinates, so frame columns reach their
            // neighbours' light.
            return level.getBrightness(LightLayer.BLOCK, new BlockPos(baseX + lx, y, baseZ + lz));
        }

        @Override
        public int skyLight(int lx, int y, int lz) {
            return level.getBrightness(LightLayer.SKY, new BlockPos(baseX + lx, y, baseZ + lz));
        }

        @Override
        public int minY() {
            return level.getMinY();
        }

        @Override
        public int maxY() {
            return level.getMaxY();
        }

        @Override
        public int baseX() {
            return baseX;
        }

        @Override
        public int baseZ() {
            return baseZ;
        }

        @Override
        public BlockAndTintGetter tint(int lx, int lz) {
            // Every column, frame columns included, shares the one blend.
            return blend;
        }
    }

}
