/*
 * Builds a dotted display name from a database object's schema and its own name.
 */
package com.dradedex.liquibase.ext.util;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * Names of database objects for reports.
 */
public class DatabaseObjectUtils {

    /**
     * @return catalog, schema and object name joined by dots, leaving out the parts that are null
     */
    public static String buildFullyQualifiedName(DatabaseObject databaseObject) {
        StringBuilder name = new StringBuilder();
        Schema schema = databaseObject.getSchema();
        // Example: catalog C, schema PUBLIC and name T give C.PUBLIC.T, while an object with no
        // schema yields just T.
        if (schema != null) {
            if (schema.getCatalogName() != null) {
                name.append(schema.getCatalogName()).append('.');
            }
            if (schema.getName() != null) {
                name.append(schema.getName()).append('.');
            }
        }
        return name.append(databaseObject.getName()).toString();
    }
}
