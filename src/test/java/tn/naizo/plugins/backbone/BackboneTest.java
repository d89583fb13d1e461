/*
 * Drives the Backbone plugin on the stub Bukkit classes while a URL stream handler factory,
 * installed in the static block, answers every https request in the JVM with the shared code and
 * body fields and records its path and X-Device-HWID header in requests. A test calls answer to
 * pick the server's reply, and start to write an optional config.yml, clear requests, init the
 * plugin, hook a log handler and enable it. Assertions then read requests, the captured log,
 * config.yml and the services manager. The fields are static, so a reply set by an earlier test
 * stays in effect until answer is called again.
 */
package tn.naizo.plugins.backbone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tn.naizo.plugins.backbone.api.BackboneApi;
import tn.naizo.plugins.backbone.license.LicenseStatus;
import tn.naizo.plugins.backbone.license.VerificationConfig;
import tn.naizo.plugins.backbone.util.HwidUtil;

class BackboneTest {

    // The licence server as the tests answer it: every answer refuses; code 0 is a failed connection.
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static volatile int code;
    static volatile String body;

    static {
        // Other protocols get null, so the JVM keeps its default handlers for them;
        // URL.setURLStreamHandlerFactory may be called only once per JVM, which is why it sits in
        // a static initializer.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public int getResponseCode() throws IOException {
                        // A request is recorded only when the code under test reads the response
                        // code; the header value is whatever the plugin set with
                        // setRequestProperty.
                        requests.add(url.getPath() + " " + getRequestProperty("X-Device-HWID"));
                        if (code == 0) throw new ConnectException("Connection refused");
                        return code;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                    }

                    @Override
                    public InputStream getErrorStream() {
                        // Error replies such as 400 and 500 get the same body as successful ones.
                        return getInputStream();
                    }

                    // No socket is opened; the reply comes only from code and body.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    @TempDir
    File dir;
    final Server server = new Server();
    final Backbone plugin = new Backbone();
    final List<String> log = new CopyOnWriteArrayList<>();

    void start(String config) throws IOException {
        // With null, no config.yml is written, so enabling falls back to saveDefaultConfig copying
        // the bundled resource.
        if (config != null) Files.writeString(dir.toPath().resolve("config.yml"), config);
        // Cleared before enabling, so requests sent from onEnable are kept but those from earlier
        // tests are not.
        requests.clear();
        plugin.init(server, dir);
        // Added after init, which creates the logger, and before enabling, so messages from
        // onEnable are captured.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.getPluginManager().enablePlugin(plugin);
    }

    static void answer(int rc, String json) {
        code = rc;
        body = json;
    }

    @Test
    void startWritesDefaultConfigRegistersApiAndStops() throws Exception {
        start(null);
        // Read relative to the working directory, so the test has to run from the project root.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(dir.toPath().resolve("config.yml")));
        assertNotNull(server.getServicesManager().load(BackboneApi.class));
        server.getPluginManager().disablePlugins();
        assertTrue(log.contains("Backbone License Plugin disabled."));
    }

    @Test
    void startWithRefusedProjectDisablesAllPlugins() throws Exception {
        // The reply is set before start because enabling verifies each configured project at once.
        answer(400, "{\"error\": \"revoked\"}");
        start("verifications:\n  Shop:\n    licenseKey: KEY-1\n");
        // Exactly one request, with the key in the path and the server's HWID as the header.
        assertEquals(List.of("/api/public/key/KEY-1 " + HwidUtil.getServerHWID(plugin)), requests);
        assertTrue(log.contains("❌ License verification failed for project: Shop"));
        assertTrue(log.contains("Backbone License Plugin disabled."));
        assertNull(server.getServicesManager().load(BackboneApi.class));
    }

    @Test
    void verifyChecksAConfiguredProjectWithTheGivenKey() throws Exception {
        start(null);
        BackboneApi api = server.getServicesManager().load(BackboneApi.class);
        // Under the default config, verify for Shop answers false without contacting the server.
        assertFalse(api.verify("Shop", "KEY-1"));
        assertTrue(requests.isEmpty());
        // Asking about Shop with a null config records it in config.yml, as the Farm test shows;
        // after this, verify sends a request carrying the key passed to it.
        plugin.getLicenseManager().verifyLicense("Shop", null);
        answer(400, "{\"error\": \"revoked\"}");
        assertFalse(api.verify("Shop", "KEY-2"));
        assertTrue(requests.get(0).startsWith("/api/public/key/KEY-2 "));
        assertEquals(LicenseStatus.DISABLED, plugin.getLicenseManager().getVerifications().get("Shop").getStatus());
    }

    @Test
    void unconfiguredProjectIsRecordedInConfig() throws Exception {
        start(null);
        assertFalse(plugin.getLicenseManager().verifyLicense("Farm", null));
        assertEquals("", YamlConfiguration.loadConfiguration(new File(dir, "config.yml"))
                .getString("verifications.Farm.licenseKey"));
    }

    /**
     * Columns are key, reply code, reply body and the expected status afterwards; '' is an empty
     * string. An empty key sends nothing and leaves ACTIVE, and a failed connection (code 0) also
     * leaves ACTIVE yet still answers false. Bad or empty bodies, another project, a missing
     * status or SUSPENDED give DISABLED; a past expiresAt gives EXPIRED.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "''  | 200 | ''                                                       | ACTIVE",
            "K-1 | 400 | {}                                                       | DISABLED",
            "K-1 | 400 | not json                                                 | DISABLED",
            "K-1 | 500 | ''                                                       | DISABLED",
            "K-1 | 200 | {\"error\": \"revoked\"}                                 | DISABLED",
            "K-1 | 200 | {\"projectName\": \"Shop\", \"licenseKey\": \"K-1\"}     | DISABLED",
            "K-1 | 200 | {\"projectName\": \"Farm\", \"licenseKey\": \"K-1\", \"status\": \"ACTIVE\"} | DISABLED",
            "K-1 | 200 | {\"projectName\": \"Shop\", \"licenseKey\": \"K-1\", \"status\": \"ACTIVE\", \"expiresAt\": \"2020-01-01T00:00:00Z\"} | EXPIRED",
            "K-1 | 200 | {\"projectName\": \"Shop\", \"licenseKey\": \"K-1\", \"status\": \"SUSPENDED\"} | DISABLED",
            "K-1 | 0   | ''                                                       | ACTIVE",
    })
    void everyRefusalAnswersFalse(String key, int rc, String json, LicenseStatus status) throws Exception {
        start(null);
        answer(rc, json);
        VerificationConfig cfg = new VerificationConfig(key, LicenseStatus.ACTIVE);
        assertFalse(plugin.getLicenseManager().verifyLicense("Shop", cfg));
        // A request is sent exactly when the key is non-empty.
        assertEquals(key.isEmpty(), requests.isEmpty());
        // verifyLicense updates the status on the config object passed to it.
        assertEquals(status, cfg.getStatus());
    }
}
