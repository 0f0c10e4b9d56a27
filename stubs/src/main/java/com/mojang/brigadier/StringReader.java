// Stand-in for com.mojang.brigadier.StringReader: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return this.cursor < this.string.length();
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    /** Reads up to the next space or the end. */
    public String readWord() {
        int start = this.cursor;
        while (canRead() && peek() != ' ') {
            this.cursor++;
        }
        return this.string.substring(start, this.cursor);
    }

    /** Reads everything left. */
    public String readRest() {
        String rest = getRemaining();
        this.cursor = this.string.length();
        return rest;
    }

    public int readInt() throws CommandSyntaxException {
        int start = this.cursor;
        // Takes the whole word up to a space; the library stops at the first character that is not
        // a digit, '-' or '.', so "5x" gives 5 there but fails here.
        String word = readWord();
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected integer", this.string, start);
        }
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            this.cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + word + "'", this.string, start);
        }
    }
}
