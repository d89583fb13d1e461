/*
 * Bukkit plugin entry point that gates start-up on license checks. On enable it creates a
 * LicenseManager, loads its config, and verifies every configured license. If any check fails, it
 * disables all server plugins and stops there. Otherwise it publishes a BackboneApi implementation
 * through the Bukkit services manager.
 */
package tn.naizo.plugins.backbone;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import tn.naizo.plugins.backbone.api.BackboneApi;
import tn.naizo.plugins.backbone.api.BackboneApiImpl;
import tn.naizo.plugins.backbone.license.LicenseManager;

/**
 * Main entry point. Delegates actual logic to LicenseManager.
 */
public class Backbone extends JavaPlugin {

    private LicenseManager licenseManager;

    @Override
    public void onEnable() {
        getLogger().info("Backbone License Plugin starting up...");

        licenseManager = new LicenseManager(this);

        licenseManager.loadConfig();

        // A failed check calls disablePlugins, which disables every plugin on the server, this one
        // included. The early return then keeps the API from ever being registered.
        if (!licenseManager.verifyAllLicensesOnStartup()) {
            getLogger().severe("❌ License verification failed! Disabling all plugins...");
            getServer().getPluginManager().disablePlugins();
            return;
        }

        registerApi();

        getLogger().info("✅ Backbone License Plugin enabled successfully!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Backbone License Plugin disabled.");
    }

    private void registerApi() {
        // The service wraps the same LicenseManager instance at High priority, so API callers read
        // and update the same verifications map that start-up filled.
        getServer().getServicesManager().register(
                BackboneApi.class,
                new BackboneApiImpl(licenseManager),
                this,
                ServicePriority.High
        );
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
