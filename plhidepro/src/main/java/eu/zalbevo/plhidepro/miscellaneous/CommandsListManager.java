package eu.zalbevo.plhidepro.miscellaneous;

import eu.zalbevo.plhidepro.PlHidePro;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named command lists that "list:<name>" entries refer to, read from every .yml file in the
 * lists folder; each top-level key of a file is one list.
 */
public class CommandsListManager {

    private final PlHidePro plHide;
    /**
     * Keys are list names exactly as written in the files, so lookups are case-sensitive.
     */
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    public CommandsListManager(PlHidePro plHide) {
        this.plHide = plHide;
    }

    /**
     * Adds to the existing lists without clearing them, so callers clear first to drop removed
     * lists.
     */
    public void loadLists() {
        File[] files = new File(plHide.getDataFolder(), "lists").listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing or unreadable lists folder makes listFiles return null, and nothing is loaded.
        if (files == null) return;
        for (File file : files) {
            IConfig config = plHide.getConfig(file);
            for (String name : config.getAllKeys()) {
                // A name defined in several files keeps the list from the file read last, and
                // listFiles gives no fixed order.
                lists.put(name, config.getStringList(name));
            }
        }
    }

    public boolean hasList(String name) {
        return lists.containsKey(name);
    }

    /**
     * Null for an unknown name; hasList tells the cases apart.
     */
    public List<String> getList(String name) {
        return lists.get(name);
    }

    public void clearLists() {
        lists.clear();
    }
}
