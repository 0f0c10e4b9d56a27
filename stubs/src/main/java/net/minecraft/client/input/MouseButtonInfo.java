// Stand-in for net.minecraft.client.input.MouseButtonInfo: which mouse button (1 left, 3 right) and the modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
