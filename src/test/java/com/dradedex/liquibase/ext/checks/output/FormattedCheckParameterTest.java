/*
 * Checks that a run puts the parameters of each enabled check into the Liquibase MDC under
 * ChecksRunCommandStep.CHECK_PARAMETERS_MDC_KEY as a FormattedCheckParameter. A recording manager,
 * registered with the shared MdcManagerFactory only for the length of one run, collects every
 * object handed to it under that key and passes each call on to the no-op manager it extends. The
 * test then reads the fields of the single object received against the settings it wrote.
 */
package com.dradedex.liquibase.ext.checks.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dradedex.liquibase.ext.checks.command.ChecksRunCommandStep;
import com.dradedex.liquibase.ext.checks.command.RunChecks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManagerFactory;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.NoOpMdcManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormattedCheckParameterTest {

    /** Keeps what it is handed under the check parameters key. */
    static class RecordingMdcManager extends NoOpMdcManager {
        final List<CustomMdcObject> received = new ArrayList<>();

        @Override
        public MdcObject put(String key, CustomMdcObject customMdcObject, boolean removeWhenScopeExits) {
            if (ChecksRunCommandStep.CHECK_PARAMETERS_MDC_KEY.equals(key)) {
                received.add(customMdcObject);
            }
            // Passing the call on returns whatever the no-op manager returns, for recorded and
            // unrecorded keys alike.
            return super.put(key, customMdcObject, removeWhenScopeExits);
        }

        @Override
        public int getPriority() {
            // The highest possible priority makes the factory pick this manager over any other
            // registered one while the test runs.
            return Integer.MAX_VALUE;
        }
    }

    @TempDir
    Path dir;

    @Test
    void handsEachCheckItsParametersInTheMdc() throws Exception {
        RunChecks.changelog(dir, "<changeSet id=\"1\" author=\"a\"><sql>SELECT 1</sql></changeSet>\n");
        RunChecks.settings(dir, "checks:\n  SqlUserDefinedPatternCheck:\n    enabled: true\n    parameters:\n"
                + "      SEARCH_STRING: 'DROP'\n      MESSAGE: 'found'\n      STRIP_COMMENTS: true\n      PATH_FILTER_REGEX: '.*'\n");
        MdcManagerFactory factory = Scope.getCurrentScope().getSingleton(MdcManagerFactory.class);
        RecordingMdcManager manager = new RecordingMdcManager();
        // Unregistering in finally keeps the recorder out of the shared Scope singleton for later
        // tests, even when the run throws.
        factory.register(manager);
        try {
            RunChecks.run(dir, "changelogFile=changelog.xml");
        } finally {
            factory.unregister(manager);
        }

        // One enabled check on one changeset gives exactly one parameters object.
        assertEquals(1, manager.received.size());
        FormattedCheckParameter parameters = (FormattedCheckParameter) manager.received.get(0);
        assertEquals("DROP", parameters.searchString);
        assertEquals(Boolean.TRUE, parameters.stripComments);
        assertEquals(".*", parameters.pathFilterRegex);
        // SPLIT_STATEMENTS was left out of the settings, so its field stays null instead of taking
        // a default.
        assertNull(parameters.splitStatements);
    }
}
