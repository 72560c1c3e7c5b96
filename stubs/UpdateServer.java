// Stand-in for the publisher's update server: serves the files of one folder over HTTPS on localhost,
// .json as application/json and .apk as an Android package, each with its length; 404 for anything else.
// Its self-signed certificate (SAN localhost and 127.0.0.1) is made by keytool on the first start.
// Run: java stubs/UpdateServer.java DIR [PORT]; 47443 is the port that finance_update_manifest_url names.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 47443);
    }

    /** Starts serving folder and returns a TLS context that trusts the server's certificate, for its clients. */
    public static SSLContext start(Path folder, int port) throws Exception {
        Path keystore = folder.resolve("tls.p12"); char[] password = "changeit".toCharArray();
        if (!Files.exists(keystore) && new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.toString(),
                "-storepass", "changeit", "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650",
                "-ext", "SAN=DNS:localhost,IP:127.0.0.1").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1); Path file = folder.resolve(name);
            String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : null;
            if (type == null || name.contains("/") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1); exchange.close(); return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        return context;
    }
}
