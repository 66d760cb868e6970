// Stand-in for brigadier's CommandNode (com.mojang:brigadier is in no reachable registry).
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final CommandNode<S> redirect;

    protected CommandNode(CommandNode<S> redirect) {
        this.redirect = redirect;
    }

    /** A live view: removing from it removes the child from this node. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    /**
     * Same-named node: only children merge; brigadier also copies its command.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.getName());
        if (child == null) {
            children.put(node.getName(), node);
        } else {
            node.getChildren().forEach(child::addChild);
        }
    }

    public abstract String getName();
}
