package eu.europa.ec.ecasmobile.client;

/**
 * Describes an assurance level value and maps that value to a validation URL
 * Possible values are as follows
 * <ul>
 * <li>{@link #TOP} (alias {@link #INTERNAL} or {@link #HIGH})
 * </li>
 * <li>{@link #INTERINSTITUTIONAL} (alias {@link #INTER_INSTITUTIONAL})</li>
 * <li>MEDIUM (alias {@link #SPONSORED})</li>
 * <li>LOW (alias {@link #SELFREGISTERED} or {@link #SELF_REGISTERED}</li>
 * </ul>
 */
public enum ECASAssuranceLevel {
    /**
     * Aliases share one path. It is appended after the CAS base URI and a slash, so it has no
     * leading slash.
     */
    INTERNAL("cas/strictValidate"),
    TOP("cas/strictValidate"),
    HIGH("cas/strictValidate"),

    INTER_INSTITUTIONAL("cas/interinstitutionalValidate"),
    INTERINSTITUTIONAL("cas/interinstitutionalValidate"),

    MEDIUM("cas/sponsorValidate"),
    SPONSORED("cas/sponsorValidate"),

    SELF_REGISTERED("cas/laxValidate"),
    LOW("cas/laxValidate"),
    SELFREGISTERED("cas/laxValidate");

    private final String validationUrl;

    ECASAssuranceLevel(String validationUrl) {
        this.validationUrl = validationUrl;
    }

    /**
     * Package-private. Used to pick the validation endpoint and to log it.
     */
    String getValidationUrl() {
        return validationUrl;
    }
}
