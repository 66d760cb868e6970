/*
 * Sets the ProtocolLib version property to 4.8.0, then checks that the plugin logs an incompatible
 * version, stays disabled, and prints no error or exception on join or stop.
 */
package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpigotOldProtocolLibTest {
    @Test
    void protocolLib4DisablesPlugin() throws Exception {
        System.setProperty("standin.protocollib.version", "4.8.0");
        TestServer server = new TestServer(null);
        String out = server.run("join Steve", "stop");
        assertTrue(out.contains("Incompatible ProtocolLib version detected"), out);
        assertFalse(server.host.plugin("PlHidePro").isEnabled());
        assertFalse(out.contains("Error") || out.contains("Exception"), out);
    }
}
