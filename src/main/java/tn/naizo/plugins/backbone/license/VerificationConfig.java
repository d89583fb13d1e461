/*
 * Mutable per-project record of a license key and its last known status. It is shared by reference
 * between LicenseManager's map and API calls, both of which update its fields in place.
 */
package tn.naizo.plugins.backbone.license;

public class VerificationConfig {
    private String licenseKey;
    private LicenseStatus status;

    public VerificationConfig(String licenseKey, LicenseStatus status) {
        this.licenseKey = licenseKey;
        this.status = status;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public void setStatus(LicenseStatus status) {
        this.status = status;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
