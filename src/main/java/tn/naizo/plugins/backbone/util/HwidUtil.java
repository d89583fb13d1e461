/*
 * Derives a repeatable server identifier by hashing the server's IP, port and operating system
 * name into a name-based UUID string.
 */
package tn.naizo.plugins.backbone.util;

import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class HwidUtil {

    public static String getServerHWID(JavaPlugin plugin) {
        StringBuilder hwid = new StringBuilder();

        String serverIP = plugin.getServer().getIp();
        int serverPort = plugin.getServer().getPort();
        String os = System.getProperty("os.name");

        hwid.append(serverIP).append(serverPort).append(os);
        // A type 3 name-based UUID built from MD5, so the same inputs always give the same
        // identifier.
        UUID serverUUID = UUID.nameUUIDFromBytes(hwid.toString().getBytes());

        return serverUUID.toString();
    }
}
