/*
 * Holds one check result that never changes after construction: whether it failed, its message,
 * and what it points at. That target is either a changeset, with an optional change and a rollback
 * flag, or a database object, plus where the match sits in MatcherContext. All fields are set once
 * in the constructor and only read through the getters.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

/**
 * One result a check recorded: for a changeset (and maybe one of its changes) or for a database object.
 */
public class RuleIteration {

    public enum FailureReason {
        OBJECT_TYPE_NOT_APPLICABLE
    }

    private final boolean failed;
    private final String message;
    private final ChangeSet changeSet;
    private final Change change;
    private final DatabaseObject databaseObject;
    private final boolean rollback;
    private final MatcherContext matcherContext;
    private final FailureReason failureReason;

    /**
     * No argument is checked, so null is accepted for any reference, for instance databaseObject
     * for a changeset result or changeSet and change for a database-object result.
     */
    public RuleIteration(boolean failed, String message, ChangeSet changeSet, Change change, DatabaseObject databaseObject,
                         boolean rollback, MatcherContext matcherContext, FailureReason failureReason) {
        this.failed = failed;
        this.message = message;
        this.changeSet = changeSet;
        this.change = change;
        this.databaseObject = databaseObject;
        this.rollback = rollback;
        this.matcherContext = matcherContext;
        this.failureReason = failureReason;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getMessage() {
        return message;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public Change getChange() {
        return change;
    }

    public DatabaseObject getDatabaseObject() {
        return databaseObject;
    }

    public boolean isRollback() {
        return rollback;
    }

    public MatcherContext getMatcherContext() {
        return matcherContext;
    }
}
