// Stand-in for net.minecraft.util.FormattedCharSequence: one laid-out line of text, as the font splits it.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The line's plain text. */
    String text();
}
