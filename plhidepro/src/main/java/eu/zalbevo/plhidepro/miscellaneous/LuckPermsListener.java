/*
 * Subscribes to LuckPerms' permission recalculation and works out the affected player's group
 * again if that player is registered. init needs the platform plugin object as owner of the
 * subscription, and LuckPermsProvider.get throws if LuckPerms is not loaded yet.
 */
package eu.zalbevo.plhidepro.miscellaneous;

import eu.zalbevo.plhidepro.PlHidePlayerManagerImpl;
import eu.zalbevo.plhidepro.PlHideProvider;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

/**
 * Updates a registered player's group when LuckPerms recalculates their permissions.
 */
public class LuckPermsListener {

    public static void init(Object plugin) {
        LuckPermsProvider.get().getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            UUID uuid = event.getUser().getUniqueId();
            PlHidePlayerManagerImpl manager = PlHideProvider.getPlHidePro().getPlayerManager();
            // The isRegistered check skips users without a registered wrapper, for whom
            // getPlHidePlayer would throw.
            if (manager.isRegistered(uuid)) manager.getPlHidePlayer(uuid).updateGroup();
        });
    }
}
