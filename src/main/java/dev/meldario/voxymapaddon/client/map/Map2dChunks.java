/*
 * Gives the 2D map two interchangeable ways to read a chunk's blocks, column surfaces and biomes:
 * from a chunk compound read out of a region file, or from a chunk loaded in the live world.
 * fromNbt decodes each section's block and biome palettes up front. It keeps the packed index
 * arrays, and unpack extracts single entries when they are queried. Parsed block states are shared
 * across every NbtChunk through a static map keyed by palette tag. Both chunk kinds compute all
 * 256 surface heights on the first surface call and keep that array for later calls.
 */
package dev.meldario.voxymapaddon.client.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Parses saved region file chunks and wraps live world chunks behind a uniform
 * block, surface and biome query shape.
 */
final class Map2dChunks {

    /**
     * Returned for any Y outside the stored sections, for all-air sections, and when a packed
     * index points past the palette.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /** Block states cached by their palette NBT entry, so equal entries are parsed only once. */
    private static final Map<Tag, BlockState> STATES = new ConcurrentHashMap<>();

    private Map2dChunks() {}

    /**
     * Block x and z are chunk-local 0..15. NbtChunk treats y as a world block Y, and biome queries
     * use 4-block cell coordinates.
     */
    interface Chunk {
        BlockState state(int x, int y, int z);

        /** Y just above the highest non-air block of a column, or minY-1 if every block is air. */
        int surface(int x, int z);

        Holder<Biome> noiseBiome(int qx, int qy, int qz);

        /** Approximate resident size in bytes, 0 for live chunks. */
        int bytes();
    }

    /**
     * One 16-block-tall slice decoded from a region file section. Fields are filled directly by
     * fromNbt.
     */
    private static final class Section {
        /** Null means an all-air section. */
        BlockState[] palette;
        /** Packed palette indices in 16x16x16 x-fastest order; null for single entry. */
        long[] data;
        /**
         * Bits per packed block index, never below 4. Entries never span two longs, so each word
         * holds 64/bits of them.
         */
        int bits;

        Holder<Biome>[] biomes;
        /** Packed 4x4x4 biome palette indices, y-major. */
        long[] biomeData;
        /**
         * Unlike block bits there is no minimum here, so a two-entry biome palette uses 1 bit per
         * cell.
         */
        int biomeBits;

        /**
         * Stays true when the section has no palette or every palette entry is air. computeSurface
         * skips such sections without scanning them.
         */
        boolean empty = true;

        /**
         * Index is y<<8|z<<4|x, e.g. (x=3, y=2, z=1) gives 512+16+3=531. Missing data makes unpack
         * return 0, which selects the first palette entry.
         */
        BlockState block(int x, int y, int z) {
            var p = this.palette;
            if (p == null) return AIR;
            if (p.length == 1) return p[0];
            int v = unpack(this.data, this.bits, (y << 8) | (z << 4) | x);
            return v < p.length ? p[v] : AIR;
        }

        /**
         * Returns null only when there is no biome palette, letting NbtChunk substitute its
         * fallback. Cell index is qy<<4|qz<<2|qx, e.g. (qx=1, qy=2, qz=3) gives 32+12+1=45. An
         * out-of-range index falls back to the first entry.
         */
        Holder<Biome> biome(int qx, int qy, int qz) {
            var b = this.biomes;
            if (b == null || b.length == 0) return null;
            if (b.length == 1 || this.biomeData == null) return b[0];
            int v = unpack(this.biomeData, this.biomeBits, (qy << 4) | (qz << 2) | qx);
            return v < b.length ? b[v] : b[0];
        }
    }

    /** A region file chunk parsed into directly indexed sections plus a surface column cache. */
    static final class NbtChunk implements Chunk {
        /**
         * sections[i] holds section Y minSy+i. Gaps in the NBT list stay null and read as air.
         */
        private final int cx, cz, minSy;
        private final Section[] sections;
        private final int minY;
        /**
         * Biome returned when a section has no biome palette.
         */
        private final Holder<Biome> fallback;
        /**
         * Null until the first surface call fills it.
         */
        private short[] surface;
        private final int bytes;

        private NbtChunk(int cx, int cz, int minSy, Section[] sections, int minY, Holder<Biome> fallback, int bytes) {
            this.cx = cx;
            this.cz = cz;
            this.minSy = minSy;
            this.sections = sections;
            this.minY = minY;
            this.fallback = fallback;
            this.bytes = bytes;
        }

        @Override
        public BlockState state(int x, int y, int z) {
            // The arithmetic shift floors negative Y. For example, y=-1 gives section -1, which is
            // index 3 when minSy is -4, and y&15 gives local row 15.
            int i = (y >> 4) - this.minSy;
            if (i < 0 || i >= this.sections.length) return AIR;
            var s = this.sections[i];
            return s == null ? AIR : s.block(x, y & 15, z);
        }

        @Override
        public int surface(int x, int z) {
            var s = this.surface;
            if (s == null) {
                s = this.computeSurface();
                this.surface = s;
            }
            // Columns are stored z-major: (x=2, z=1) is entry 18.
            return s[(z << 4) | x];
        }

        /**
         * Scans each column from the top section down and stops at the first non-air block.
         * Results fit a short because Y stays within section range times 16.
         */
        private short[] computeSurface() {
            short[] result = new short[256];
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                // Stays at minY-1 when the column has no non-air block. minY comes from the
                // caller, not from the stored sections.
                int found = this.minY - 1;
                outer:
                for (int i = this.sections.length - 1; i >= 0; i--) {
                    var s = this.sections[i];
                    if (s == null || s.empty) continue;
                    for (int y = 15; y >= 0; y--) {
                        if (!s.block(x, y, z).isAir()) {
                            // Height just above the block. For example, minSy=-4, i=5, y=3 is
                            // section Y 1, block Y 19, surface 20.
                            found = ((this.minSy + i) << 4) + y + 1;
                            break outer;
                        }
                    }
                }
                result[(z << 4) | x] = (short) found;
            }
            return result;
        }

        @Override
        public Holder<Biome> noiseBiome(int qx, int qy, int qz) {
            // qy>>2 converts a 4-block cell to a section Y. Out-of-range cells are clamped to the
            // bottom or top stored section rather than returning the fallback.
            int i = (qy >> 2) - this.minSy;
            if (i < 0) i = 0;
            else if (i >= this.sections.length) i = this.sections.length - 1;
            var s = i >= 0 && i < this.sections.length ? this.sections[i] : null;
            var b = s == null ? null : s.biome(qx & 3, qy & 3, qz & 3);
            return b != null ? b : this.fallback;
        }

        @Override
        public int bytes() {
            return this.bytes;
        }
    }

    /**
     * Returns null for a null compound or one with no sections. The first pass finds the lowest
     * and highest section Y to size the array. The second pass decodes each section into its slot,
     * so a repeated Y keeps the later section. bytes starts at 64 and adds 8 per palette entry
     * plus the size of each kept long array.
     */
    static NbtChunk fromNbt(CompoundTag chunk, int cx, int cz, Level level, int minY, Map<String, Holder<Biome>> biomeCache, Holder<Biome> fallback) {
        if (chunk == null) return null;
        ListTag list = chunk.getListOrEmpty("sections");
        if (list.isEmpty()) return null;
        int minSy = Integer.MAX_VALUE, maxSy = Integer.MIN_VALUE;
        for (int i = 0; i < list.size(); i++) {
            // A section without a Y byte counts as Y 0.
            int y = list.getCompoundOrEmpty(i).getByteOr("Y", (byte) 0);
            minSy = Math.min(minSy, y);
            maxSy = Math.max(maxSy, y);
        }
        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        Section[] secs = new Section[maxSy - minSy + 1];
        int bytes = 64;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            Section s = new Section();
            CompoundTag bs = t.getCompoundOrEmpty("block_states");
            ListTag pal = bs.getListOrEmpty("palette");
            if (!pal.isEmpty()) {
                s.palette = new BlockState[pal.size()];
                for (int k = 0; k < pal.size(); k++) {
                    // Equal palette tags across chunks reuse one parsed state. A section is marked
                    // non-empty as soon as any entry is not air.
                    BlockState state = STATES.computeIfAbsent(pal.get(k), Map2dChunks::parseState);
                    s.palette[k] = state;
                    if (!state.isAir()) s.empty = false;
                }
                if (s.palette.length > 1) {
                    s.data = bs.getLongArray("data").orElse(null);
                    // For example, a 5-entry palette needs ceilLog2=3 but is raised to 4 bits,
                    // while a 20-entry palette uses 5.
                    s.bits = Math.max(4, ceilLog2(s.palette.length));
                    bytes += s.data == null ? 0 : s.data.length * 8;
                }
                bytes += s.palette.length * 8;
            }
            CompoundTag bio = t.getCompoundOrEmpty("biomes");
            ListTag bp = bio.getListOrEmpty("palette");
            // An empty biome palette leaves a zero-length array, which Section.biome treats like
            // no biomes.
            s.biomes = new Holder[bp.size()];
            for (int k = 0; k < bp.size(); k++) {
                String name = bp.getStringOr(k, "minecraft:plains");
                // biomeCache is supplied by the caller and keyed by biome name. Names that fail to
                // parse or are not in the level's biome registry resolve to the fallback holder.
                s.biomes[k] = biomeCache.computeIfAbsent(name, n -> {
                    Identifier id = Identifier.tryParse(n);
                    return id == null ? fallback : registry.get(ResourceKey.create(Registries.BIOME, id)).map(h -> (Holder<Biome>) h).orElse(fallback);
                });
            }
            if (s.biomes.length > 1) {
                s.biomeData = bio.getLongArray("data").orElse(null);
                s.biomeBits = ceilLog2(s.biomes.length);
                bytes += s.biomeData == null ? 0 : s.biomeData.length * 8;
            }
            // Slot is the section Y minus the lowest Y, e.g. Y 2 with minSy -4 goes to index 6.
            secs[t.getByteOr("Y", (byte) 0) - minSy] = s;
        }
        return new NbtChunk(cx, cz, minSy, secs, minY, fallback, bytes);
    }

    /** Parses a serialized block state entry like {@code {Name:"minecraft:stone", Properties:{...}}}. */
    static BlockState parseState(Tag tag) {
        // Takes the name from Name, then id, then an empty key, or from the tag itself when it is
        // a plain string. An unparsable name yields AIR.
        CompoundTag c = tag.asCompound().orElse(null);
        String name = c != null
                ? c.getStringOr("Name", c.getStringOr("id", c.getStringOr("", "")))
                : tag.asString().orElse("");
        Identifier id = Identifier.tryParse(name);
        if (id == null) return AIR;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        if (c == null) return state;
        // Reads Properties or, failing that, properties. Keys the block does not define are
        // skipped, and values the property rejects leave the state unchanged.
        CompoundTag props = c.getCompound("Properties").orElseGet(() -> c.getCompoundOrEmpty("properties"));
        for (String key : props.keySet()) {
            Property<?> p = block.getStateDefinition().getProperty(key);
            if (p != null) state = with(state, p, props.getStringOr(key, ""));
        }
        return state;
    }

    /**
     * Binds the property's value type so the parsed value can be passed to setValue.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        return p.getValue(value).map(v -> s.setValue(p, v)).orElse(s);
    }

    /**
     * For example, n=5 gives n-1=4, which has 29 leading zeros, so the result is 3. Any n of 1 or
     * less gives 0.
     */
    private static int ceilLog2(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }

    /**
     * With bits=5, a word holds 12 entries, so idx 30 is in word 2 at shift (30-24)*5=30. Missing
     * data, zero bits or a too-short array all give 0.
     */
    private static int unpack(long[] data, int bits, int idx) {
        if (data == null || bits == 0) return 0;
        int per = 64 / bits;
        int word = idx / per;
        if (word >= data.length) return 0;
        return (int) ((data[word] >>> ((idx - word * per) * bits)) & ((1L << bits) - 1L));
    }

    /**
     * A live {@link LevelChunk} wrapped for borrowed queries. Surface columns are
     * computed lazily and cached.
     */
    static final class LiveChunk implements Chunk {
        private final LevelChunk chunk;
        /**
         * Reused by every state call instead of allocating a new position per query.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private short[] surface;

        LiveChunk(LevelChunk chunk) {
            this.chunk = chunk;
        }

        @Override
        public BlockState state(int x, int y, int z) {
            return this.chunk.getBlockState(this.pos.set(x, y, z));
        }

        @Override
        public int surface(int x, int z) {
            var s = this.surface;
            if (s == null) {
                s = new short[256];
                // Same top-down scan as NbtChunk but over the live sections, skipping those with
                // only air. The array is kept afterwards, so later block changes in the chunk are
                // not reflected.
                LevelChunkSection[] sections = this.chunk.getSections();
                int minSy = this.chunk.getMinSectionY();
                for (int zz = 0; zz < 16; zz++) for (int xx = 0; xx < 16; xx++) {
                    int found = this.chunk.getMinY() - 1;
                    outer:
                    for (int i = sections.length - 1; i >= 0; i--) {
                        LevelChunkSection sec = sections[i];
                        if (sec == null || sec.hasOnlyAir()) continue;
                        for (int y = 15; y >= 0; y--) {
                            if (!sec.getBlockState(xx, y, zz).isAir()) {
                                // Same height formula as NbtChunk: section Y times 16 plus the
                                // row, plus 1.
                                found = ((minSy + i) << 4) + y + 1;
                                break outer;
                            }
                        }
                    }
                    s[(zz << 4) | xx] = (short) found;
                }
                this.surface = s;
            }
            return s[(z << 4) | x];
        }

        @Override
        public Holder<Biome> noiseBiome(int qx, int qy, int qz) {
            return this.chunk.getNoiseBiome(qx, qy, qz);
        }

        @Override
        public int bytes() {
            // Live chunks are not counted toward the resident size.
            return 0;
        }
    }
}
