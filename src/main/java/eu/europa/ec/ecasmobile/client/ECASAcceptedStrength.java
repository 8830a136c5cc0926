package eu.europa.ec.ecasmobile.client;

/**
 * Enum describing all possible strength values for a credential
 */
public enum ECASAcceptedStrength {
    /**
     * The constants carry no attached value; only their names distinguish them.
     */
    PASSWORD,
    PASSWORD_TOKEN,
    PASSWORD_SMS
}
