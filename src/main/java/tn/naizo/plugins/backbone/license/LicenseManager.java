/*
 * Reads per-project license entries from config.yml into an in-memory map of VerificationConfig.
 * Each key is then checked with an HTTP GET to a remote endpoint that carries a hardware ID
 * header, and the JSON reply is turned into a LicenseStatus. At start-up all entries are checked
 * in parallel and awaited; the public API reuses verifyLicense for single checks. loadConfig must
 * run first, since it fills the map and sets the YAML object that saveNewLicenseEntry writes into.
 * Configuration keys and most log text come from Base64 constants that dec decodes at each use.
 */
package tn.naizo.plugins.backbone.license;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import tn.naizo.plugins.backbone.Backbone;
import tn.naizo.plugins.backbone.util.HwidUtil;

/**
 * Core logic for checking licenses against a remote license server,
 * with Base64‑encoded strings, and HWID sent in header.
 */
public class LicenseManager {

    /**
     * Owning plugin, used for the logger, the data folder and the hardware ID lookup.
     */
    private final Backbone plugin;
    /**
     * Keyed by project name. loadConfig fills it, verifyLicense adds to it when given a null
     * config, and getVerifications hands out this same map to the API.
     */
    private final Map<String, VerificationConfig> verifications = new HashMap<>();
    private File configFile;
    /**
     * Null until loadConfig runs; saveNewLicenseEntry sets values on it and writes it back to
     * configFile.
     */
    private YamlConfiguration config;

    // Base64‑obfuscated strings
    private static final String ENDPOINT_B64       = "aHR0cHM6Ly9hcGkubmlnaHRiZWFtLmNsb3VkL2FwaS9wdWJsaWMva2V5Lw==";
    /**
     * Each constant in this block holds Base64 of UTF-8 text and is only turned back into a string
     * through dec.
     */
    private static final String K_VER_B64          = "dmVyaWZpY2F0aW9ucw==";
    private static final String K_LIC_B64          = "bGljZW5zZUtleQ==";
    private static final String K_STATUS_B64       = "c3RhdHVz";
    private static final String ACTIVE_B64         = "QUNUSVZF";
    private static final String DISABLED_B64       = "RElTQUJMVEVE";
    private static final String WARN_NO_VER_B64    = "wqfCrSBObyBsaWNlbnNlIHZlcmlmaWNhdGlvbnMgZm91bmQgSU4gY29uZmlnLnltZCE=";
    private static final String WARN_NO_CFG_B64    = "wqfCrSBObyBsaWNzZSBjb25maWd1cmF0aW9uIGZvdW5kIGZvciA=";
    private static final String INFO_VERIFY_B64    = "8J+RiCBWZXJpZnlpbmcgbGljZW5zZSBmb3Ig";
    private static final String AT_B64              = "ICBhdDog";
    private static final String RESP_B64            = "8J+QiCBMaWNlbnNlIHNlcnZlciByZXNwb25zZSAo";
    private static final String ERR_LIC_B64         = "4oCmIExpY2Vuc2UgZXJyb3IgZm9yIA==";
    private static final String MALFORMED_B64       = "4oCmIE1hbGZvcm1lZCBsaWNlbnNlIHJlc3BvbnNlIGZvciA=";
    private static final String MISMATCH_B64        = "8J+QqCBMaWNlbnNlIHByb2plY3QgbWlzYXRjaCEgRXhwZWN0ZWQ6IA==";
    private static final String EXPIRED_B64         = "4oCmIExpY2Vuc2UgZXhwaXJlZCBvbg==";
    private static final String INVALID_B64         = "4oCmIExpY2Vuc2UgaW52YWxpZCBvciBpbmFjdGl2ZSBmb3I=";
    private static final String CREATED_B64         = "4oCmIENyZWF0ZWQgbmV3IGxpY2Vuc2UgZW50cnkgZm9yICc=";
    private static final String FAILED_SAVE_B64     = "4oCmIEZhaWxlZCB0byBzYXZlIG5ldyBsaWNlbnNlIGVudHJ5IGZvciA=";

    public LicenseManager(Backbone plugin) {
        this.plugin = plugin;
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8, decoding again on every call. Input
     * that is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
     */
    private static String dec(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    public void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        // saveDefaultConfig copies the config.yml bundled in the plugin jar only when no file
        // exists yet, so an existing file is never overwritten.
        if (!configFile.exists()) plugin.saveDefaultConfig();
        config = YamlConfiguration.loadConfiguration(configFile);

        String vk = dec(K_VER_B64);
        if (config.contains(vk)) {
            // getKeys(false) returns only the direct children of the section, so each key is one
            // project name.
            for (String pname : config.getConfigurationSection(vk).getKeys(false)) {
                String key = config.getString(vk + "." + pname + "." + dec(K_LIC_B64));
                // When a project has no status entry, the default is the text decoded from
                // ACTIVE_B64.
                String status = config.getString(vk + "." + pname + "." + dec(K_STATUS_B64), dec(ACTIVE_B64));
                LicenseStatus st;
                // valueOf is case-sensitive and throws on null or unknown text, so a status such
                // as "active" or "paused" falls back to DISABLED. The map is never cleared, so a
                // second load replaces matching projects and keeps the rest.
                try {
                    st = LicenseStatus.valueOf(status);
                } catch (Exception ex) {
                    st = LicenseStatus.DISABLED;
                }
                verifications.put(pname, new VerificationConfig(key, st));
            }
        } else {
            plugin.getLogger().warning(dec(WARN_NO_VER_B64));
        }
    }

    /**
     * Returns true only when every check returns true within its wait. With no projects the loop
     * never runs and the result is true.
     */
    public boolean verifyAllLicensesOnStartup() {
        // Each check runs through supplyAsync without an executor, so it uses the common
        // ForkJoinPool and all checks run at once.
        @SuppressWarnings("unchecked")
        CompletableFuture<Boolean>[] arr = verifications.entrySet().stream()
                .map(en -> CompletableFuture.supplyAsync(() ->
                        verifyLicense(en.getKey(), en.getValue())))
                .toArray(CompletableFuture[]::new);
        boolean all = true;
        // Future i is paired by position with key i; both come from iterating the same map, and
        // this pairing is used only to name the failed project in the log.
        for (int i = 0; i < arr.length; i++) {
            try {
                // The futures are awaited one after another for up to 10 seconds each, so waits
                // add up. A timeout or a thrown exception counts as a failure but does not cancel
                // the task.
                boolean v = arr[i].get(10, TimeUnit.SECONDS);
                if (!v) {
                    all = false;
                    Object[] keys = verifications.keySet().toArray();
                    String proj = keys.length > i ? String.valueOf(keys[i]) : "UNKNOWN";
                    plugin.getLogger().severe("❌ License verification failed for project: " + proj);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Error verifying license: " + ex.getMessage(), ex);
                all = false;
            }
        }
        return all;
    }

    /**
     * Returns true only when the server answers 200 with JSON whose status resolves to ACTIVE and
     * is not past expiry. Most failure paths also set cfg's status to DISABLED or EXPIRED. A
     * missing key or an exception returns false and leaves the status untouched.
     */
    public boolean verifyLicense(String projectName, VerificationConfig cfg) {
        // A null config gets an entry with an empty key and DISABLED status, added to the map and
        // written to the file, and the method returns false without any request.
        if (cfg == null) {
            plugin.getLogger().warning(dec(WARN_NO_CFG_B64) + projectName + ". Creating a new one...");
            cfg = new VerificationConfig("", LicenseStatus.DISABLED);
            verifications.put(projectName, cfg);
            saveNewLicenseEntry(projectName, cfg);
            return false;
        }

        if (cfg.getLicenseKey() == null || cfg.getLicenseKey().isEmpty()) {
            plugin.getLogger().warning("⚠ License key for " + projectName + " is missing!");
            return false;
        }

        try {
            String base = dec(ENDPOINT_B64);
            // The key is appended to the base URL as is, without URL encoding.
            String url  = base + cfg.getLicenseKey();
            // The license key is part of the URL, so only the base is logged
            plugin.getLogger().info(dec(INFO_VERIFY_B64) + "'" + projectName + "'" + dec(AT_B64) + base);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            // The header value comes from HwidUtil.getServerHWID for this plugin.
            conn.setRequestProperty("X-Device-HWID", HwidUtil.getServerHWID(plugin));

            int rc = conn.getResponseCode();
            // 2xx replies are read from the input stream and others from the error stream, which
            // can be null, hence the check below. Lines are joined without separators, which does
            // not change JSON content.
            InputStream st = (rc >= 200 && rc < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (st != null) {
                try (BufferedReader rdr = new BufferedReader(new InputStreamReader(st))) {
                    String ln;
                    while ((ln = rdr.readLine()) != null) sb.append(ln);
                }
            }

            // A 400 logs the server's "error" field when the body is a JSON object that has one.
            // Either way the status becomes DISABLED.
            if (rc == 400) {
                try {
                    JsonObject err = JsonParser.parseString(sb.toString()).getAsJsonObject();
                    if (err.has("error")) {
                        String em = err.get("error").getAsString();
                        plugin.getLogger().severe(dec(ERR_LIC_B64) + projectName + "': " + em);
                    } else {
                        plugin.getLogger().severe(dec(ERR_LIC_B64) + projectName + "': Bad Request (400)");
                    }
                } catch (Exception ex) {
                    plugin.getLogger().severe("❌ License server returned invalid JSON on error (400)");
                }
                cfg.setStatus(LicenseStatus.DISABLED);
                return false;
            }

            // Any other code, including other 2xx codes such as 204, fails and disables the entry.
            if (rc != 200) {
                plugin.getLogger().warning("⚠ License verification failed (HTTP " + rc + ") for '" + projectName + "'");
                cfg.setStatus(LicenseStatus.DISABLED);
                return false;
            }

            // Malformed JSON or a non-object body makes the parser throw. The catch below then
            // returns false and leaves the status unchanged.
            return parseAndValidateLicenseResponse(projectName, sb.toString(), cfg);

        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "❗ Failed to verify license for " + projectName + ": " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks, in order: a server error field, the presence of the three required fields, the
     * project name, the status text and the expiry. It stores the resulting status on cfg.
     */
    private boolean parseAndValidateLicenseResponse(String projectName, String json, VerificationConfig cfg) {
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        if (obj.has("error")) {
            String err = obj.get("error").getAsString();
            plugin.getLogger().warning("⚠ License check failed for '" + projectName + "': " + err);
            cfg.setStatus(LicenseStatus.DISABLED);
            return false;
        }

        // licenseKey must be present, but its value is never compared with the key that was sent.
        if (obj.has("projectName") && obj.has("licenseKey") && obj.has("status")) {
            String apiName    = obj.get("projectName").getAsString();
            String status     = obj.get("status").getAsString().toUpperCase();
            String expiration = obj.has("expiresAt") ? obj.get("expiresAt").getAsString() : null;

            // The name comparison ignores case, so a reply naming "myproject" matches a local
            // "MyProject".
            if (!apiName.equalsIgnoreCase(projectName)) {
                plugin.getLogger().severe(dec(MISMATCH_B64) + projectName + " | Received: " + apiName);
                cfg.setStatus(LicenseStatus.DISABLED);
                return false;
            }

            LicenseStatus parsed;
            try {
                // The status was upper-cased above, so "active" becomes ACTIVE. Text that is not
                // an enum name becomes DISABLED.
                parsed = LicenseStatus.valueOf(status);
            } catch (Exception ex) {
                parsed = LicenseStatus.DISABLED;
            }

            plugin.getLogger().info("🔍 License for '" + projectName + "' → Status: " + parsed
                    + (expiration != null ? " | Expires At: " + expiration : ""));

            // The literal text "null" in any case skips the expiry check.
            if (expiration != null && !expiration.equalsIgnoreCase("null")) {
                try {
                    // The trailing Z is matched as literal text, so the time is read in the JVM's
                    // default zone. A past expiry turns even an ACTIVE reply into EXPIRED, while
                    // an unparseable date only logs and keeps the server's status.
                    Date exp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(expiration);
                    if (exp.before(new Date())) {
                        plugin.getLogger().warning(dec(EXPIRED_B64) + expiration);
                        parsed = LicenseStatus.EXPIRED;
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("⚠ Could not parse expiration date for '" + projectName + "'");
                }
            }

            if (parsed != LicenseStatus.ACTIVE) {
                plugin.getLogger().warning(dec(INVALID_B64) + projectName + "'. Status: " + parsed);
            }

            cfg.setStatus(parsed);
            return parsed == LicenseStatus.ACTIVE;

        } else {
            plugin.getLogger().warning(dec(MALFORMED_B64) + projectName + "'");
            cfg.setStatus(LicenseStatus.DISABLED);
            return false;
        }
    }

    /**
     * Writes only the key, not the status, under the project's path and saves the whole loaded
     * configuration. On the next loadConfig that entry's status therefore falls back to the
     * default decoded from ACTIVE_B64. Requires loadConfig to have set config.
     */
    private void saveNewLicenseEntry(String projectName, VerificationConfig cfg) {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        String vk = dec(K_VER_B64);
        config.set(vk + "." + projectName + "." + dec(K_LIC_B64), cfg.getLicenseKey());
        try {
            config.save(configFile);
            plugin.getLogger().info(dec(CREATED_B64) + projectName + "'.");
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, dec(FAILED_SAVE_B64) + projectName + "'", ex);
        }
    }

    /**
     * Returns the live map, not a copy, so callers' changes to its entries reach this manager.
     */
    public Map<String, VerificationConfig> getVerifications() {
        return verifications;
    }

    public Backbone getPlugin() {
        return plugin;
    }
}
