/*
 * Base for changelog checks that compare one attribute of each changeset with a configured search
 * string. Subclasses supply the attribute's values and the message text. internalEvaluate reads
 * OPERATOR and SEARCH_STRING from the rule and passes at the first value that satisfies the
 * operator; otherwise it records one failure for the changeset. Database-object evaluation throws,
 * and the dialog asks only for the operator and the search string.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

/**
 * A changelog check on one attribute of each changeset: the changeset passes when one of its values
 * satisfies the rule's OPERATOR with its SEARCH_STRING. The comparison ignores case, as the host
 * keeps labels in lower case.
 */
public abstract class AbstractChangeSetParameterRegexCheck extends AbstractLiquibaseRule {

    public abstract String getErrorMessage(String parameter, OperatorEnum operator, String stringToCompare);

    public abstract Set<String> getChangeSetParameters(ChangeSet changeSet);

    /**
     * @return all the changeset's values as one string, as the failure message shows them
     */
    public abstract Optional<String> getAssembledChangeSetParameters(ChangeSet changeSet);

    public abstract String getSimpleName();

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);
        String searchString = (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);
        for (String parameter : getChangeSetParameters(changeSet)) {
            // Passing false makes every operator ignore case, so with STARTS_WITH and "JIRA-" the
            // value "jira-12" passes.
            if (operator.test(parameter, searchString, false)) {
                return true;
            }
        }
        // A changeset with no values never enters the loop, so it always fails. When the subclass
        // gives no assembled text, the message shows an empty string.
        addFailureRuleIteration(changeSet, getErrorMessage(getAssembledChangeSetParameters(changeSet).orElse(""),
                operator, searchString), dynamicRule, false);
        return false;
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        // getScope names only CHANGELOG, and this overload throws rather than return a result.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.OPERATOR),
                new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING, null, null, "JIRA-", false));
    }
}
