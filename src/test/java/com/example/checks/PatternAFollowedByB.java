/*
 * The overrides supply the check's name, description, a default message with the <CHANGESET>,
 * <PATTERN_A> and <PATTERN_B> placeholders, and the PROVIDED extension, while
 * AbstractRegexHelperCheck does the matching. Both evaluation paths hand the work to doEvaluate
 * with FORWARD direction: forward evaluation passes the change set's own changes with false,
 * rollback evaluation the rollback changes it is given with true, and nothing else differs between
 * the two calls.
 */
package com.example.checks;

import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.dynamic.AbstractRegexHelperCheck;
import com.dradedex.liquibase.ext.rules.api.Extension;

import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

/**
 * The README's example of a user's check: fails a change in which pattern A is followed by pattern B.
 */
public class PatternAFollowedByB extends AbstractRegexHelperCheck {

    @Override
    public String getShortName() {
        return "PatternAFollowedByB";
    }

    @Override
    public String getDescription() {
        return "Fails a change in which pattern A is followed by pattern B.";
    }

    @Override
    public String getDefaultValueForMessage() {
        return "Changeset <CHANGESET>: <PATTERN_A> is followed by <PATTERN_B>.";
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, database, false, Direction.FORWARD, true);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dynamicRule) {
        return doEvaluate(changes, changeSet, dynamicRule, database, true, Direction.FORWARD, true);
    }
}
