// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: a bad command, with where it went wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position. */
    public String getRawMessage() {
        return this.rawMessage;
    }

    public String getInput() {
        return this.input;
    }

    public int getCursor() {
        return this.cursor;
    }

    @Override
    public String getMessage() {
        if (this.input == null || this.cursor < 0) {
            return this.rawMessage;
        }
        int at = Math.min(this.cursor, this.input.length());
        String before = this.input.substring(Math.max(0, at - 10), at);
        // Shows the position clamped to the input length; the library shows the stored cursor as
        // is.
        return this.rawMessage + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
