/*
 * Tests ConstraintMustExist against a live in-memory H2 database, and tests its operator and
 * constraint helpers directly. Each database test starts from two tables, ORDERS with a primary
 * key and AUDIT_LOG without one. It runs the checks in database scope through RunChecks with a
 * settings entry, and everything is dropped afterwards. The last two tests build names and a Table
 * by hand, with no database.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;
import com.dradedex.liquibase.ext.checks.config.Constraint;
import com.dradedex.liquibase.ext.checks.config.ConstraintOperatorEnum;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstraintMustExistTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * connection the check opens sees the tables created here.
     */
    private static final String URL = "jdbc:h2:mem:constraints;DB_CLOSE_DELAY=-1";

    @TempDir
    Path dir;

    private Connection keepAlive;

    @BeforeEach
    void createTables() throws Exception {
        keepAlive = DriverManager.getConnection(URL);
        try (Statement statement = keepAlive.createStatement()) {
            statement.execute("CREATE TABLE orders (id INT PRIMARY KEY, note VARCHAR(20))");
            statement.execute("CREATE TABLE audit_log (msg VARCHAR(100))");
        }
    }

    @AfterEach
    void dropDatabase() throws Exception {
        try (Statement statement = keepAlive.createStatement()) {
            // The database outlives each test, so everything is dropped here; otherwise the next
            // CREATE TABLE would fail on a table that already exists.
            statement.execute("DROP ALL OBJECTS");
        }
        keepAlive.close();
    }

    private RunChecks.Result runWith(String parameters) throws Exception {
        // CONSTRAINT and MESSAGE are the same for every test; parameters supplies the operator and
        // names ahead of them.
        RunChecks.settings(dir, "checks:\n  ConstraintMustExist:\n    enabled: true\n    parameters:\n" + parameters
                + "      CONSTRAINT: PRIMARY_KEY\n      MESSAGE: \"Table '<TABLE_NAME>' lacks '<CONSTRAINT>'.\"\n");
        return RunChecks.run(dir, "checksScope=database", "url=" + URL);
    }

    @Test
    void failsTheTablesWithoutTheConstraint() throws Exception {
        RunChecks.Result result = runWith("      CONSTRAINT_OPERATOR: ALL\n");

        assertTrue(result.failed);
        // H2 upper-cases unquoted names and uses the database name as catalog, so the table
        // appears as CONSTRAINTS.PUBLIC.AUDIT_LOG. ORDERS has its key and is not reported.
        assertTrue(result.output.contains("table CONSTRAINTS.PUBLIC.AUDIT_LOG: Table 'CONSTRAINTS.PUBLIC.AUDIT_LOG' lacks 'PRIMARY_KEY'."), result.output);
        assertFalse(result.output.contains("ORDERS:"), result.output);
        assertTrue(result.output.contains(": 1 failure(s)"), result.output);
    }

    @Test
    void checksOnlyTheNamedTableAndColumn() throws Exception {
        // Case-insensitive orders matches ORDERS, and ID is its key column, so nothing fails.
        RunChecks.Result result = runWith("      CONSTRAINT_OPERATOR: EQUALS\n      TABLE_NAME: orders\n      COLUMN_NAME: ID\n      CASE_SENSITIVE: false\n");
        assertFalse(result.failed, result.output);

        // Case-sensitive ORDERS matches, but NOTE carries no primary key, so ORDERS is reported;
        // AUDIT_LOG is never looked at.
        result = runWith("      CONSTRAINT_OPERATOR: EQUALS\n      TABLE_NAME: ORDERS\n      COLUMN_NAME: NOTE\n      CASE_SENSITIVE: true\n");
        assertTrue(result.output.contains("table CONSTRAINTS.PUBLIC.ORDERS: Table"), result.output);
        assertFalse(result.output.contains("AUDIT_LOG"), result.output);
    }

    @Test
    void reportsARegexpOperatorWithACaseSensitiveValue() throws Exception {
        // REGEXP together with CASE_SENSITIVE is reported as a settings error in place of the
        // usual message.
        RunChecks.Result result = runWith("      CONSTRAINT_OPERATOR: REGEXP\n      TABLE_NAME: 'ORD.*'\n      COLUMN_NAME: ID\n      CASE_SENSITIVE: false\n");

        assertTrue(result.failed);
        assertTrue(result.output.contains("table CONSTRAINTS.PUBLIC.ORDERS: Rule is using a REGEXP operator, but also has a value for the CASE_SENSITIVE param."), result.output);
        assertFalse(result.output.contains("Table 'CONSTRAINTS.PUBLIC.ORDERS' lacks"), result.output);
    }

    @Test
    void operatorsMatchNames() {
        // ALL matches whatever the value. EQUALS fails with a null value or with a case-sensitive
        // mismatch. STARTS_WITH can ignore case. REGEXP must match the whole name, so ORD alone
        // does not match ORDERS.
        assertTrue(ConstraintOperatorEnum.ALL.matches(null, "ANY", null));
        assertFalse(ConstraintOperatorEnum.EQUALS.matches(null, "ANY", true));
        assertFalse(ConstraintOperatorEnum.EQUALS.matches("orders", "ORDERS", true));
        assertTrue(ConstraintOperatorEnum.STARTS_WITH.matches("ord", "ORDERS", false));
        assertTrue(ConstraintOperatorEnum.REGEXP.matches("ORD.*", "ORDERS", true));
        assertFalse(ConstraintOperatorEnum.REGEXP.matches("ORD", "ORDERS", true));
    }

    @Test
    void constraintsReadTheColumnsThatCarryThem() {
        Table table = new Table(null, null, "T");
        Column id = new Column("ID");
        id.setNullable(false);
        Column parent = new Column("PARENT_ID");
        parent.setNullable(true);
        table.getColumns().add(id);
        table.getColumns().add(parent);
        table.setPrimaryKey(new PrimaryKey("PK", null, null, "T", id));
        ForeignKey foreignKey = new ForeignKey("FK");
        foreignKey.addForeignKeyColumn(parent);
        // Foreign keys are read from the outgoingForeignKeys attribute, so the test sets that
        // attribute directly.
        table.setAttribute("outgoingForeignKeys", List.of(foreignKey));
        table.getUniqueConstraints().add(new UniqueConstraint("UQ", null, null, "T", parent));

        assertEquals(Set.of("ID"), Constraint.PRIMARY_KEY.getColumnNames(table));
        assertEquals(Set.of("PARENT_ID"), Constraint.FOREIGN_KEY.getColumnNames(table));
        assertEquals(Set.of("PARENT_ID"), Constraint.UNIQUE.getColumnNames(table));
        // NOT_NULL follows column nullability: ID is not nullable, while PARENT_ID is.
        assertEquals(Set.of("ID"), Constraint.NOT_NULL.getColumnNames(table));
    }
}
