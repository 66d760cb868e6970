// Stand-in for the update server the plug-in's Updater asks: answers every request with the
// published version as plain text, on this machine only.
package standin.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer {

    /**
     * Serves the version on 127.0.0.1 at the port (0: any free one) and points the updater of this
     * JVM (system property plhidepro.updater.url) at it.
     */
    public static HttpServer start(String version, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = version.getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("plhidepro.updater.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/plhidepro/version");
        return server;
    }

    /** {@code UpdateServer [version] [port]}: the address the updater asks by default. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "99.0", args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Update server answering " + (args.length > 0 ? args[0] : "99.0") + " on " + System.getProperty("plhidepro.updater.url"));
    }
}
