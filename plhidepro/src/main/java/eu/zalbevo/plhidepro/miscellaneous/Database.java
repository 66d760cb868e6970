package eu.zalbevo.plhidepro.miscellaneous;

import eu.zalbevo.plhidepro.PlHidePro;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The connection to the embedded database file in the data folder.
 */
public class Database {

    private final PlHidePro plHide;
    private Connection connection;

    /**
     * If the driver or the connection fails, the error is only logged and connection stays null.
     */
    public Database(Path dataFolder, PlHidePro plHide) {
        this.plHide = plHide;
        try {
            // Registers the driver bundled in the plug-in jar, which the JDBC service lookup of the
            // host's class loader does not see.
            Class.forName("org.sqlite.JDBC");
            // The SQLite driver creates database.db if it does not exist yet.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("database.db"));
        } catch (ClassNotFoundException | SQLException e) {
            plHide.getLogger().error("Could not open the database: " + e.getMessage());
        }
    }

    public void closeConnection() {
        // Also covers a connection that never opened.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plHide.getLogger().error("Could not close the database: " + e.getMessage());
        }
    }
}
