// Stand-in for the Bukkit server's part: loads the plugin that plugin.yml names into plugins/<name>/, enables it,
// with PROJECT KEY calls BackboneApi.verify as another plugin would, then disables the plugins.
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import tn.naizo.plugins.backbone.api.BackboneApi;

public class Start {
    public static void main(String[] args) throws Exception {
        Map<String, Object> description;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Server server = new Server();
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(server, new File("plugins", (String) description.get("name")));
        server.getPluginManager().enablePlugin(plugin);
        if (args.length == 2) {
            BackboneApi api = server.getServicesManager().load(BackboneApi.class);
            System.out.println(api == null ? "No BackboneApi is registered."
                    : "verify(" + args[0] + ", " + args[1] + "): " + api.verify(args[0], args[1]));
        }
        server.getPluginManager().disablePlugins();
    }
}
