/*
 * Holds a check's short name with the parameters from the settings and finds them by enum with a
 * linear scan. The typed getter runs the stored value through the enum's convert method and then
 * casts the result.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;

import java.util.List;

/**
 * A check's entry in the settings file: its short name and exactly the parameters the file holds.
 */
public class DynamicRule {
    private final String shortName;
    private final List<DynamicRuleParameter> parameters;

    public DynamicRule(String shortName, List<DynamicRuleParameter> parameters) {
        this.shortName = shortName;
        this.parameters = parameters;
    }

    public String getShortName() {
        return shortName;
    }

    public List<DynamicRuleParameter> getParameters() {
        return parameters;
    }

    /**
     * @return the parameter, or null when the settings file does not hold it
     */
    public DynamicRuleParameter getParameter(DynamicRuleParameterEnum parameter) {
        // The first entry for the enum wins, so a duplicate later in the list is never returned.
        return parameters.stream().filter(p -> p.getParameterAsEnum() == parameter).findFirst().orElse(null);
    }

    public Object getParameterValue(DynamicRuleParameterEnum parameter) {
        DynamicRuleParameter found = getParameter(parameter);
        return found == null ? null : found.getValue();
    }

    public <E extends Enum<E>> E getEnumParameterValue(DynamicRuleParameterEnum parameter, Class<E> enumClass) {
        Object value = getParameterValue(parameter);
        // A missing parameter gives null without calling convert. If the converted value is not of
        // enumClass, cast throws ClassCastException.
        return value == null ? null : enumClass.cast(parameter.convert(value));
    }
}
