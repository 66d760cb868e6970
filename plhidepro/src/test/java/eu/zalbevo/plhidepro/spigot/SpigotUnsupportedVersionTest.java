/*
 * Sets the server version property to 1.20.3-R0.1-SNAPSHOT and checks that the plugin reports that
 * version as unsupported, stays disabled, and prints no error while the server stops.
 */
package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpigotUnsupportedVersionTest {
    @Test
    void unsupportedServerDisablesPlugin() throws Exception {
        System.setProperty("standin.bukkit.version", "1.20.3-R0.1-SNAPSHOT");
        TestServer server = new TestServer(null);
        String out = server.run("stop");
        assertTrue(out.contains("1.20.3-R0.1-SNAPSHOT you are using is currently unsupported"), out);
        assertFalse(server.host.plugin("PlHidePro").isEnabled());
        assertFalse(out.contains("Error"), out);
    }
}
