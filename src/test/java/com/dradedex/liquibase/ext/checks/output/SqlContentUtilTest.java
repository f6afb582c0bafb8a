/*
 * Pins how SqlContentUtil turns a match in a change's SQL into a reported line: for a formatted
 * SQL changelog the line is counted in the file, for an XML changelog within the change's SQL, and
 * both must come out the same whether comments are stripped before searching or not. The other
 * tests call findFirstSqlContentLine, which here reads the changelog through a resource accessor
 * set in the Liquibase Scope, and the two line-mapping helpers directly.
 */
package com.dradedex.liquibase.ext.checks.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.command.RunChecks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlContentUtilTest {

    @TempDir
    Path dir;

    @Test
    void reportsTheLineOfTheMatch() throws Exception {
        Files.writeString(dir.resolve("changelog.sql"), "--liquibase formatted sql\n\n--changeset a:1\nCREATE TABLE t (id int);\n\n"
                + "--changeset a:2\n-- drop the old one\nSELECT 1;\n\nDROP TABLE t;\n");
        RunChecks.changelog(dir, "<changeSet id=\"3\" author=\"a\">\n<sql>\n/* a comment */\n\nSELECT 1;\nDROP TABLE t;\n</sql>\n</changeSet>\n");
        // Both settings must give the same line, so stripped text has to be mapped back to the
        // original lines.
        for (String stripComments : new String[]{"true", "false"}) {
            RunChecks.settings(dir, "checks:\n  SqlUserDefinedPatternCheck:\n    enabled: true\n    parameters:\n"
                    + "      SEARCH_STRING: 'DROP TABLE'\n      MESSAGE: 'found'\n      STRIP_COMMENTS: " + stripComments + "\n");

            // The same settings serve both changelogs; only the changelogFile argument differs.
            String sqlOutput = RunChecks.run(dir, "changelogFile=changelog.sql").output;
            String xmlOutput = RunChecks.run(dir, "changelogFile=changelog.xml").output;

            assertTrue(sqlOutput.contains("changeset 2 (a) in changelog.sql, line 10 of changelog.sql: found"), sqlOutput);
            assertTrue(xmlOutput.contains("changeset 3 (a) in changelog.xml, line 4 of the change's SQL: found"), xmlOutput);
        }
    }

    @Test
    void findsTheFirstSqlLineOfAnSqlTagWithAttributes() throws Exception {
        // The sql tag carries dbms and splitStatements attributes and its first inner line is a
        // comment; the expected 8 depends on the lines RunChecks.changelog writes ahead of the
        // changeset.
        RunChecks.changelog(dir, "<changeSet id=\"1\" author=\"a\">\n<sql dbms=\"h2\" splitStatements=\"false\">\n"
                + "-- note\nDROP TABLE t;\n</sql>\n</changeSet>\n");
        // Scope.child supplies a DirectoryResourceAccessor over the temp directory for the length
        // of the lookup, which is given only the relative name changelog.xml.
        int line = Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir)),
                () -> SqlContentUtil.findFirstSqlContentLine("changelog.xml", 6));
        assertEquals(8, line);
    }

    @Test
    void mapsProcessedLinesBackToTheOriginal() {
        String original = "-- header\n\nSELECT 1;\n/* note */\nUPDATE t\n   SET a = 1;";
        // Each processed line maps to the 1-based original line it came from: SELECT 1; to 3,
        // UPDATE t to 5, and SET a = 1; to 6 although its indent was lost.
        assertArrayEquals(new int[]{3, 5, 6}, SqlContentUtil.createLineMapping(original, "SELECT 1;\nUPDATE t\nSET a = 1;"));
        // The blank second line gets 4, the line after the previous match, and UPDATE t SET a =
        // 1;, joined from two lines, gets 5, where it begins.
        assertArrayEquals(new int[]{3, 4, 5}, SqlContentUtil.createLineMapping(original, "SELECT 1;\n\nUPDATE t SET a = 1;"));
        // A null original gives an empty mapping, and an empty mapping passes a line number
        // through unchanged, 7 to 7.
        assertArrayEquals(new int[0], SqlContentUtil.createLineMapping(null, "SELECT 1;"));
        assertEquals(7, SqlContentUtil.mapToOriginalLineNumber(new int[0], 7));
        // A line beyond the mapping's length also passes through, 9 to 9.
        assertEquals(9, SqlContentUtil.mapToOriginalLineNumber(new int[]{4}, 9));
    }
}
