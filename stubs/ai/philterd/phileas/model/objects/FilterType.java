// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.objects;

/**
 * The kind of sensitive data a span holds. {@link #toString()} gives the kebab-case name.
 */
public enum FilterType {
    /**
     * Ten kinds only; Phileas's own enum also has phone numbers and others.
     */
    EMAIL_ADDRESS("email-address"),
    ZIP_CODE("zip-code"),
    CREDIT_CARD("credit-card"),
    DATE("date"),
    IBAN_CODE("iban-code"),
    IDENTIFIER("identifier"),
    FIRST_NAME("first-name"),
    SURNAME("surname"),
    COUNTY("county"),
    DRIVERS_LICENSE_NUMBER("drivers-license-number");

    private final String type;

    FilterType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
