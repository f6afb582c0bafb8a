/*
 * Pairs a parameter enum with its value in an immutable holder. DynamicRule finds entries by the
 * enum and reads the value back unchanged; the value is held as an Object and may be null.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;

/**
 * One parameter of a check as the settings file holds it, its value converted to the parameter's type.
 */
public class DynamicRuleParameter {
    private final DynamicRuleParameterEnum parameter;
    private final Object value;

    public DynamicRuleParameter(DynamicRuleParameterEnum parameter, Object value) {
        this.parameter = parameter;
        this.value = value;
    }

    public DynamicRuleParameterEnum getParameterAsEnum() {
        return parameter;
    }

    public Object getValue() {
        return value;
    }
}
