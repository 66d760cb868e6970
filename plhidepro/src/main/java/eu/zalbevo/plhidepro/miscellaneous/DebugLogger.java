/*
 * While active, appends timestamped debug lines to debug.log. The writer opens the first time a
 * line is logged and stays open until close.
 */
package eu.zalbevo.plhidepro.miscellaneous;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * While active, debug lines are also written to debug.log in the data folder.
 */
public class DebugLogger {

    private final String dataFolderPath;
    private boolean active;
    /**
     * Opened in append mode with auto-flush, so each line reaches the file at once and lines from
     * earlier runs are kept.
     */
    private PrintWriter writer;

    public DebugLogger(String dataFolderPath, boolean active) {
        this.dataFolderPath = dataFolderPath;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public synchronized void log(String message) {
        // Turning active off stops writing but leaves the file open; only close releases it.
        if (!active) return;
        try {
            if (writer == null) writer = new PrintWriter(new FileWriter(Paths.get(dataFolderPath, "debug.log").toFile(), true), true);
            writer.println("[" + LocalDateTime.now() + "] " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void close() {
        if (writer != null) writer.close();
        // Cleared so a later log call reopens the file in append mode.
        writer = null;
    }
}
