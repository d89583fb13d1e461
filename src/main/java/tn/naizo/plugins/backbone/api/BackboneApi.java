package tn.naizo.plugins.backbone.api;

/**
 * Service interface other plugins obtain to check a project's license at runtime.
 */
public interface BackboneApi {
    /**
     * Verify a project's license dynamically.
     * @param projectName Name of the project
     * @param licenseKey  License key
     * @return true if valid & ACTIVE, false otherwise
     */
    boolean verify(String projectName, String licenseKey);
}
