/*
 * Tests SqlUserDefinedPatternCheck through RunChecks: changelogs and a settings entry are written
 * into a temporary folder, the command runs, and assertions read its failure lines. The last test
 * calls InsertSplitUtils directly to show how a multi-row insert is cut into tuples and where each
 * tuple starts.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckForSpecificPatternsInSQLTest {

    @TempDir
    Path dir;

    private void changelog(String changeSets) throws Exception {
        RunChecks.changelog(dir, changeSets);
    }

    /**
     * MESSAGE echoes SEARCH_STRING and PATH_FILTER_REGEX, so the output shows which settings
     * produced each failure. extraParameters are appended as further lines of the same parameters
     * block.
     */
    private void settings(String searchString, String extraParameters) throws Exception {
        RunChecks.settings(dir, "checks:\n  SqlUserDefinedPatternCheck:\n    enabled: true\n    parameters:\n"
                + "      SEARCH_STRING: '" + searchString + "'\n"
                + "      MESSAGE: 'Changeset <CHANGESET> matches <SEARCH_STRING> under <PATH_FILTER_REGEX>'\n"
                + "      STRIP_COMMENTS: true\n" + extraParameters);
    }

    @Test
    void reportsTheMatchingChangesetsAndTheirRollbacks() throws Exception {
        // Only changeset 2 and changeset 3's rollback contain DROP TABLE; in changeset 2 the two
        // spaces still match \\s+. The createTable in 1 and the insert in 4 do not match.
        changelog("<changeSet id=\"1\" author=\"a\"><createTable tableName=\"t1\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n"
                + "<changeSet id=\"2\" author=\"a\"><sql>DROP  TABLE old_stuff</sql></changeSet>\n"
                + "<changeSet id=\"3\" author=\"a\"><sql>CREATE TABLE t3 (id int)</sql><rollback>DROP TABLE t3</rollback></changeSet>\n"
                + "<changeSet id=\"4\" author=\"a\"><sql>INSERT INTO t1 (id) VALUES (1), (2)</sql></changeSet>\n");
        settings("DROP\\s+TABLE", "      PATH_FILTER_REGEX: '.*changelog.*'\n");

        RunChecks.Result result = RunChecks.run(dir, "changelogFile=changelog.xml");

        assertTrue(result.failed);
        assertTrue(result.output.contains("changeset 2 (a) in changelog.xml, line 1 of the change's SQL: Changeset 2 matches DROP\\s+TABLE under .*changelog.*"), result.output);
        assertTrue(result.output.contains("changeset 3 (a) in changelog.xml (rollback)"), result.output);
        // Changeset 3 is reported only as a rollback; a forward-SQL report would show a comma
        // right after the changelog name.
        assertFalse(result.output.contains("changeset 3 (a) in changelog.xml,"), result.output);
        assertTrue(result.output.contains(": 2 failure(s)"), result.output);

        // A filter that does not match changelog.xml leaves the changelog unchecked, and a search
        // string found nowhere passes too.
        settings("DROP\\s+TABLE", "      PATH_FILTER_REGEX: 'other/.*'\n");
        assertFalse(RunChecks.run(dir, "changelogFile=changelog.xml").failed);
        settings("TRUNCATE", "");
        assertFalse(RunChecks.run(dir, "changelogFile=changelog.xml").failed);
    }

    @Test
    void searchesSqlGeneratedForH2AndLeavesThePathPlaceholderWithoutAFilter() throws Exception {
        changelog("<changeSet id=\"1\" author=\"a\"><createTable tableName=\"person\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n");
        // createTable has no SQL text of its own, so what is searched is the SQL generated for H2,
        // which names the table PUBLIC.person. With no PATH_FILTER_REGEX set, its placeholder
        // stays literal in the message.
        settings("CREATE TABLE PUBLIC\\.person", "");

        RunChecks.Result result = RunChecks.run(dir, "changelogFile=changelog.xml");

        assertTrue(result.output.contains("Changeset 1 matches CREATE TABLE PUBLIC\\.person under <PATH_FILTER_REGEX>"), result.output);
    }

    @Test
    void splitsStatementsAndMultiRowInsertsAndSkipsBulkDataOnRequest() throws Exception {
        String bulkRow = "x".repeat(60 * 1024);
        changelog("<changeSet id=\"1\" author=\"a\"><sql>SELECT 1;\nINSERT INTO t (a, b) VALUES ('ok', '(x)'),\n ('GUEST', 'y');</sql></changeSet>\n"
                + "<changeSet id=\"2\" author=\"a\"><sql>INSERT INTO t (a) VALUES ('GUEST " + bulkRow + "')</sql></changeSet>\n");
        settings("GUEST", "      SPLIT_STATEMENTS: true\n");

        RunChecks.Result result = RunChecks.run(dir, "changelogFile=changelog.xml");
        assertTrue(result.output.contains("changeset 1 (a) in changelog.xml, line 3 of the change's SQL"), result.output);
        assertTrue(result.output.contains("changeset 2 (a)"), result.output);

        result = RunChecks.run(dir, "changelogFile=changelog.xml", "skipBulkData=true");
        assertTrue(result.output.contains("changeset 1 (a)"), result.output);
        assertFalse(result.output.contains("changeset 2 (a)"), result.output);
    }

    @Test
    void splitsInsertTuplesWithQuotesAndNestedParentheses() {
        // Quotes hide commas and parentheses, a doubled quote stays inside its literal, and nested
        // calls keep their parentheses. The trailing space and semicolon are cut off.
        String sql = "INSERT INTO t (a, b) VALUES ('x, (y)', f(1, 2)), ('it''s', \"q)\") ;";
        InsertSplitUtils.InsertSplitResult split = InsertSplitUtils.splitMultiValueInsert(sql, 100);

        assertEquals("INSERT INTO t (a, b) VALUES", split.insertPrefix);
        assertEquals(2, split.valueTuples.size());
        assertEquals("('x, (y)', f(1, 2))", split.valueTuples.get(0));
        assertEquals("('it''s', \"q)\")", split.valueTuples.get(1));
        // Positions are offsets into sql shifted by the base passed in, here 100.
        assertEquals(100 + sql.indexOf("('it"), split.tuplePositions.get(1));
        // A single tuple, or text after the last tuple, yields null rather than a split.
        assertEquals(null, InsertSplitUtils.splitMultiValueInsert("INSERT INTO t VALUES (1)", 0));
        assertEquals(null, InsertSplitUtils.splitMultiValueInsert("INSERT INTO t VALUES (1), (2) RETURNING id", 0));
    }
}
