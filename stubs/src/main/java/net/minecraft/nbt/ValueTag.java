// Stand-in for the net.minecraft.nbt number and array tags (ByteTag to DoubleTag, Byte/Int/LongArrayTag): one class for all.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    private final byte id;
    /** A Byte, Short, Integer, Long, Float, Double, byte[], int[] or long[] by {@link #id}. */
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return this.id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (this.id) {
            case TAG_BYTE -> out.writeByte((Byte) this.value);
            case TAG_SHORT -> out.writeShort((Short) this.value);
            case TAG_INT -> out.writeInt((Integer) this.value);
            case TAG_LONG -> out.writeLong((Long) this.value);
            case TAG_FLOAT -> out.writeFloat((Float) this.value);
            case TAG_DOUBLE -> out.writeDouble((Double) this.value);
            case TAG_BYTE_ARRAY -> {
                byte[] a = (byte[]) this.value;
                out.writeInt(a.length);
                out.write(a);
            }
            case TAG_INT_ARRAY -> {
                int[] a = (int[]) this.value;
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            case TAG_LONG_ARRAY -> {
                long[] a = (long[]) this.value;
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
            default -> throw new IOException("Not a value tag: " + this.id);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == this.id && Objects.deepEquals(t.value, this.value);
    }

    @Override
    public int hashCode() {
        return 31 * this.id + Arrays.deepHashCode(new Object[] {this.value});
    }

    @Override
    public String toString() {
        // Prints plain Java text such as 5 or [1, 2] here; Minecraft's number and array tags print
        // SNBT with type suffixes and prefixes, such as 5b or [B;1B,2B].
        return switch (this.value) {
            case byte[] a -> Arrays.toString(a);
            case int[] a -> Arrays.toString(a);
            case long[] a -> Arrays.toString(a);
            default -> String.valueOf(this.value);
        };
    }
}
