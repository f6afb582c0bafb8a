/*
 * Lists the column constraint kinds and collects, from a table snapshot, the names of the columns
 * that carry a given kind.
 */
package com.dradedex.liquibase.ext.checks.config;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

/**
 * A kind of column constraint that a table snapshot records.
 */
public enum Constraint {
    PRIMARY_KEY,
    FOREIGN_KEY,
    UNIQUE,
    NOT_NULL;

    /**
     * @return the names of the table's columns that carry this constraint, empty when none does
     */
    public Set<String> getColumnNames(Table table) {
        Set<String> names = new LinkedHashSet<>();
        // A LinkedHashSet drops duplicates: a column that appears in two unique constraints is
        // listed once, in the position where it was first seen.
        switch (this) {
            case PRIMARY_KEY:
                // A table without a primary key yields an empty set.
                if (table.getPrimaryKey() != null) {
                    names.addAll(table.getPrimaryKey().getColumnNamesAsList());
                }
                break;
            case FOREIGN_KEY:
                for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
                    foreignKey.getForeignKeyColumns().forEach(column -> names.add(column.getName()));
                }
                break;
            case UNIQUE:
                for (UniqueConstraint unique : table.getUniqueConstraints()) {
                    unique.getColumns().forEach(column -> names.add(column.getName()));
                }
                break;
            // Handles NOT_NULL. Only columns marked non-nullable count; a column whose nullability
            // is unknown (null) is not included.
            default:
                for (Column column : table.getColumns()) {
                    if (Boolean.FALSE.equals(column.isNullable())) {
                        names.add(column.getName());
                    }
                }
        }
        return names;
    }
}
