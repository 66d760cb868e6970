package eu.zalbevo.plhidepro.miscellaneous;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.zalbevo.plhidepro.TestPlHide;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.luckperms.LuckPermsStandIn;

class LuckPermsListenerTest {

    @Test
    void permissionChangeUpdatesTheRegisteredPlayersGroup() throws Exception {
        LuckPermsStandIn luckPerms = LuckPermsStandIn.start();
        TestPlHide plHide = new TestPlHide("groups: {}");
        TestPlHide.Player player = new TestPlHide.Player("lobby");
        plHide.getPlayerManager().registerPlayer(player);
        luckPerms.load(player.uuid, "Steve");
        UUID other = UUID.randomUUID();
        luckPerms.load(other, "Alex");

        LuckPermsListener.init(new Object());
        luckPerms.set(player.uuid, "plhide.group.admin", null, true);
        assertEquals(1, player.groupUpdates);
        // a user LuckPerms knows but the plug-in has not registered is left alone
        luckPerms.set(other, "plhide.group.admin", "lobby", true);
        assertEquals(1, player.groupUpdates);
    }
}
