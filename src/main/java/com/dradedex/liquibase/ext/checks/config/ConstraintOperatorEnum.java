/*
 * Compares names against a desired name with one of six operators, honouring or ignoring case.
 */
package com.dradedex.liquibase.ext.checks.config;

/**
 * How table and column names are compared with the names a rule gives.
 */
public enum ConstraintOperatorEnum {
    ALL,
    EQUALS,
    STARTS_WITH,
    ENDS_WITH,
    CONTAINS,
    REGEXP;

    /**
     * ALL matches any name, also when no name is desired; the other operators match nothing without
     * a desired name. REGEXP must match the whole name. Case is ignored only when caseSensitive is
     * false.
     */
    public boolean matches(String desired, String actual, Boolean caseSensitive) {
        if (this == ALL) {
            return true;
        }
        if (desired == null || actual == null) {
            return false;
        }
        // A null caseSensitive counts as case-sensitive; only an explicit false ignores case.
        boolean sensitive = !Boolean.FALSE.equals(caseSensitive);
        if (this == EQUALS) {
            return sensitive ? actual.equals(desired) : actual.equalsIgnoreCase(desired);
        }
        // The remaining operators are handed to the OperatorEnum constant of the same name, with
        // the actual name first. valueOf throws if that enum has no constant of this name.
        return OperatorEnum.valueOf(name()).test(actual, desired, sensitive);
    }
}
