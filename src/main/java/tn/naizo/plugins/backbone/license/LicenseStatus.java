/*
 * Three states a license can hold. Only ACTIVE lets a verification return true.
 */
package tn.naizo.plugins.backbone.license;

public enum LicenseStatus {
    ACTIVE,
    DISABLED,
    EXPIRED
}
