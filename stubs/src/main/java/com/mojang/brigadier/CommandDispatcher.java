// Stand-in for com.mojang.brigadier.CommandDispatcher: holds the command tree, runs commands and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    /** Adds a command; a root literal that already exists gets the new branches merged in. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return this.root;
    }

    /** Parses {@code input} (no leading slash) against the tree and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseChildren(this.root, input, 0, new HashMap<>());
        return parsed.command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /**
     * Tries candidates depth first and returns the first path that reaches a command; the library
     * parses every candidate and ranks the results, and it also skips children whose requires
     * predicate rejects the source, which is never checked here.
     */
    private Parsed<S> parseChildren(CommandNode<S> node, String input, int start, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        for (CommandNode<S> child : candidates(node, input, start)) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            try {
                Map<String, Object> next = new HashMap<>(arguments);
                if (child.isLiteral()) {
                    reader.setCursor(start + child.getName().length());
                } else {
                    next.put(child.getName(), child.getType().parse(reader));
                }
                int end = reader.getCursor();
                if (end == input.length()) {
                    if (child.getCommand() == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command", input, end);
                    }
                    return new Parsed<>(child.getCommand(), next);
                }
                if (input.charAt(end) != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, end);
                }
                return parseChildren(child, input, end + 1, next);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", input, start);
    }

    /** A literal child matching the next word wins alone; otherwise every argument child is tried in order. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int start) {
        String word = word(input, start);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral()) {
                if (child.getName().equals(word)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private static String word(String input, int start) {
        int end = input.indexOf(' ', start);
        return input.substring(start, end < 0 ? input.length() : end);
    }

    /** Completions for the last word of {@code input}: matching literals and the arguments' own suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        suggest(this.root, input, 0, new HashMap<>(), source, futures);
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> f : futures) all.add(f.join());
            return Suggestions.merge(all);
        });
    }

    private void suggest(CommandNode<S> node, String input, int start, Map<String, Object> arguments, S source,
                         List<CompletableFuture<Suggestions>> out) {
        for (CommandNode<S> child : node.getChildren()) {
            int space = input.indexOf(' ', start);
            boolean last = space < 0 || (!child.isLiteral() && child.getType().isGreedy());
            if (last) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                if (child.isLiteral()) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                        builder.suggest(child.getName());
                    }
                    out.add(builder.buildFuture());
                } else if (child.getCustomSuggestions() != null) {
                    try {
                        out.add(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, arguments), builder));
                    } catch (CommandSyntaxException ignored) {
                        // An argument that cannot suggest here adds nothing.
                    }
                }
                continue;
            }
            Map<String, Object> next = new HashMap<>(arguments);
            if (child.isLiteral()) {
                if (!child.getName().equals(input.substring(start, space))) continue;
            } else {
                StringReader reader = new StringReader(input);
                reader.setCursor(start);
                try {
                    next.put(child.getName(), child.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    continue;
                }
                if (reader.getCursor() != space) continue;
            }
            suggest(child, input, space + 1, next, source, out);
        }
    }
}
