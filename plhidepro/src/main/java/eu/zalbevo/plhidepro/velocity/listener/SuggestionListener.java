package eu.zalbevo.plhidepro.velocity.listener;

import com.mojang.brigadier.tree.RootCommandNode;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.proxy.Player;

import eu.zalbevo.plhidepro.modifier.SuggestionEditor;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;
import eu.zalbevo.plhidepro.velocity.impl.PlHideVelocityPlayer;

/**
 * Listener for handling plugin manipulation of commands list send before command tab completion
 */
public class SuggestionListener {

    private final PlHideProVelocity plhide;
    public SuggestionListener(PlHideProVelocity plhide){
        this.plhide = plhide;
    }

    /**
     * Intercept the list of available commands and removes those that should be blocked for the intercepted player
     * @param event the command list
     */
    @Subscribe(order = PostOrder.LATE)
    public void onPlayerAvailableCommandsEvent(PlayerAvailableCommandsEvent event){
        final Player player = event.getPlayer();
        final RootCommandNode root = event.getRootNode();
        if (!plhide.getPlayerManager().isRegistered(player)){
            // Unregistered players get an empty command tree rather than the unfiltered one.
            root.getChildren().clear() ;
            plhide.getLogger().warn(String.format("Received a commands suggestion request from %s even though he is not registered. Aborting request", player.getUsername()));
            return;
        }
        final PlHideVelocityPlayer plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);

        // A null group name list leaves the tree untouched.
        if (plHidePlayer.getGroup().getGroupNames() == null){

            return;
        }
       SuggestionEditor.editSuggestion(root,plHidePlayer);



    }


}
