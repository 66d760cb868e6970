package eu.zalbevo.plhidepro.miscellaneous;

import java.util.Collection;
import java.util.List;

/**
 * A config section of whichever platform runs the plug-in.
 */
public interface IConfig {
    List<String> getStringList(String path);
    int getInt(String path);
    String getString(String path);
    boolean getBoolean(String path);
    /**
     * SpigotGroup chains calls on the returned section without a null check.
     */
    IConfig getSection(String path);
    IConfig getSection(String... path);
    boolean containsKey(String path);
    Collection<String> getAllKeys();
}
