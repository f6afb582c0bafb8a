/*
 * Tests SensitiveInfoCheck end to end. checksRun writes a formatted SQL changelog with one
 * changeset per statement, writes the check's parameters and runs checks run. failures then parses
 * the output into a map from changeset id to message. Each test picks identifiers and flags, then
 * asserts which changesets are reported and, where it matters, the wording and positions of the
 * report.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SensitiveInfoCheck run by {@code checks run} on a formatted SQL changelog whose changeset i (author dev)
 * holds the i-th statement given.
 */
class SensitiveInfoCheckTest {

    /**
     * Group 1 is the changeset id and group 2 the message up to the end of its line, since . does
     * not cross line breaks.
     */
    private static final Pattern FAILURE = Pattern.compile("SensitiveInfoCheck: changeset (\\S+) \\(dev\\) in \\S+: (.*)");

    @TempDir
    Path dir;

    @Test
    void reportsSelectedKindsAndMissingIdentifiers() throws Exception {
        String[] statements = {
            "INSERT INTO customers (email, card) VALUES ('jane.doe@example.com', '4111111111111111');",
            "INSERT INTO payments (card) VALUES ('4111111111111111');",
            "INSERT INTO payments (card) VALUES ('4111111111111112');",
            "INSERT INTO people (first_name, iban) VALUES ('John', 'DE89370400440532013000');"
        };
        // Only email and credit card are selected. Changeset 1 has both and 2 has the card.
        // Changeset 3's number differs in its last digit and is not reported, and the IBAN in 4 is
        // not looked for.
        String out = checksRun("      IDENTIFIERS: EMAIL_ADDRESS,CREDIT_CARD\n", statements);
        Map<String, String> failures = failures(out);
        assertEquals(Set.of("1", "2"), failures.keySet(), out);
        assertEquals("Policy violation: raw EMAIL-ADDRESS detected in INSERT at statement #1, line 1, positions 46-66. File line range: 4-5.",
                failures.get("1"));
        assertTrue(failures.get("2").startsWith("Policy violation: raw CREDIT-CARD detected in INSERT at statement #1"), out);

        out = checksRun("      IDENTIFIERS: PHONE_NUMBER\n", statements);
        assertEquals("No identifiers specified for SensitiveInfoCheck check in changeset: 3", failures(out).get("3"), out);
        assertEquals(4, failures(out).size(), out);
    }

    @Test
    void extractsValuesOfInsertAndUpdate() throws Exception {
        // Names in CREATE TABLE and values in a WHERE clause are not reported, while values of
        // INSERT and of UPDATE SET are. Austin is not reported under any of the three identifiers.
        Map<String, String> failures = failures(checksRun("      IDENTIFIERS: FIRST_NAME,SURNAME,ZIP_CODE\n",
                "CREATE TABLE mary (smith VARCHAR(20), zip CHAR(9));",
                "INSERT INTO people (name) VALUES ('Mary');",
                "UPDATE people SET name = 'Johnson', born = 1990 WHERE id = 7;",
                "UPDATE people SET status = 'active' WHERE name = 'Smith';",
                "INSERT INTO cities (name) VALUES ('Austin');",
                "INSERT INTO addresses (zip) VALUES ('902101234');"));
        assertEquals(Set.of("2", "3", "6"), failures.keySet(), failures.toString());
        assertTrue(failures.get("2").contains("raw FIRST-NAME detected in INSERT"), failures.get("2"));
        // Johnson starts at index 26 of the statement and has 7 characters, so the positions read
        // 27-34.
        assertTrue(failures.get("3").contains("raw SURNAME detected in UPDATE at statement #1, line 1, positions 27-34."), failures.get("3"));
        // the nine digits are read as ZIP+4, and the positions cover the nine digits of the statement
        Matcher zip = Pattern.compile("raw ZIP-CODE detected in INSERT .*positions (\\d+)-(\\d+)").matcher(failures.get("6"));
        assertTrue(zip.find(), failures.get("6"));
        assertEquals(9, Integer.parseInt(zip.group(2)) - Integer.parseInt(zip.group(1)));
    }

    @Test
    void masksInvalidDatesAndUnixTimestampsBeforeDetection() throws Exception {
        // With DATE_VALIDATE false the impossible 02-30-2024 is still not reported. With
        // CREDIT_CARD_IGNORE_UNIX_TIMESTAMP true the bare number in changeset 4 is not taken for a
        // card. The other three statements are reported.
        Map<String, String> failures = failures(checksRun("      IDENTIFIERS: DATE,CREDIT_CARD\n"
                        + "      DATE_VALIDATE: false\n      CREDIT_CARD_IGNORE_UNIX_TIMESTAMP: true\n",
                "INSERT INTO events (day) VALUES ('12-01-2024');",
                "INSERT INTO events (day) VALUES ('02-30-2024');",
                "INSERT INTO events (card) VALUES ('4222222222222');",
                "INSERT INTO events (created) VALUES (1700000000004);",
                "INSERT INTO events (day) VALUES ('2024-12-01');"));
        assertEquals(Set.of("1", "3", "5"), failures.keySet(), failures.toString());
        assertTrue(failures.get("1").contains("raw DATE detected"), failures.get("1"));
        assertTrue(failures.get("3").contains("raw CREDIT-CARD detected"), failures.get("3"));
    }

    @Test
    void screensCountyIbanAndDriversLicenseFalsePositives() throws Exception {
        // Orange is reported only in Orange County, the IBAN only in its second form, and A1234567
        // only after dl:.
        Map<String, String> failures = failures(checksRun("      IDENTIFIERS: COUNTY,IBAN_CODE,DRIVERS_LICENSE_NUMBER\n",
                "INSERT INTO addresses (line1) VALUES ('12 Orange Street');",
                "INSERT INTO shops (name) VALUES ('Orange Mall');",
                "INSERT INTO addresses (county) VALUES ('Orange County');",
                "INSERT INTO accounts (iban) VALUES ('DE00370400440532013000');",
                "INSERT INTO accounts (iban) VALUES ('DE89370400440532013000');",
                "INSERT INTO parcels (ref) VALUES ('order: A1234567');",
                "INSERT INTO drivers (licence) VALUES ('dl: A1234567');"));
        assertEquals(Set.of("3", "5", "7"), failures.keySet(), failures.toString());
        assertTrue(failures.get("3").contains("raw COUNTY detected"), failures.get("3"));
        assertTrue(failures.get("5").contains("raw IBAN-CODE detected"), failures.get("5"));
        assertTrue(failures.get("7").contains("raw DRIVERS-LICENSE-NUMBER detected"), failures.get("7"));
    }

    private String checksRun(String parameters, String... statements) throws Exception {
        // Changeset ids run from 1, one per statement, and each statement sits on the line after
        // its header, which follows a blank line.
        StringBuilder changelog = new StringBuilder("--liquibase formatted sql\n");
        for (int i = 0; i < statements.length; i++) {
            changelog.append("\n--changeset dev:").append(i + 1).append('\n').append(statements[i]).append('\n');
        }
        Files.writeString(dir.resolve("changelog.sql"), changelog);
        RunChecks.settings(dir, "checks:\n  SensitiveInfoCheck:\n    enabled: true\n    parameters:\n" + parameters);
        return RunChecks.run(dir, "changelogFile=changelog.sql").output;
    }

    /**
     * TreeMap orders ids as strings. A later failure line for the same changeset replaces the
     * earlier one, so only the last message per changeset is kept.
     */
    private static Map<String, String> failures(String out) {
        Map<String, String> failures = new TreeMap<>();
        Matcher matcher = FAILURE.matcher(out);
        while (matcher.find()) {
            failures.put(matcher.group(1), matcher.group(2));
        }
        return failures;
    }
}
