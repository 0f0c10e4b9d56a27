// Stand-in for com.mojang.brigadier.arguments.ArgumentType: parses one argument's value from the reader.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Whether the value takes the rest of the input, spaces included. */
    default boolean isGreedy() {
        return false;
    }
}
