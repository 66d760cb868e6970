/*
 * Checks the update check against a local server publishing 1.10.0, first while it runs and then
 * after it stops, where passing true turns an empty result into a "latest" or "failed" message.
 */
package eu.zalbevo.plhidepro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import standin.updates.UpdateServer;

class UpdaterTest {

    @Test
    void comparesWithThePublishedVersion() throws Exception {
        HttpServer server = UpdateServer.start("1.10.0\n", 0);
        try {
            // 1.10.0 must count as newer although "1.10.0" sorts before "1.9.3" as text.
            Updater.currentVersion = "1.9.3";
            assertTrue(Updater.updatecheck(false).orElseThrow().contains("1.10.0"));
            Updater.currentVersion = "1.10.0";
            assertEquals(Optional.empty(), Updater.updatecheck(false));
            assertTrue(Updater.updatecheck(true).orElseThrow().contains("latest"));
        } finally {
            server.stop(0);
        }
        assertEquals(Optional.empty(), Updater.updatecheck(false));
        assertTrue(Updater.updatecheck(true).orElseThrow().contains("failed"));
    }
}
