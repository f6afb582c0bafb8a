/*
 * Base for output objects that mirror a check's parameters in public fields found by reflection.
 * fill goes through the rule's parameters and maps each enum name to a camel-case field name. It
 * then stores the value converted to that field's declared type; parameters with no matching
 * public field, and null values, are skipped.
 */
package com.dradedex.liquibase.ext.checks.output;

import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;

import java.lang.reflect.Field;
import java.util.Locale;

import liquibase.serializer.AbstractLiquibaseSerializable;
import liquibase.util.StringUtil;

/**
 * A serializable view of a check's parameters: each parameter goes into the public field named after
 * it in camel case (SEARCH_STRING into searchString), converted to the field's type.
 */
public abstract class AbstractFormattedChecksParameterSerializable extends AbstractLiquibaseSerializable {

    /**
     * Fills the fields from the rule's parameters; fields that no parameter names stay null.
     *
     * @return this object
     */
    public AbstractFormattedChecksParameterSerializable fill(DynamicRule dynamicRule) {
        for (DynamicRuleParameter parameter : dynamicRule.getParameters()) {
            // The name is lower-cased first, so SEARCH_STRING becomes search_string and then
            // searchString.
            Field field = findField(StringUtil.toCamelCase(parameter.getParameterAsEnum().name().toLowerCase(Locale.ROOT)));
            if (field != null && parameter.getValue() != null) {
                try {
                    field.set(this, convert(parameter.getValue(), field.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return this;
    }

    private Field findField(String name) {
        try {
            // getField finds only public fields, including inherited ones, so a non-public field
            // with the right name is not filled.
            return getClass().getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        // Boolean and Integer fields parse the value's text, such as "true" or "5". Text that is
        // not a number makes Integer.valueOf throw NumberFormatException.
        if (type == Boolean.class) {
            return Boolean.valueOf(value.toString());
        }
        if (type == Integer.class) {
            return Integer.valueOf(value.toString());
        }
        // Any other type gets text: an enum gives its constant name, and anything else its
        // toString. field.set accepts this text only for a field that can hold a String.
        return value instanceof Enum<?> e ? e.name() : value.toString();
    }
}
