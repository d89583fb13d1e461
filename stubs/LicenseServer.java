// Stand-in for the licence server: HTTPS on 127.0.0.1:443, GET /api/public/key/<key>; it always refuses
// (400 with a JSON error). Arguments: the PKCS12 keystore and its password.
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/public/key/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/api/public/key/".length());
            System.out.println("[licence server stand-in] " + exchange.getRequestURI().getPath()
                    + " X-Device-HWID: " + exchange.getRequestHeaders().getFirst("X-Device-HWID"));
            byte[] body = ("{\"error\": \"License key " + key + " refused by the licence server stand-in\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("[licence server stand-in] listening on 127.0.0.1:443");
    }
}
