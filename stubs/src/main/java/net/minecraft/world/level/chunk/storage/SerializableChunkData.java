// Stand-in for net.minecraft.world.level.chunk.storage.SerializableChunkData: a chunk as saved NBT (sections with block and biome palettes) and back.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Each section: {@code Y}, {@code block_states} (palette of {@code {Name}} compounds, data packed at
 * max(4, bits) per index, y-z-x order) and {@code biomes} (palette of names, data at bits per 4x4x4
 * cell). Indices never span two longs; a one-entry palette has no data. Block properties are not
 * kept (states read back as their block's default).
 */
public final class SerializableChunkData {
    private SerializableChunkData() {
    }

    /**
     * Writes only the chunk position, min section, status and sections. The game's saved chunk NBT
     * also carries fields such as DataVersion, Heightmaps, block entities and light data, and none
     * of them are written here.
     */
    public static CompoundTag write(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putInt("yPos", chunk.getMinSectionY());
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            LevelChunkSection section = all[i];
            List<Block> blocks = new ArrayList<>();
            int[] blockIndex = new int[4096];
            for (int n = 0; n < 4096; n++) {
                blockIndex[n] = indexOf(blocks, section.getBlockState(n & 15, n >> 8, (n >> 4) & 15).getBlock());
            }
            List<String> biomes = new ArrayList<>();
            int[] biomeIndex = new int[64];
            for (int n = 0; n < 64; n++) {
                biomeIndex[n] = indexOf(biomes, name(section.getNoiseBiome(n & 3, n >> 4, (n >> 2) & 3)));
            }
            CompoundTag states = new CompoundTag();
            ListTag palette = new ListTag();
            for (Block block : blocks) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Name", BuiltInRegistries.BLOCK.getKey(block).toString());
                palette.add(entry);
            }
            states.put("palette", palette);
            if (blocks.size() > 1) states.putLongArray("data", pack(blockIndex, Math.max(4, bits(blocks.size()))));
            CompoundTag biomeTag = new CompoundTag();
            ListTag biomeNames = new ListTag();
            for (String biome : biomes) biomeNames.add(StringTag.valueOf(biome));
            biomeTag.put("palette", biomeNames);
            if (biomes.size() > 1) biomeTag.putLongArray("data", pack(biomeIndex, bits(biomes.size())));
            CompoundTag entry = new CompoundTag();
            entry.putByte("Y", (byte) (chunk.getMinSectionY() + i));
            entry.put("block_states", states);
            entry.put("biomes", biomeTag);
            sections.add(entry);
        }
        tag.put("sections", sections);
        return tag;
    }

    /** The chunk of the level that the NBT describes; sections outside the level's height are left out. */
    public static LevelChunk read(Level level, CompoundTag tag) {
        // Builds the chunk from position and sections alone. Any heightmap, light or block entity
        // data in the tag is ignored here, whereas the game restores those from a saved chunk.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0)));
        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        ListTag sections = tag.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag entry = sections.getCompoundOrEmpty(i);
            int index = entry.getByteOr("Y", (byte) 0) - chunk.getMinSectionY();
            if (index < 0 || index >= chunk.getSections().length) continue;
            LevelChunkSection section = chunk.getSections()[index];
            CompoundTag states = entry.getCompoundOrEmpty("block_states");
            ListTag palette = states.getListOrEmpty("palette");
            BlockState[] blocks = new BlockState[palette.size()];
            for (int k = 0; k < blocks.length; k++) {
                Identifier id = Identifier.tryParse(palette.getCompoundOrEmpty(k).getStringOr("Name", "minecraft:air"));
                blocks[k] = BuiltInRegistries.BLOCK.getValue(id == null ? Identifier.withDefaultNamespace("air") : id).defaultBlockState();
            }
            long[] data = states.getLongArray("data").orElse(null);
            for (int n = 0; blocks.length > 0 && n < 4096; n++) {
                int k = blocks.length == 1 ? 0 : unpack(data, Math.max(4, bits(blocks.length)), n);
                BlockState state = blocks[Math.min(k, blocks.length - 1)];
                if (!state.isAir()) section.setBlockState(n & 15, n >> 8, (n >> 4) & 15, state);
            }
            CompoundTag biomeTag = entry.getCompoundOrEmpty("biomes");
            ListTag names = biomeTag.getListOrEmpty("palette");
            List<Holder<Biome>> biomes = new ArrayList<>();
            for (int k = 0; k < names.size(); k++) {
                Identifier id = Identifier.tryParse(names.getStringOr(k, ""));
                biomes.add(id == null ? null : registry.get(id).orElse(null));
            }
            long[] biomeData = biomeTag.getLongArray("data").orElse(null);
            for (int n = 0; !biomes.isEmpty() && n < 64; n++) {
                int k = biomes.size() == 1 ? 0 : unpack(biomeData, bits(biomes.size()), n);
                Holder<Biome> biome = biomes.get(Math.min(k, biomes.size() - 1));
                if (biome != null) section.setNoiseBiome(n & 3, n >> 4, (n >> 2) & 3, biome);
            }
        }
        return chunk;
    }

    private static <T> int indexOf(List<T> palette, T value) {
        int index = palette.indexOf(value);
        if (index >= 0) return index;
        palette.add(value);
        return palette.size() - 1;
    }

    private static String name(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
    }

    private static int bits(int size) {
        return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
    }

    private static long[] pack(int[] indices, int bits) {
        int per = 64 / bits;
        long[] data = new long[(indices.length + per - 1) / per];
        for (int n = 0; n < indices.length; n++) {
            data[n / per] |= (long) indices[n] << ((n % per) * bits);
        }
        return data;
    }

    private static int unpack(long[] data, int bits, int n) {
        int per = 64 / bits;
        if (data == null || n / per >= data.length) return 0;
        return (int) ((data[n / per] >>> ((n % per) * bits)) & ((1L << bits) - 1));
    }
}
