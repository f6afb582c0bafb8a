/*
 * Evaluates a changeset in two phases against a database. First the forward changes go through
 * internalEvaluate with the database, which by default ignores the database. Then the rollback
 * changes go through internalRollbackEvaluate, which by default passes. The boolean results are
 * dropped here, and outcomes reach callers only through recorded iterations.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;

import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

/**
 * A check that forecasts what a changeset would do on a database: it evaluates the changeset's changes
 * with that database, then its rollback changes.
 */
public abstract class AbstractLiquibaseDynamicForecastRule extends AbstractLiquibaseDynamicRule {

    @Override
    public void evaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        internalEvaluate(changeSet, database, dynamicRule);
        // When there are no rollback changes, the rollback phase is skipped, so this method never
        // passes an empty list to internalRollbackEvaluate.
        List<Change> rollbackChanges = changeSet.getRollback().getChanges();
        if (!rollbackChanges.isEmpty()) {
            internalRollbackEvaluate(changeSet, rollbackChanges, database, dynamicRule);
        }
    }

    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        return internalEvaluate(changeSet, dynamicRule);
    }

    /**
     * Evaluates the rollback changes of a changeset. A check that does not override this does not
     * look at rollbacks.
     */
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> rollbackChanges, Database database,
                                            DynamicRule dynamicRule) {
        return true;
    }
}
