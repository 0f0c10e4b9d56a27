// Stand-in for net.minecraft.nbt.NbtIo: reads and writes the binary NBT format (plain or gzip-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes a root compound over data streams, optionally through gzip, charging each name,
 * value and array length to the accounter and tracking nesting depth for compounds and lists;
 * reading descends recursively from readCompound into readPayload.
 */
public final class NbtIo {
    private NbtIo() {
    }

    /** Reads an unnamed-root compound: type 10, a name string, then the payload. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, found type " + type);
        }
        String name = in.readUTF();
        accounter.accountBytes(2L + name.length());
        return readCompound(in, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(din, accounter);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, dout);
        dout.close();
    }

    private static CompoundTag readCompound(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        CompoundTag compound = new CompoundTag();
        while (true) {
            byte type = in.readByte();
            if (type == Tag.TAG_END) break;
            String key = in.readUTF();
            accounter.accountBytes(3L + key.length());
            compound.put(key, readPayload(type, in, accounter));
        }
        accounter.popDepth();
        return compound;
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                // Only raw payload bytes are charged here (a byte costs 1), while the game also
                // charges each tag's object overhead, so a given quota admits more data here than
                // in the game.
                accounter.accountBytes(1);
                return new ValueTag(type, in.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(2);
                return new ValueTag(type, in.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(4);
                return new ValueTag(type, in.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(8);
                return new ValueTag(type, in.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(4);
                return new ValueTag(type, in.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(8);
                return new ValueTag(type, in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, accounter, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ValueTag(type, a);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                accounter.accountBytes(2L + s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = length(in, accounter, 4);
                if (elementType == Tag.TAG_END && n > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                accounter.pushDepth();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    list.add(readPayload(elementType, in, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND:
                return readCompound(in, accounter);
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, accounter, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new ValueTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, accounter, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new ValueTag(type, a);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    /** Reads an element count and charges its size before anything is allocated. */
    private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length " + n);
        accounter.accountBytes(4L + (long) n * elementBytes);
        return n;
    }
}
