/*
 * Describes one prompt of the check customization dialog: which parameter it asks for, how an
 * answer is checked against earlier answers, whether the prompt appears, and which default it
 * offers. Each shorter constructor passes null or false for the arguments it lacks and calls the
 * next, ending in the seven-argument one. getOfferedDefault picks between the prompt's own default
 * and the parameter enum's default.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * How {@code checks customize} asks for one parameter of a check.
 *
 * @param <T> the type of the default value
 */
public class RuleParameter<T> {
    /** The parameter asked for. */
    public final DynamicRuleParameterEnum parameter;
    /** Refuses an answer, given the answer and the values entered before it; null accepts all. */
    public final BiFunction<String, List<DynamicRuleParameter>, Boolean> validator;
    /** Whether to ask at all, given the values entered so far; null always asks. */
    public final Function<List<DynamicRuleParameter>, Boolean> promptPredicate;
    /** The default offered; null offers the parameter's own default. */
    public final T defaultValue;
    /** Whether an empty answer is accepted, leaving the parameter out of the settings. */
    public final boolean optional;
    /** Whether the parameter's own default is not offered, so that an empty answer leaves it out. */
    public final boolean skipDefault;
    /** Whether the parameter is written with its default without asking. */
    public final boolean hidden;

    public RuleParameter(DynamicRuleParameterEnum parameter) {
        // With no validator and no predicate, every answer is accepted and the prompt is always
        // shown.
        this(parameter, null, null);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> promptPredicate) {
        this(parameter, validator, promptPredicate, null, false);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> promptPredicate,
                         T defaultValue, boolean optional) {
        // skipDefault and hidden both start false here.
        this(parameter, validator, promptPredicate, defaultValue, optional, false, false);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> promptPredicate,
                         T defaultValue, boolean optional, boolean skipDefault, boolean hidden) {
        this.parameter = parameter;
        this.validator = validator;
        this.promptPredicate = promptPredicate;
        this.defaultValue = defaultValue;
        this.optional = optional;
        this.skipDefault = skipDefault;
        this.hidden = hidden;
    }

    /**
     * @return the default to offer: this parameter's own, else the enum's unless skipped
     */
    public Object getOfferedDefault() {
        // The prompt's own default wins even when skipDefault is set; SEARCH_STRING with "JIRA-",
        // for example, offers "JIRA-" whatever the enum's default is.
        if (defaultValue != null) {
            return defaultValue;
        }
        // When there is no own default and skipDefault is true, nothing is offered, so an empty
        // answer leaves an optional parameter unset. Otherwise the enum's defaultValue is offered,
        // and it may itself be null.
        return skipDefault ? null : parameter.defaultValue;
    }
}
