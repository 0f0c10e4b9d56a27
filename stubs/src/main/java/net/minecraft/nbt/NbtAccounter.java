// Stand-in for net.minecraft.nbt.NbtAccounter: a byte quota and depth limit for reading NBT.
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** Counts {@code bytes} read; throws once the quota is exceeded. */
    public void accountBytes(long bytes) {
        this.usage += bytes;
        if (this.usage > this.quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + this.usage + " bytes where max allowed: " + this.quota);
        }
    }

    public void pushDepth() {
        if (++this.depth > MAX_DEPTH) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
    }

    public void popDepth() {
        this.depth--;
    }

    public long getUsage() {
        return this.usage;
    }
}
