// Stand-in for net.minecraft.core.component.DataComponents: the item data kinds the mod asks about.
package net.minecraft.core.component;

public final class DataComponents {
    /** Present on items that let the wearer glide (elytra). */
    public static final DataComponentType<Boolean> GLIDER = new DataComponentType<>("minecraft:glider");

    private DataComponents() {
    }
}
