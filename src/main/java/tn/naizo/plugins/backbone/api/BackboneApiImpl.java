/*
 * Answers BackboneApi calls by looking up the project's stored VerificationConfig in the shared
 * LicenseManager map and passing it to verifyLicense for the remote check.
 */
package tn.naizo.plugins.backbone.api;

import tn.naizo.plugins.backbone.license.LicenseManager;
import tn.naizo.plugins.backbone.license.VerificationConfig;

public class BackboneApiImpl implements BackboneApi {

    private final LicenseManager licenseManager;

    public BackboneApiImpl(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean verify(String projectName, String licenseKey) {
        VerificationConfig config = licenseManager.getVerifications().get(projectName);
        // Projects absent from the map are rejected at once, with no network request and no new
        // config entry.
        if (config == null) {
            licenseManager.getPlugin().getLogger().warning("Project " + projectName + " is not configured.");
            return false;
        }
        // A non-empty key overwrites the stored config's key in place, so later checks for this
        // project also use it. A null or empty key keeps the stored one.
        if (licenseKey != null && !licenseKey.isEmpty()) {
            config.setLicenseKey(licenseKey);
        }
        return licenseManager.verifyLicense(projectName, config);
    }
}
