// Stand-in for net.minecraft.world.level.block.state.StateDefinition: every state of a block, one per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState any;

    public StateDefinition(Block owner, List<Property<?>> properties) {
        // No name, duplicate or single-value checks here; Minecraft's state builder throws
        // IllegalArgumentException on each.
        for (Property<?> property : properties) this.properties.put(property.getName(), property);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(partial);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        BlockState first = null;
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            BlockState state = new BlockState(owner, this, Map.copyOf(values));
            states.put(Map.copyOf(values), state);
            if (first == null) first = state;
        }
        this.any = first;
    }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The first state: every property at its first value. */
    public BlockState any() {
        return any;
    }

    BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }
}
