package eu.zalbevo.plhidepro.bungee;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

import org.junit.jupiter.api.Test;

import standin.bungee.BungeeHost;

/** A config update that fails stops enable before the database is opened; disable still runs. */
class BungeeConfigUpdateFailTest {
    @Test
    void disableAfterFailedConfigUpdate() throws Exception {
        File folder = Files.createTempDirectory("bungee").toFile();
        File data = new File(folder, "plugins/PlHidePro");
        data.mkdirs();
        Files.writeString(data.toPath().resolve("config.yml"), "version: 8\ngroups: [default]\n");
        BungeeHost host = new BungeeHost(folder);
        Plugin plugin = new Plugin(host, null) { };
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, host, new PluginDescription("PlHidePro", null, "1.0.0", null, null, null, null, null, null));
        PlHideProBungee plhide = new PlHideProBungee(plugin);
        String out = host.capture(plhide::enable);
        assertTrue(out.contains("Config update failed. Disabling Plugin"), out);
        assertDoesNotThrow(plhide::disable);
    }
}
