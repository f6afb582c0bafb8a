/*
 * Adds to the base check a helper that turns a Liquibase change into the SQL text it would run on
 * a given database. It goes through the change's statements and the SqlGeneratorFactory.
 */
package com.dradedex.liquibase.ext.rules.core;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

/**
 * A check whose behaviour comes from its entry in the settings file.
 */
public abstract class AbstractLiquibaseDynamicRule extends AbstractLiquibaseRule {

    /**
     * Generates the SQL of a change for a database, one statement a line.
     *
     * @throws IllegalStateException when the change cannot be generated for that database
     */
    public static String generateSqlFromChange(Change change, Database database) {
        StringBuilder sql = new StringBuilder();
        try {
            // Support is checked for the change first and then for each statement, so an
            // unsupported change fails with a message naming it and the database.
            if (!change.supports(database)) {
                throw new IllegalStateException(change.getDescription() + " is not supported on " + database.getShortName());
            }
            for (SqlStatement statement : change.generateStatements(database)) {
                if (!SqlGeneratorFactory.getInstance().supports(statement, database)) {
                    throw new IllegalStateException(statement.getClass().getSimpleName() + " is not supported on " + database.getShortName());
                }
                for (Sql generated : SqlGeneratorFactory.getInstance().generateSql(statement, database)) {
                    // Each piece of SQL gets its end delimiter and a newline, so a two-statement
                    // change gives two lines, each ending in its delimiter.
                    sql.append(generated.toSql()).append(generated.getEndDelimiter()).append('\n');
                }
            }
        } catch (IllegalStateException e) {
            // IllegalStateExceptions, including the two thrown above, pass through unchanged.
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped, keeping their message, so callers need to catch
            // only one type.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return sql.toString();
    }
}
