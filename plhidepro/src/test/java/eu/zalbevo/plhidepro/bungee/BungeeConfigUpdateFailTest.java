/*
 * Writes a version-8 config.yml into a fresh plugins/PlHidePro folder, enables the plug-in on a
 * new host, expects the captured output to report the failed config update, and then calls
 * disable.
 */
package eu.zalbevo.plhidepro.bungee;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.bungee.BungeeHost;

/** A config update that fails stops enable before the database is opened; disable still runs. */
class BungeeConfigUpdateFailTest {
    @Test
    void disableAfterFailedConfigUpdate() throws Exception {
        File folder = Files.createTempDirectory("bungee").toFile();
        File data = new File(folder, "plugins/PlHidePro");
        data.mkdirs();
        // groups is written as a YAML list rather than a map of groups, which is the input this
        // test expects the update to fail on.
        Files.writeString(data.toPath().resolve("config.yml"), "version: 8\ngroups: [default]\n");
        BungeeHost host = new BungeeHost(folder);
        PlHideProBungee plhide = PlHideProBungeeTest.plHide(host);
        String out = host.capture(plhide::enable);
        assertTrue(out.contains("Config update failed. Disabling Plugin"), out);
        assertDoesNotThrow(plhide::disable);
    }
}
