/*
 * Runs the checks run command in-process the way the command-line entry point would. Changelogs
 * and the settings file are written into one folder, that folder becomes the Scope's resource
 * accessor, and the command output is captured as UTF-8 text. Tests call changelog and settings
 * first, then run, and inspect Result.output and Result.failed.
 */
package com.dradedex.liquibase.ext.checks.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.DirectoryResourceAccessor;

/**
 * Test helper: runs {@code checks run} on files written to a folder, as the main does.
 */
public class RunChecks {

    /**
     * failed is true only when the command ended with a CommandFailedException, meaning the checks
     * reported failures; any other error propagates out of run.
     */
    public static class Result {
        public final String output;
        public final boolean failed;

        Result(String output, boolean failed) {
            this.output = output;
            this.failed = failed;
        }
    }

    /** Writes an XML changelog holding the changesets into the folder as changelog.xml. */
    public static void changelog(Path dir, String changeSets) throws IOException {
        Files.writeString(dir.resolve("changelog.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
                + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
                + changeSets + "</databaseChangeLog>\n");
    }

    /** Writes the settings file into the folder as checks-settings.conf. */
    public static void settings(Path dir, String yaml) throws IOException {
        Files.writeString(dir.resolve("checks-settings.conf"), yaml);
    }

    /**
     * @param arguments command arguments as name=value, e.g. changelogFile=changelog.xml
     */
    public static Result run(Path dir, String... arguments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Resolving resources against dir lets a relative changelogFile such as changelog.xml be
        // found.
        boolean failed = Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir)), () -> {
            CommandScope command = new CommandScope(ChecksRunCommandStep.COMMAND_NAME);
            command.addArgumentValue(ChecksRunCommandStep.CHECKS_SETTINGS_FILE_ARG, dir.resolve("checks-settings.conf").toString());
            for (String argument : arguments) {
                // The limit of 2 splits only at the first '=', so
                // url=jdbc:h2:mem:constraints;DB_CLOSE_DELAY=-1 yields the name url and the whole
                // JDBC URL as value. An argument with no '=' throws
                // ArrayIndexOutOfBoundsException.
                String[] nameAndValue = argument.split("=", 2);
                command.addArgumentValue(nameAndValue[0], nameAndValue[1]);
            }
            command.setOutput(out);
            try {
                command.execute();
                return false;
            } catch (CommandExecutionException e) {
                // Failing checks surface as a CommandExecutionException caused by
                // CommandFailedException, and the output written up to that point is still kept in
                // out.
                if (e.getCause() instanceof CommandFailedException) {
                    return true;
                }
                throw e;
            }
        });
        return new Result(out.toString(StandardCharsets.UTF_8), failed);
    }
}
