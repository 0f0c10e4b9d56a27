// Stand-in for net.minecraft.nbt.CompoundTag: named NBT tags, with the typed getters region code reads.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps named tags in insertion order and writes each as type id, name and payload, ending with an
 * end marker, the layout NbtIo reads back.
 */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : this.tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }

    public Set<String> keySet() {
        return this.tags.keySet();
    }

    public Tag get(String key) {
        return this.tags.get(key);
    }

    public void put(String key, Tag tag) {
        this.tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        put(key, new ValueTag(TAG_BYTE, value));
    }

    public void putInt(String key, int value) {
        put(key, new ValueTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        put(key, new ValueTag(TAG_LONG, value));
    }

    public void putLongArray(String key, long[] value) {
        put(key, new ValueTag(TAG_LONG_ARRAY, value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** Any number tag narrowed to a byte; the fallback when missing or not a number. */
    public byte getByteOr(String key, byte fallback) {
        return this.tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n.byteValue() : fallback;
    }

    /** Any number tag narrowed to an int; the fallback when missing or not a number. */
    public int getIntOr(String key, int fallback) {
        return this.tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n.intValue() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        Tag tag = this.tags.get(key);
        return tag == null ? fallback : tag.asString().orElse(fallback);
    }

    public Optional<long[]> getLongArray(String key) {
        return this.tags.get(key) instanceof ValueTag v && v.value instanceof long[] a ? Optional.of(a) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return this.tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(String key) {
        return this.tags.get(key) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys are printed as they are, whereas the game's text form quotes keys that need
        // quoting.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : this.tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
