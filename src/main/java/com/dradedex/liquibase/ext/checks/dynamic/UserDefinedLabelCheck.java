package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.rules.api.Extension;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import liquibase.changelog.ChangeSet;

/**
 * Checks the Labels at the changeSetLevel
 */
public class UserDefinedLabelCheck extends AbstractChangeSetParameterRegexCheck {

    /**
     * The three %s placeholders are filled in order: the label, the operator's display name, then
     * the comparison string. getErrorMessage must pass its arguments in that same order.
     */
    public static final String INVALID_LABEL_MESSAGE_TEMPLATE = "Changeset label: '%s' did not match the pattern: %s '%s'. Please review this label.";

    /**
     * Provide the error message that should be output when the check fails.
     *
     * @return the error message
     */
    @Override
    public String getErrorMessage(String parameter, OperatorEnum operator, String stringToCompare) {
        return String.format(INVALID_LABEL_MESSAGE_TEMPLATE, parameter, operator.displayName, stringToCompare);
    }

    /**
     * Get the {@linkplain ChangeSet} change set parameters
     *
     * @param changeSet The change set
     */
    @Override
    public Set<String> getChangeSetParameters(ChangeSet changeSet) {
        // A change set with no labels yields a new empty set rather than null, so callers can
        // iterate without a null check.
        if (changeSet.getLabels() == null || changeSet.getLabels().isEmpty()) {
            return  new HashSet<>();
        }
        return changeSet.getLabels().getLabels();
    }

    @Override
    public Optional<String> getAssembledChangeSetParameters(ChangeSet changeSet) {
        // A null from buildFullLabels becomes an empty Optional instead of a null return.
        return Optional.ofNullable(changeSet.buildFullLabels());
    }

    /**
     * Get the simple name of this check
     *
     * @return The simple name of this check
     */
    @Override
    public String getSimpleName() {
        return "Labels";
    }

    /**
     * Provide a brief description for the check.
     *
     * @return the description
     */
    @Override
    public String getDescription() {
        return "This check confirms that a specific label or a label that matches a specific pattern is present on all changesets.";
    }

    @Override
    public String getShortName() {
        return "UserDefinedLabelCheck";
    }

    /**
     * Provide the name of the rule.
     *
     * @return the rule name
     */
    @Override
    public String getName() {
        return "Check for User Defined Label";
    }

    @Override
    public int getPriority() {
        return 220;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
