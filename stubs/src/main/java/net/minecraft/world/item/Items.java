// Stand-in for net.minecraft.world.item.Items: the item kinds the mod names.
package net.minecraft.world.item;

import java.util.Set;

public final class Items {
    public static final Item FIREWORK_ROCKET = new Item(Set.of(), Set.of());

    private Items() {
    }
}
