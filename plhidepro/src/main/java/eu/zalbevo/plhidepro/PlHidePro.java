package eu.zalbevo.plhidepro;

import eu.zalbevo.plhidepro.api.event.EventManager;
import eu.zalbevo.plhidepro.miscellaneous.CommandsListManager;
import eu.zalbevo.plhidepro.miscellaneous.Database;
import eu.zalbevo.plhidepro.miscellaneous.IConfig;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;

import java.io.File;

/**
 * What every platform's main class offers to the shared code.
 */
public interface PlHidePro {

    ILogger getLogger();

    IConfig getConfig();

    /**
     * Loads another YAML file from disk.
     */
    IConfig getConfig(File file);

    File getDataFolder();

    CommandsListManager getListManager();

    Database getDatabase();

    /**
     * Both defaults return process-wide singletons, so all platforms share one event manager and
     * one player registry.
     */
    default EventManager getEventManager() {
        return EventManager.INSTANCE;
    }

    default PlHidePlayerManagerImpl getPlayerManager() {
        return PlHidePlayerManagerImpl.INSTANCE;
    }

    /**
     * Turns "&" colour codes into "§" ones: "&aHi" becomes "§aHi".
     */
    static String translateColor(String string) {
        // Only 0-9, a-f, k-o and r match, in either case. "&A" becomes "§A", and "&z" stays as it
        // is.
        return string.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
