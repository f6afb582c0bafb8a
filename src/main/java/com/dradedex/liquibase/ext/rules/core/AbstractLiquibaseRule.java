/*
 * Defines a check's contract: its metadata getters, its customization prompts, and two
 * internalEvaluate overloads for changesets and for database objects. Results are not returned.
 * They are kept in a per-instance list of RuleIteration entries, which the add and put methods
 * append to and getRuleIterations exposes read-only. resetRuleCaches clears the list, so a reused
 * instance still holds earlier results until it is reset. returnAtEndOfRule lets a check derive
 * its pass or fail answer from what it recorded for one changeset.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

/**
 * A check. Implementations are registered in
 * META-INF/services/com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule and found by their
 * short name, the key of their entry in the settings file. A check records its results while it
 * evaluates; {@link #resetRuleCaches()} starts a new run.
 */
public abstract class AbstractLiquibaseRule {

    /**
     * Shared by every evaluate call on this instance; each entry is one recorded outcome, failed
     * or not.
     */
    private final List<RuleIteration> ruleIterations = new ArrayList<>();

    public abstract List<ScopeEnum> getScope();

    public abstract List<String> getTags();

    public abstract String getMinLiquibaseVersion();

    public abstract String getMaxLiquibaseVersion();

    public abstract String getDescription();

    public abstract String getShortName();

    public abstract int getPriority();

    public abstract List<RuleParameter<?>> getParameters();

    public abstract Extension getExtension();

    public abstract boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule);

    public abstract boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule);

    public String getName() {
        return getShortName();
    }

    /**
     * Parameters asked after those of {@link #getParameters()}, chosen by the values entered for them.
     */
    public List<RuleParameter<?>> generateSecondaryParameters(List<DynamicRuleParameter> newParameterValues) {
        // Returns an empty list by default, so only the primary parameters are asked.
        return Collections.emptyList();
    }

    /**
     * Evaluates one changeset of a changelog. Checks that need no database evaluate it alone.
     */
    public void evaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // The database is not used and the boolean result is dropped; failures show only in the
        // recorded iterations.
        internalEvaluate(changeSet, dynamicRule);
    }

    /**
     * @return the text of a SQL change, read from its file for a change that names one
     */
    public static String getSql(AbstractSQLChange change) {
        return change.getSql();
    }

    public List<RuleIteration> getRuleIterations() {
        // The list returned is a read-only view of the live list, not a copy, so it reflects later
        // additions and resets.
        return Collections.unmodifiableList(ruleIterations);
    }

    /**
     * Forgets the results and whatever the check keeps from the settings of an earlier run.
     */
    public void resetRuleCaches() {
        ruleIterations.clear();
    }

    protected void addFailureRuleIteration(ChangeSet changeSet, Change change, String message, DynamicRule dynamicRule,
                                           boolean isRollback, MatcherContext matcherContext) {
        // Changeset entries carry a null database object and a null reason.
        ruleIterations.add(new RuleIteration(true, message, changeSet, change, null, isRollback, matcherContext, null));
    }

    protected void addFailureRuleIteration(ChangeSet changeSet, Change change, String message, DynamicRule dynamicRule) {
        addFailureRuleIteration(changeSet, change, message, dynamicRule, false, null);
    }

    protected void addFailureRuleIteration(ChangeSet changeSet, String message, DynamicRule dynamicRule, boolean isRollback) {
        // With no change and no match context, the failure belongs to the changeset as a whole, as
        // in the search-string check.
        addFailureRuleIteration(changeSet, null, message, dynamicRule, isRollback, null);
    }

    protected void addFailureRuleIteration(DatabaseObject databaseObject, String message, DynamicRule dynamicRule) {
        // Records the same entry as putResultUnsuccessful.
        putResultUnsuccessful(databaseObject, message, dynamicRule);
    }

    protected void addNonApplicableRuleIteration(DatabaseObject databaseObject, String message,
                                                 RuleIteration.FailureReason failureReason, DynamicRule dynamicRule) {
        // Recorded as not failed, with a reason that says why the check did not apply.
        ruleIterations.add(new RuleIteration(false, message, null, null, databaseObject, false, null, failureReason));
    }

    protected void putResultSuccessful(DatabaseObject databaseObject, boolean successful, DynamicRule dynamicRule) {
        // The stored flag is the inverse of successful, because the entry's first argument marks a
        // failure.
        ruleIterations.add(new RuleIteration(!successful, null, null, null, databaseObject, false, null, null));
    }

    protected void putResultUnsuccessful(DatabaseObject databaseObject, String message, DynamicRule dynamicRule) {
        ruleIterations.add(new RuleIteration(true, message, null, null, databaseObject, false, null, null));
    }

    /**
     * @return true when no failure was recorded for the changeset in this phase (forward or rollback)
     */
    protected boolean returnAtEndOfRule(ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {
        // Changesets are matched by identity rather than equality, and by phase, so a rollback
        // failure does not fail the forward phase. Entries from earlier runs still count until
        // resetRuleCaches is called.
        return ruleIterations.stream().noneMatch(iteration -> iteration.isFailed()
                && iteration.getChangeSet() == changeSet && iteration.isRollback() == isRollback);
    }
}
