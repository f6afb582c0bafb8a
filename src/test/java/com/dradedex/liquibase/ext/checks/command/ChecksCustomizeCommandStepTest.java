/*
 * Tests the interactive checks customize command end to end. Each test feeds scripted console
 * answers, runs the command against a settings file in a temporary folder, and reads the saved
 * rule back through ChecksSettingsFile. The customize helper installs the scripted UI in a child
 * Scope so the command's prompts read from it. It sends UI and command output to one stream, so
 * tests can assert on prompts, rejections and the final confirmation. The settings file is absent
 * at the start unless a test writes it first.
 */
package com.dradedex.liquibase.ext.checks.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.config.ChecksSettingsFile;
import com.dradedex.liquibase.ext.checks.config.ConstraintOperatorEnum;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.ui.ConsoleUIService;
import liquibase.ui.MockConsoleWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives {@code checks customize} through a console UI service that reads scripted answers.
 */
class ChecksCustomizeCommandStepTest {

    @TempDir
    Path dir;

    /** Runs the command with the answers typed in order; returns what the console printed. */
    private String customize(String checkName, String autoUpdate, String... answers) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(printed, true);
        // The answers are consumed in order, one per prompt, so each array has to follow the order
        // in which the command asks its questions, re-asks included.
        ConsoleUIService ui = new ConsoleUIService(new MockConsoleWrapper(answers)) { };
        // Prompts must be allowed for the scripted answers to be read at all.
        ui.setAllowPrompt(true);
        // UI prompts and the command's own output go to the same stream, so the returned text
        // interleaves both.
        ui.setOutputStream(out);
        Scope.child(Scope.Attr.ui.name(), ui, () -> {
            CommandScope command = new CommandScope("checks", "customize");
            command.addArgumentValue(ChecksCustomizeCommandStep.CHECKNAME_ARG, checkName);
            command.addArgumentValue(ChecksCustomizeCommandStep.CHECKS_SETTINGS_FILE_ARG, settings().toString());
            command.addArgumentValue(ChecksCustomizeCommandStep.AUTO_UPDATE_ARG, autoUpdate);
            command.setOutput(out);
            command.execute();
        });
        return printed.toString();
    }

    private Path settings() {
        return dir.resolve("checks-settings.conf");
    }

    private DynamicRule read(String checkName) throws Exception {
        return ChecksSettingsFile.readEnabledRules(settings()).get(checkName);
    }

    @Test
    void promptsWithDefaultsReasksBadBooleanAndSavesKeepingOtherChecks() throws Exception {
        Files.writeString(settings(), "checks:\n  OtherCheck:\n    enabled: true\n");

        // The empty first answer keeps the bracketed default DROP\\s+TABLE for SEARCH_STRING, and
        // the second becomes MESSAGE. The answer maybe is rejected, so STRIP_COMMENTS is asked
        // again and gets true. Empty answers leave the optional PATH_FILTER_REGEX and
        // SPLIT_STATEMENTS unset.
        String printed = customize("SqlUserDefinedPatternCheck", "off",
                "", "Found <CHANGESET>", "maybe", "true", "", "", "yes");

        assertTrue(printed.contains("SEARCH_STRING: the regular expression to search for [DROP\\s+TABLE]:"), printed);
        assertTrue(printed.contains("'maybe' is not a valid value for STRIP_COMMENTS"), printed);
        assertTrue(printed.contains("Wrote the settings of SqlUserDefinedPatternCheck to "), printed);
        DynamicRule rule = read("SqlUserDefinedPatternCheck");
        assertEquals("DROP\\s+TABLE", rule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING));
        assertEquals("Found <CHANGESET>", rule.getParameterValue(DynamicRuleParameterEnum.MESSAGE));
        assertEquals(Boolean.TRUE, rule.getParameterValue(DynamicRuleParameterEnum.STRIP_COMMENTS));
        assertNull(rule.getParameter(DynamicRuleParameterEnum.PATH_FILTER_REGEX));
        assertNull(rule.getParameter(DynamicRuleParameterEnum.SPLIT_STATEMENTS));
        // Saving rewrites the file but keeps the unrelated OtherCheck entry written before the
        // run.
        assertTrue(ChecksSettingsFile.readEnabledRules(settings()).containsKey("OtherCheck"));
    }

    @Test
    void constraintOperatorDecidesWhichNamesAreAskedAndHowTheyAreValidated() throws Exception {
        // ALL: no table or column name; CASE_SENSITIVE is asked
        customize("ConstraintMustExist", "on", "all", "", "false", "");
        DynamicRule all = read("ConstraintMustExist");
        assertEquals(ConstraintOperatorEnum.ALL, all.getParameterValue(DynamicRuleParameterEnum.CONSTRAINT_OPERATOR));
        assertNull(all.getParameter(DynamicRuleParameterEnum.TABLE_NAME));
        assertNull(all.getParameter(DynamicRuleParameterEnum.COLUMN_NAME));
        assertEquals(Boolean.FALSE, all.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE));

        // REGEXP: a table name that does not compile and an unknown constraint are asked again;
        // CASE_SENSITIVE is not asked
        String printed = customize("ConstraintMustExist", "on",
                "REGEXP", "[orders", "ord.*", "id", "PRIMARY_KEY,NOPE", "", "");
        assertTrue(printed.contains("'[orders' is not a valid value for TABLE_NAME."), printed);
        assertTrue(printed.contains("'PRIMARY_KEY,NOPE' is not a valid value for CONSTRAINT"), printed);
        DynamicRule regexp = read("ConstraintMustExist");
        assertEquals("ord.*", regexp.getParameterValue(DynamicRuleParameterEnum.TABLE_NAME));
        assertEquals("id", regexp.getParameterValue(DynamicRuleParameterEnum.COLUMN_NAME));
        assertEquals("PRIMARY_KEY", regexp.getParameterValue(DynamicRuleParameterEnum.CONSTRAINT));
        // With REGEXP the case question is not asked, so no CASE_SENSITIVE value is stored.
        assertNull(regexp.getParameter(DynamicRuleParameterEnum.CASE_SENSITIVE));
    }

    @Test
    void identifiersLeadToTheirSecondaryQuestions() throws Exception {
        // Each chosen identifier brings its own follow-up questions, here the credit-card and
        // email ones. ZIP_CODE was not chosen, so its question never comes and nothing is stored
        // for it.
        String printed = customize("SensitiveInfoCheck", "on", "CREDIT_CARD,EMAIL_ADDRESS", "", "false", "", "true", "");

        assertTrue(printed.contains("EMAIL_VALIDATE_TLD: "), printed);
        DynamicRule rule = read("SensitiveInfoCheck");
        assertEquals(Boolean.FALSE, rule.getParameterValue(DynamicRuleParameterEnum.CREDIT_CARD_VALIDATE));
        assertEquals(Boolean.FALSE, rule.getParameterValue(DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP));
        assertEquals(Boolean.TRUE, rule.getParameterValue(DynamicRuleParameterEnum.EMAIL_VALIDATE_RFC));
        assertEquals(Boolean.FALSE, rule.getParameterValue(DynamicRuleParameterEnum.EMAIL_VALIDATE_TLD));
        assertNull(rule.getParameter(DynamicRuleParameterEnum.ZIP_CODE_VALIDATE));
    }

    @Test
    void unknownCheckNameFailsNamingTheKnownChecks() {
        // No answers are scripted, because the name is rejected before any prompt.
        Exception e = assertThrows(Exception.class, () -> customize("NoSuchCheck", "on"));
        // The command wraps the failure, so the loop walks to the innermost cause to read the
        // original message.
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertTrue(root.getMessage().contains("Unknown check 'NoSuchCheck'"), root.getMessage());
        assertTrue(root.getMessage().contains("ConstraintMustExist"), root.getMessage());
        assertTrue(root.getMessage().contains("SqlUserDefinedPatternCheck"), root.getMessage());
        // The failed lookup leaves no settings file behind.
        assertTrue(Files.notExists(settings()));
    }
}
