// Stand-in for me.cortex.voxy.common.world.WorldEngine: one world's LOD store (sections by level
// and position, with the id mapper), kept alive by a reference count.
package me.cortex.voxy.common.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import me.cortex.voxy.common.world.other.Mapper;

public class WorldEngine {
    /*
     * Section key: level in bits 60-63, y in bits 52-59, z in bits 26-51, x in bits 0-25 (y, z and
     * x signed).
     */
    public final Storage storage = new Storage();
    private final Mapper mapper = new Mapper(storage::putIdMapping);
    private int refs;
    private boolean freed;

    public static long getWorldSectionId(int lvl, int x, int y, int z) {
        return ((long) lvl << 60) | ((y & 0xFFL) << 52) | ((z & 0x3FFFFFFL) << 26) | (x & 0x3FFFFFFL);
    }

    public static int getLevel(long key) {
        return (int) (key >>> 60);
    }

    public static int getX(long key) {
        return (int) (key << 38 >> 38);
    }

    public static int getY(long key) {
        return (int) (key << 4 >> 56);
    }

    public static int getZ(long key) {
        return (int) (key << 12 >> 38);
    }

    public Mapper getMapper() {
        return mapper;
    }

    /** Throws IllegalStateException once the world has been freed. */
    public synchronized void acquireRef() {
        if (freed) {
            throw new IllegalStateException("world engine is freed");
        }
        refs++;
    }

    public synchronized void releaseRef() {
        if (refs <= 0) {
            throw new IllegalStateException("world engine has no reference to release");
        }
        refs--;
    }

    /** Marks the world closed: later {@link #acquireRef()} calls fail. */
    public synchronized void free() {
        freed = true;
    }

    /** The stored section, acquired, or null when it was never written. */
    public WorldSection acquireIfExists(int lvl, int x, int y, int z) {
        return acquireIfExists(getWorldSectionId(lvl, x, y, z));
    }

    public WorldSection acquireIfExists(long key) {
        WorldSection section = storage.sections.get(key);
        if (section != null) {
            section.acquire();
        }
        return section;
    }

    /** The section, created empty (all air) when missing, acquired. */
    public WorldSection acquire(int lvl, int x, int y, int z) {
        WorldSection section = storage.sections.computeIfAbsent(getWorldSectionId(lvl, x, y, z),
                key -> new WorldSection(lvl, x, y, z));
        section.acquire();
        return section;
    }

    /** The stored sections and the id mapping table of one world, in memory. */
    public static final class Storage {
        private final Map<Long, WorldSection> sections = new ConcurrentHashMap<>();
        private final Map<Integer, byte[]> idMappings = new LinkedHashMap<>();

        synchronized void putIdMapping(int key, byte[] data) {
            idMappings.put(key, data);
        }

        /** Packed mapping key (type << 30 | id) to serialized entry, in the order ids were given. */
        public synchronized Map<Integer, byte[]> getIdMappingsData() {
            return new LinkedHashMap<>(idMappings);
        }

        /** Calls {@code consumer} with the key of every stored section of level {@code lvl}. */
        public void iteratePositions(int lvl, LongConsumer consumer) {
            for (long key : sections.keySet()) {
                if (getLevel(key) == lvl) {
                    consumer.accept(key);
                }
            }
        }
    }
}
