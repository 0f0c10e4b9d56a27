// Stand-in for net.minecraft.nbt.ListTag: an NBT list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds tags in order and writes the first element's type id, the count, then each payload.
 */
public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The element type id: that of the first element, or TAG_END when empty. */
    byte elementType() {
        return this.list.isEmpty() ? TAG_END : this.list.get(0).getId();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(this.list.size());
        for (Tag tag : this.list) {
            tag.write(out);
        }
    }

    /** Adds a tag; all elements of a list share one type. */
    public boolean add(Tag tag) {
        // A mismatched type throws here, unlike the game's ListTag, which accepts elements of
        // mixed types.
        if (!this.list.isEmpty() && tag.getId() != elementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType());
        }
        return this.list.add(tag);
    }

    public int size() {
        return this.list.size();
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    public Tag get(int index) {
        return this.list.get(index);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getStringOr(int index, String fallback) {
        return index >= 0 && index < this.list.size() ? this.list.get(index).asString().orElse(fallback) : fallback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(this.list);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
