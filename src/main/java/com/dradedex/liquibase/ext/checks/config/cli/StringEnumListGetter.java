/*
 * Turns comma-separated text into enum constants in their order. Blank parts, as in "a,,b" or a
 * trailing comma, are dropped rather than rejected.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a comma-separated list of enum names.
 */
public class StringEnumListGetter {

    /**
     * Splits the value on commas and turns each trimmed, non-empty part into a constant of the enum.
     *
     * @param ignoreCase whether the names are upper-cased before they are looked up
     * @throws IllegalArgumentException for a part that names no constant
     */
    public static <E extends Enum<E>> List<E> split(String value, Class<E> enumClass, boolean ignoreCase) {
        List<E> result = new ArrayList<>();
        for (String part : value.split(",")) {
            String name = part.trim();
            if (!name.isEmpty()) {
                // With ignoreCase, " starts_with " becomes STARTS_WITH through Locale.ROOT
                // upper-casing. Duplicates are kept, each as its own entry.
                result.add(Enum.valueOf(enumClass, ignoreCase ? name.toUpperCase(Locale.ROOT) : name));
            }
        }
        return result;
    }
}
