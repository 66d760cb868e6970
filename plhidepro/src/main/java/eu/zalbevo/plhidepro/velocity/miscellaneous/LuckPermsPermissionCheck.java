/*
 * Decides whether a Velocity player holds a permission by asking LuckPerms, with the player's
 * server name given as the "world" context so grants scoped to that server apply. The name comes
 * from the plugin's player-server map or, failing that, the live connection. When LuckPerms has no
 * loaded user for the player, the check logs a warning and answers false instead of loading the
 * user.
 */
package eu.zalbevo.plhidepro.velocity.miscellaneous;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;

import java.util.Optional;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

public class LuckPermsPermissionCheck {
    private final Player player;

    public LuckPermsPermissionCheck(Player player) {
        this.player = player;
    }

    public boolean hasPermission(String permission) {
        Optional<ServerConnection> connection = player.getCurrentServer();
        String name;
        // The name recorded in the plugin's player-server map comes first, since it already names
        // the new server during ServerConnectedEvent; the current connection only without one.
        if (!connection.isPresent() || PlHideProVelocity.getInstance().getPlayerCurrentServerMap().containsKey(player.getUniqueId())) {
            name = PlHideProVelocity.getInstance().getPlayerCurrentServerMap().get(player.getUniqueId());
        } else {
            name = connection.get().getServerInfo().getName();
        }
        // The server name is put under the "world" key, so a permission granted for world "lobby"
        // counts only while this player is on server "lobby".
        QueryOptions queryOptions = QueryOptions
                .contextual(ImmutableContextSet.builder().add("world", name)
                        .build());
        // This lookup only returns users LuckPerms already holds in memory, so the null case below
        // means not loaded rather than unknown.
        User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());

        if (user == null) {
            PlHideProVelocity.getInstance().getLogger().warn("Couldn't check permission: " + permission + " for " + player.getUsername() + " because user is not loaded in LuckPerms");
            return false;
        }

        // asBoolean turns an unset permission (UNDEFINED) into false along with explicit denials.
        return user.getCachedData().getPermissionData(queryOptions).checkPermission(permission).asBoolean();
    }
}
