// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder: builds a command node with children and a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    /** The node alone, without children. */
    protected abstract CommandNode<S> createNode();

    public T then(ArgumentBuilder<S, ?> child) {
        // Built later, in build(); the library builds the child here, so its later changes are
        // dropped there.
        this.children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode();
        for (ArgumentBuilder<S, ?> child : this.children) {
            node.addChild(child.build());
        }
        return node;
    }
}
