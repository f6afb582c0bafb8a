/*
 * Compares a value with a search string in one of four ways, and test picks the way from the
 * constant. REGEXP compiles its pattern on every call, while the other three lower-case both sides
 * when case is ignored.
 */
package com.dradedex.liquibase.ext.checks.config;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * How a value is compared with a string; the display name reads as "did not match the pattern:
 * starts with 'JIRA-'".
 */
public enum OperatorEnum {
    STARTS_WITH("starts with"),
    ENDS_WITH("ends with"),
    CONTAINS("contains"),
    REGEXP("regular expression");

    public final String displayName;

    OperatorEnum(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return whether the value satisfies this operator with the string; a regular expression must
     * match the whole value
     */
    public boolean test(String value, String compareTo, boolean caseSensitive) {
        // REGEXP is handled before the lower-casing so the pattern text keeps its case;
        // CASE_INSENSITIVE ignores case instead. Because matches() needs the whole value, "JIRA-"
        // matches only "jira-" itself and not "jira-12".
        if (this == REGEXP) {
            return Pattern.compile(compareTo, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(value).matches();
        }
        if (!caseSensitive) {
            // Locale.ROOT makes the lower-casing the same under any default locale.
            value = value.toLowerCase(Locale.ROOT);
            compareTo = compareTo.toLowerCase(Locale.ROOT);
        }
        switch (this) {
            case STARTS_WITH:
                return value.startsWith(compareTo);
            case ENDS_WITH:
                return value.endsWith(compareTo);
            // Only CONTAINS reaches this branch.
            default:
                return value.contains(compareTo);
        }
    }
}
