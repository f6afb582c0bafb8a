/*
 * Lists the kinds of sensitive value a detector can look for, each with a policy key and three
 * settings read through plain getters. Only FIRST_NAME, SURNAME and COUNTY need value extraction
 * and accept a sensitivity level, and only these three carry a default level; all the other
 * constants return null from getDefaultSensitivity.
 */
package com.dradedex.liquibase.ext.checks.config;

/**
 * The kinds of sensitive data SensitiveInfoCheck can detect. The policy key names the identifier's
 * entry in the policy resource; names need value extraction so that SQL words are not read as names.
 */
public enum IdentifierEnum {
    ZIP_CODE("zipCode", false, false, null),
    CREDIT_CARD("creditCard", false, false, null),
    EMAIL_ADDRESS("emailAddress", false, false, null),
    DATE("date", false, false, null),
    IBAN_CODE("ibanCode", false, false, null),
    /**
     * The key here is the plural "identifiers", unlike the singular keys around it, so a lookup by
     * key must use it exactly.
     */
    IDENTIFIER("identifiers", false, false, null),
    FIRST_NAME("firstName", true, true, "medium"),
    SURNAME("surname", true, true, "medium"),
    /**
     * COUNTY's default level is "off", while the two name kinds default to "medium".
     */
    COUNTY("county", true, true, "off"),
    DRIVERS_LICENSE_NUMBER("driversLicense", false, false, null);

    private final String policyKey;
    private final boolean needsValueExtraction;
    private final boolean supportsSensitivity;
    private final String defaultSensitivity;

    IdentifierEnum(String policyKey, boolean needsValueExtraction, boolean supportsSensitivity, String defaultSensitivity) {
        this.policyKey = policyKey;
        this.needsValueExtraction = needsValueExtraction;
        this.supportsSensitivity = supportsSensitivity;
        this.defaultSensitivity = defaultSensitivity;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public boolean needsValueExtraction() {
        return needsValueExtraction;
    }

    public boolean supportsSensitivity() {
        return supportsSensitivity;
    }

    public String getDefaultSensitivity() {
        return defaultSensitivity;
    }
}
