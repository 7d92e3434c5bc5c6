/*
 * Stand-in for the app's update and licence server (its host can't be reached from here). An HTTPS
 * server on this machine with its own self-signed certificate for that host name (server.p12): the
 * update endpoint answers from release.json beside it and serves the files it names from
 * /downloads/; the licence and trial endpoints always refuse. The JVM reaches it through
 * jdk.net.hosts.file=stubs/updateserver/hosts and trusts it through truststore.p12.
 * Run alone: java -cp target/classes updateserver.UpdateServer [port]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final File dir;
    private final HttpsServer server;

    public UpdateServer(File dir, int port) throws Exception {
        this.dir = dir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/update.php", e -> reply(e, 200, "application/json",
                ("{\"available\":true,\"release\":" + new String(Files.readAllBytes(new File(dir, "release.json").toPath()), StandardCharsets.UTF_8) + "}")
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/license.php", e -> refuse(e));
        server.createContext("/api/trial.php", e -> refuse(e));
        server.createContext("/downloads/", this::download);
        server.start();
    }

    private void download(HttpExchange e) throws IOException {
        File file = new File(dir, e.getRequestURI().getPath().substring("/downloads/".length()));
        if (!file.isFile() || !file.getParentFile().equals(dir)) { reply(e, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        reply(e, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    private static void refuse(HttpExchange e) throws IOException {
        e.getRequestBody().readAllBytes();
        reply(e, 403, "application/json", "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File("stubs/updateserver"), args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Update and licence server stand-in on 127.0.0.1; stop with Ctrl-C");
    }
}
