/*
 * Provides a static helper that picks the statement end delimiter from a changeset's SQL changes.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;

/**
 * Shared by the checks that split a changeset's SQL into statements.
 */
public abstract class AbstractMaxAffectedRows {

    /**
     * @return the end delimiter of the changeset's first SQL change that sets one, or null for the
     * default delimiters
     */
    public static String getEndDelimiter(ChangeSet changeSet) {
        if (changeSet == null) {
            return null;
        }
        for (Change change : changeSet.getChanges()) {
            // Non-SQL changes and SQL changes with no delimiter are skipped, so a later change's
            // delimiter is used when the first SQL change sets none. A null changeset, or one with
            // no delimiter at all, gives null.
            if (change instanceof AbstractSQLChange sqlChange && sqlChange.getEndDelimiter() != null) {
                return sqlChange.getEndDelimiter();
            }
        }
        return null;
    }
}
