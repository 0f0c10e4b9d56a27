// Stand-in for net.minecraft.world.item.Item: an item kind with its tags and default components.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;

public class Item {
    private final Set<TagKey<Item>> tags;
    private final Set<DataComponentType<?>> components;

    /**
     * Tags are fixed here; in Minecraft they come from the registry and data packs.
     */
    public Item(Set<TagKey<Item>> tags, Set<DataComponentType<?>> components) {
        this.tags = Set.copyOf(tags);
        this.components = Set.copyOf(components);
    }

    boolean is(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    boolean has(DataComponentType<?> component) {
        return components.contains(component);
    }
}
