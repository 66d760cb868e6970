/*
 * Proxy plugin entry point that hands the whole lifecycle to one PlHideProBungee instance:
 * onEnable creates and enables it, and onDisable disables that same instance, so it relies on
 * onEnable having run.
 */
package eu.zalbevo.plhidepro.bungee;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeePlugin extends Plugin implements Listener {

    private PlHideProBungee plHideProBungee;

    @Override
    public void onEnable() {
        System.out.println("                                ");
        plHideProBungee = new PlHideProBungee(this);
        plHideProBungee.enable();
    }

    @Override
    public void onDisable() {
        plHideProBungee.disable();
    }

}
