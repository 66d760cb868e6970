// Stand-in for Minecraft 1.19.2's PacketPlayOutCommands (the COMMANDS packet; literal nodes only).
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutCommands implements Packet<Object> {
    private final RootCommandNode<?> root;

    public PacketPlayOutCommands(RootCommandNode<?> root) { this.root = root; }

    /** Builds a fresh tree from the packet, as the client would read it. */
    public RootCommandNode<Object> a(CommandBuildContext context) {
        RootCommandNode<Object> copy = new RootCommandNode<>();
        copy(root, copy);
        return copy;
    }

    private static void copy(CommandNode<?> from, CommandNode<Object> to) {
        for (CommandNode<?> child : from.getChildren()) {
            // All nodes become literals without commands; Minecraft keeps argument nodes and
            // redirects.
            LiteralCommandNode<Object> node = new LiteralCommandNode<>(child.getName(), null);
            copy(child, node);
            to.addChild(node);
        }
    }
}
