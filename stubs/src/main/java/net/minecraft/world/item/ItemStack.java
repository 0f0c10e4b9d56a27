// Stand-in for net.minecraft.world.item.ItemStack: a number of one item kind in a slot.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /**
     * An empty stack matches no item here; in Minecraft it matches air.
     */
    public boolean is(Item item) {
        return !isEmpty() && this.item == item;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && item.is(tag);
    }

    public boolean has(DataComponentType<?> component) {
        return !isEmpty() && item.has(component);
    }
}
