/*
 * Filters tab completion suggestions for players. The cursor text of each request is stored per
 * player UUID. It is read back when suggestions are edited, both on the request event and on the
 * server's response event. Input starting with a slash goes through TabCompleteEditor for
 * registered players. For any other input, newer clients get an empty list and older ones lose
 * only the slash-prefixed entries.
 */
package eu.zalbevo.plhidepro.bungee.listeners;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.bungee.PlHideProBungee;
import eu.zalbevo.plhidepro.modifier.TabCompleteEditor;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class TabCompleteListener implements Listener {

    /**
     * Remembers each player's last typed input, since the response event carries only suggestions.
     * Concurrent, since the proxy fires these events on several network threads.
     */
    private final ConcurrentHashMap<UUID, String> inputMessageMap = new ConcurrentHashMap<>();
    private final PlHideProBungee plhide;

    public TabCompleteListener(PlHideProBungee plhide) {
        this.plhide = plhide;
    }

    @EventHandler
    public void onTabComplete(TabCompleteEvent event) {
        ProxiedPlayer player = (ProxiedPlayer) event.getSender();

        // Stored before the empty check so the later response event finds this input.
        inputMessageMap.put(player.getUniqueId(), event.getCursor());

        // Empty suggestions are left for the server to fill, and the response event edits them
        // then.
        if (event.getSuggestions().isEmpty()) return;

        changeTabComplete(player, event.getSuggestions());
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Frees the stored input so the map keeps no entries for players who have left.
        inputMessageMap.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onTabCompleteResponse(TabCompleteResponseEvent event) {
        ProxiedPlayer player = (ProxiedPlayer) event.getReceiver();
        changeTabComplete(player, event.getSuggestions());

    }

    /**
     * Works on the list passed in, so every change lands in the suggestions the event carries.
     */
    private void changeTabComplete(ProxiedPlayer player, List<String> suggestions) {
        String inputMessage = this.inputMessageMap.get(player.getUniqueId());

        if (inputMessage.startsWith("/"))  {
            PlHidePlayerManagerImpl manager = this.plhide.getPlayerManager();
            final PlHidePlayer plHidePlayer;

            if (manager.isRegistered(player)) {
                plHidePlayer = manager.getPlHidePlayer(player);
            } else {
                // Clearing leaves an unregistered player with no suggestions at all.
                suggestions.clear();
                this.plhide.getLogger().warn(
                        String.format(
                                "Received a tabcompletion request from %s even though he is not registered. Aborting completion",
                                player.getName()
                        )
                );
                return;
            }

            final TabCompleteEditor tabCompleteEditor;
            // From protocol 393 up, the editor gets the input without its leading slash, e.g.
            // "/pl" becomes "pl". Older clients pass it whole and put the editor in legacy mode.
            if (player.getPendingConnection().getVersion() >= 393) {
                tabCompleteEditor = new TabCompleteEditor(plHidePlayer, inputMessage.replaceFirst("/", ""), suggestions);
            } else {
                tabCompleteEditor = new TabCompleteEditor(plHidePlayer, inputMessage, suggestions).setLegacyCompletion();
            }

            tabCompleteEditor.change();

        } else {
            if (player.getPendingConnection().getVersion() >= 393) {
                suggestions.clear();
            } else {
                suggestions.removeIf(sug -> sug.startsWith("/"));
            }
        }
    }
}
