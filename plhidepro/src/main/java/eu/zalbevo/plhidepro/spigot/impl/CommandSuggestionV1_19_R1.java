package eu.zalbevo.plhidepro.spigot.impl;

import com.mojang.brigadier.tree.RootCommandNode;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.modifier.SuggestionEditor;
import eu.zalbevo.plhidepro.spigot.suggestion.CommandSuggestion;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.network.protocol.game.PacketPlayOutCommands;

public class CommandSuggestionV1_19_R1 implements CommandSuggestion {

    /**
     * Rebuilds the command tree of the packet with only the nodes the player may see.
     */
    @Override
    public Object filterPacket(Object packet, PlHidePlayer plHidePlayer) {
        PacketPlayOutCommands packetPlayOutCommands = (PacketPlayOutCommands) packet;
        RootCommandNode root = packetPlayOutCommands.a(new CommandBuildContext(IRegistryCustom.d.get()));
        // The editor prunes root in place; the packet built below carries only the nodes left for
        // this player.
        SuggestionEditor.editSuggestion(root, plHidePlayer);
        // A new packet is returned, leaving the one passed in unchanged.
        return new PacketPlayOutCommands(root);
    }
}
