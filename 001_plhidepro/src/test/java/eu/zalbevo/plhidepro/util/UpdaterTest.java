package eu.zalbevo.plhidepro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class UpdaterTest {

    @Test
    void comparesWithThePublishedVersion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            byte[] body = "1.10.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("plhidepro.updater.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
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
