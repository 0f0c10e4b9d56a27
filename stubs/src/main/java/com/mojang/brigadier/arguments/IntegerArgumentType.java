// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType: an int argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike Brigadier's class, this stub has no integer(min) overload, no getMinimum or getMaximum,
 * and no example values.
 */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer() {
        return new IntegerArgumentType(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < this.min) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be less than " + this.min + ", found " + value, reader.getString(), start);
        }
        if (value > this.max) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be more than " + this.max + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
