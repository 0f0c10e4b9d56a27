// Stand-in for com.mojang.brigadier.suggestion.SuggestionsBuilder: collects suggestions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return this.input;
    }

    public int getStart() {
        return this.start;
    }

    /** The typed text of the word being completed. */
    public String getRemaining() {
        return this.input.substring(this.start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            this.result.add(text);
        }
        return this;
    }

    public Suggestions build() {
        // Keeps the order the texts were added in; the library sorts them ignoring case.
        return new Suggestions(this.start, this.result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
