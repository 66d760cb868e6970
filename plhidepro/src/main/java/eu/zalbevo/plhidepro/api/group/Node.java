package eu.zalbevo.plhidepro.api.group;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of command parts: "warp set" is the child "set" below the child "warp" of the root.
 */
public class Node<T> {

    private final boolean root;
    /**
     * LinkedHashMap keeps children in insertion order, and getChildren returns them in that order.
     */
    private final Map<T, Node<T>> children = new LinkedHashMap<>();

    /**
     * Only this constructor is public, so every node built from outside is a root, and children
     * are never roots.
     */
    public Node() {
        this(true);
    }

    private Node(boolean root) {
        this.root = root;
    }

    /**
     * Adds a child for the value unless there is one, and returns that child.
     */
    public Node<T> addChildren(T value) {
        // Returning the existing child allows chaining.
        // root.addChildren("warp").addChildren("set") adds "warp set", and repeating the call adds
        // nothing.
        return children.computeIfAbsent(value, v -> new Node<>(false));
    }

    public Node<T> getChild(T value) {
        // Null when there is no child for the value.
        return children.get(value);
    }

    public Collection<Node<T>> getChildren() {
        return children.values();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean containsChildren(T value) {
        return children.containsKey(value);
    }

    public boolean isRoot() {
        return root;
    }
}
