package eu.zalbevo.plhidepro.spigot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A 1.12.2 server: legacy tab-completion packets (the text and suggestions carry the slash). */
class SpigotLegacyTest {
    @Test
    void legacyTabCompletionFiltered() throws Exception {
        // The version is read when the server starts, so it must be set before TestServer is
        // built.
        System.setProperty("standin.bukkit.version", "1.12.2-R0.1-SNAPSHOT");
        String out = new TestServer(null).run("join Steve", "tab Steve /he | /help /hello", "tab Steve /gamemode  | creative");
        assertTrue(out.contains("Steve tab: /help\n"), out);
        // A suggestion that is not allowed leaves an empty reply rather than a cancelled one.
        assertTrue(out.contains("Steve tab: \n"), out);
    }
}
