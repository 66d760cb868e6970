package eu.zalbevo.plhidepro.spigot;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server entry point; enabling and disabling are delegated to PlHideProSpigot.
 */
public class SpigotPlugin extends JavaPlugin {

    private PlHideProSpigot plHideProSpigot;

    @Override
    public void onEnable() {
        // A second onEnable in the same class load makes the constructor throw.
        plHideProSpigot = new PlHideProSpigot(this);
        plHideProSpigot.enable();
    }

    @Override
    public void onDisable() {
        plHideProSpigot.disable();
    }

}
