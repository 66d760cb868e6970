/*
 * A player wrapper as a proxy sees it: backend server name, permission checks, legacy flag.
 */
package eu.zalbevo.plhidepro;

import eu.zalbevo.plhidepro.api.player.PlHidePlayer;

public interface PlHideProxyPlayer extends PlHidePlayer {
    String getServerName();
    boolean hasPermission(String permission);
    boolean isLegacy();
}
