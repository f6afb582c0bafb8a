/*
 * Drives UserDefinedLabelCheck end to end through RunChecks: each run writes an XML changelog of
 * three changesets and a settings file into the JUnit temp directory, runs the checks on it, then
 * reads the failure flag and the printed output. The second test calls OperatorEnum.test directly
 * to pin how the operators compare the whole value and how the third argument turns case
 * sensitivity on.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;
import com.dradedex.liquibase.ext.checks.config.OperatorEnum;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserDefinedLabelCheckTest {

    @TempDir
    Path dir;

    /**
     * Changeset 1 carries a matching label, 2 a non-matching one and 3 none, so one run covers all
     * three cases; each call writes both files again with the given operator and search string.
     */
    private RunChecks.Result runWith(String operator, String searchString) throws Exception {
        RunChecks.changelog(dir, "<changeSet id=\"1\" author=\"a\" labels=\"JIRA-12\"><sql>SELECT 1</sql></changeSet>\n"
                + "<changeSet id=\"2\" author=\"a\" labels=\"misc\"><sql>SELECT 2</sql></changeSet>\n"
                + "<changeSet id=\"3\" author=\"a\"><sql>SELECT 3</sql></changeSet>\n");
        // The search string goes in single quotes in the YAML, where a backslash is literal, so
        // JIRA-\d+ reaches the check as written.
        RunChecks.settings(dir, "checks:\n  UserDefinedLabelCheck:\n    enabled: true\n    parameters:\n"
                + "      OPERATOR: " + operator + "\n      SEARCH_STRING: '" + searchString + "'\n");
        return RunChecks.run(dir, "changelogFile=changelog.xml");
    }

    @Test
    void failsTheChangesetsWithoutAMatchingLabel() throws Exception {
        // Each row holds the operator, the search string and the words the failure message uses
        // for that operator; both patterns accept JIRA-12 and reject misc, so the same
        // expectations hold for both rows.
        for (String[] rule : new String[][]{{"STARTS_WITH", "JIRA-", "starts with"}, {"REGEXP", "JIRA-\\d+", "regular expression"}}) {
            RunChecks.Result result = runWith(rule[0], rule[1]);

            assertTrue(result.failed);
            // The trailing space makes this look for changeset 1 itself, not any id that begins
            // with 1.
            assertFalse(result.output.contains("changeset 1 "), result.output);
            assertTrue(result.output.contains("changeset 2 (a) in changelog.xml: Changeset label: 'misc' did not match the pattern: "
                    + rule[2] + " '" + rule[1] + "'. Please review this label."), result.output);
            // A changeset without labels is reported with an empty label, so a missing label
            // counts as a mismatch.
            assertTrue(result.output.contains("changeset 3 (a) in changelog.xml: Changeset label: ''"), result.output);
        }
    }

    @Test
    void operatorsCompareWholeValuesAndCase() {
        assertTrue(OperatorEnum.ENDS_WITH.test("release-1.2", "-1.2", true));
        // With true, "rel" is not found in "Release" because case counts; with false it is.
        assertFalse(OperatorEnum.CONTAINS.test("Release", "rel", true));
        assertTrue(OperatorEnum.CONTAINS.test("Release", "rel", false));
        // REGEXP must match the whole value, so the trailing x fails it; with case ignored,
        // JIRA-\d+ matches jira-12.
        assertFalse(OperatorEnum.REGEXP.test("jira-12x", "jira-\\d+", true));
        assertTrue(OperatorEnum.REGEXP.test("jira-12", "JIRA-\\d+", false));
        // A value shorter than the prefix never starts with it.
        assertFalse(OperatorEnum.STARTS_WITH.test("JI", "JIRA-", false));
    }
}
