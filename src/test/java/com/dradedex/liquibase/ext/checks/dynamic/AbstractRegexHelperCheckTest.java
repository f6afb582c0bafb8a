/*
 * Tests AbstractRegexHelperCheck in two ways. One runs a real changelog and settings file through
 * RunChecks; the other evaluates a single raw SQL change directly against a fixed rule. The direct
 * path goes through the evaluate helper, which resets the check's caches before each run because
 * one check instance is reused across calls. Both the provided PatternAFollowedByB check and the
 * local AMustBeFollowedByB subclass are exercised.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractRegexHelperCheckTest {

    /** A check that fails a change in which pattern A is not followed by pattern B. */
    static class AMustBeFollowedByB extends AbstractRegexHelperCheck {
        @Override
        public String getShortName() {
            return "AMustBeFollowedByB";
        }

        @Override
        public String getDescription() {
            return "A must be followed by B";
        }

        @Override
        public String getDefaultValueForMessage() {
            return "<PATTERN_A> without <PATTERN_B>";
        }

        @Override
        public Extension getExtension() {
            return Extension.PROVIDED;
        }

        @Override
        public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
            return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, database, false, Direction.FORWARD, false);
        }
    }

    /**
     * Rule for direct evaluations: A is DROP, B is TABLE, and comments are left in the SQL that is
     * searched.
     */
    private static final DynamicRule RULE = new DynamicRule("test", List.of(
            new DynamicRuleParameter(DynamicRuleParameterEnum.PATTERN_A, "DROP"),
            new DynamicRuleParameter(DynamicRuleParameterEnum.PATTERN_B, "TABLE"),
            new DynamicRuleParameter(DynamicRuleParameterEnum.MESSAGE, "<PATTERN_A> then <PATTERN_B>"),
            new DynamicRuleParameter(DynamicRuleParameterEnum.STRIP_COMMENTS, false)));

    @TempDir
    Path dir;

    private static List<RuleIteration> evaluate(AbstractRegexHelperCheck check, String sql) {
        // A standalone changeset holding one raw SQL change; evaluate is given no database.
        ChangeSet changeSet = new ChangeSet("1", "a", false, false, "changelog.xml", null, null, null);
        changeSet.addChange(new RawSQLChange(sql));
        // Called before every evaluation because the tests reuse one check instance across several
        // calls and read its iterations afterwards.
        check.resetRuleCaches();
        check.evaluate(changeSet, null, RULE);
        return check.getRuleIterations();
    }

    @Test
    void theReadmeExampleFailsTheChangeWhereAIsFollowedByB() throws Exception {
        // Changeset 2's forward SQL has DROP but no TABLE. Its rollback has both in lower case
        // across a line break. With CASE_SENSITIVE false that rollback is reported, which makes
        // two failures.
        RunChecks.changelog(dir, "<changeSet id=\"1\" author=\"a\"><sql>DROP TABLE t</sql></changeSet>\n"
                + "<changeSet id=\"2\" author=\"a\"><sql>DROP INDEX i</sql><rollback>drop\n table t</rollback></changeSet>\n");
        String entry = "checks:\n  PatternAFollowedByB:\n    enabled: true\n    parameters:\n      PATTERN_A: 'DROP'\n"
                + "      MESSAGE: 'Changeset <CHANGESET>: <PATTERN_A> is followed by <PATTERN_B>.'\n"
                + "      STRIP_COMMENTS: true\n      CASE_SENSITIVE: false\n";
        RunChecks.settings(dir, entry + "      PATTERN_B: 'TABLE'\n");

        RunChecks.Result result = RunChecks.run(dir, "changelogFile=changelog.xml");

        assertTrue(result.output.contains("changeset 1 (a) in changelog.xml, line 1 of the change's SQL: Changeset 1: DROP is followed by TABLE."), result.output);
        assertTrue(result.output.contains("changeset 2 (a) in changelog.xml (rollback)"), result.output);
        assertTrue(result.output.contains(": 2 failure(s)"), result.output);

        // This is the same entry without PATTERN_B. Changeset 1 is reported as needing manual
        // intervention, and the output names the customize command that would fill in the missing
        // parameter.
        RunChecks.settings(dir, entry);
        result = RunChecks.run(dir, "changelogFile=changelog.xml");
        assertTrue(result.output.contains("changeset 1 (a) in changelog.xml: This check requires manual intervention"), result.output);
        assertTrue(result.output.contains("checks customize --checkname=PatternAFollowedByB --auto-update=on"), result.output);
    }

    @Test
    void matchesEachInsertTupleOnItsOwn() {
        AbstractRegexHelperCheck check = new com.example.checks.PatternAFollowedByB();
        // DROP and TABLE sit in different tuples, and each tuple is matched on its own, so nothing
        // is reported.
        assertTrue(evaluate(check, "INSERT INTO t (a) VALUES ('DROP'), ('TABLE')").isEmpty());

        String sql = "INSERT INTO t (a) VALUES ('x'), ('DROP TABLE')";
        List<RuleIteration> failures = evaluate(check, sql);
        assertEquals(1, failures.size());
        // The reported start is an offset in the whole statement, not in the tuple: 34, two past
        // where ('DROP TABLE') begins at 32.
        assertEquals(sql.indexOf("DROP"), failures.get(0).getMatcherContext().start);
    }

    @Test
    void mustBeFollowedFailsOnlyWhereAIsNotFollowedByB() {
        AbstractRegexHelperCheck check = new AMustBeFollowedByB();
        // A without B fails, and so does B that only comes before A. No A, or A followed by B,
        // passes. In inserts each tuple is judged alone, so only the tuple holding a bare DROP
        // fails.
        assertEquals(1, evaluate(check, "DROP INDEX i").size());
        assertEquals(1, evaluate(check, "TABLE t; DROP").size());
        assertTrue(evaluate(check, "DROP TABLE t").isEmpty());
        assertTrue(evaluate(check, "SELECT 1").isEmpty());
        assertTrue(evaluate(check, "INSERT INTO t (a) VALUES ('x'), ('y')").isEmpty());
        assertTrue(evaluate(check, "INSERT INTO t (a) VALUES ('DROP TABLE'), ('y')").isEmpty());
        assertEquals(1, evaluate(check, "INSERT INTO t (a) VALUES ('DROP TABLE'), ('DROP')").size());
    }

    @Test
    void skipsALargeSingleRowInsertOnlyWhenBulkDataIsSkipped() throws Exception {
        // A one-row insert whose value holds DROP TABLE followed by 61,440 x characters.
        String sql = "INSERT INTO t (a) VALUES ('DROP TABLE " + "x".repeat(60 * 1024) + "')";
        AbstractRegexHelperCheck check = new com.example.checks.PatternAFollowedByB();

        assertEquals(1, evaluate(check, sql).size());
        // Setting checksRunSkipBulkData in the Scope makes the check skip this large single-row
        // insert; without it the DROP TABLE inside is reported.
        assertTrue(Scope.child(Map.of("checksRunSkipBulkData", true), () -> evaluate(check, sql).isEmpty()));
    }
}
