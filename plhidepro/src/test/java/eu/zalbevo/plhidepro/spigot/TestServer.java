package eu.zalbevo.plhidepro.spigot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import standin.spigot.SpigotHost;

/**
 * The stand-in Spigot server in a temporary folder, with bStats off and the plug-in's jar in its
 * plugins folder (plugin.yml and config.yml; the classes come from the test class path).
 */
final class TestServer {
    final File data;
    final SpigotHost host;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int read;

    TestServer(String config, String... dataFiles) throws Exception {
        // bStats otherwise refuses to run from its unrelocated package in tests.
        System.setProperty("bstats.relocatecheck", "false");
        System.getProperties().putIfAbsent("plhidepro.updater.url", "http://127.0.0.1:9/");
        File plugins = new File(Files.createTempDirectory("spigot").toFile(), "plugins");
        data = new File(plugins, "PlHidePro");
        new File(plugins, "bStats").mkdirs();
        data.mkdirs();
        Files.writeString(new File(plugins, "bStats/config.yml").toPath(), "enabled: false\n");
        // With no config given, the plugin writes its default one.
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
        // dataFiles are name and content pairs; an odd count throws on the missing content.
        for (int i = 0; i < dataFiles.length; i += 2) Files.writeString(new File(data, dataFiles[i]).toPath(), dataFiles[i + 1]);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "PlHidePro.jar")))) {
            for (String name : new String[] {"plugin.yml", "config.yml"}) {
                jar.putNextEntry(new JarEntry(name));
                // Read from target/classes, so the resources must be built before the tests run.
                jar.write(Files.readAllBytes(Path.of("target/classes", name)));
            }
        }
        host = new SpigotHost(plugins.getParentFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** Runs the typed lines; returns what was printed since the last call. */
    synchronized String run(String... lines) {
        for (String line : lines) host.line(line);
        String all = bytes.toString(StandardCharsets.UTF_8);
        // The read offset makes each call return only output printed since the last one.
        String out = all.substring(read);
        read = all.length();
        return out;
    }
}
