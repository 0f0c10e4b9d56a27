// Stand-in for com.mojang.brigadier.suggestion.Suggestions: completion texts for the word starting at one position.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public static Suggestions empty() {
        return new Suggestions(0, List.of());
    }

    /** Joins several results, dropping repeats; the start is the earliest one. */
    public static Suggestions merge(List<Suggestions> all) {
        Set<String> texts = new LinkedHashSet<>();
        int start = Integer.MAX_VALUE;
        for (Suggestions s : all) {
            if (s.list.isEmpty()) continue;
            start = Math.min(start, s.start);
            texts.addAll(s.list);
        }
        return texts.isEmpty() ? empty() : new Suggestions(start, new ArrayList<>(texts));
    }

    /** Where in the input the suggested texts replace the typed word. */
    public int getStart() {
        return this.start;
    }

    public List<String> getList() {
        return this.list;
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }
}
