/*
 * Command-line entry point. It splits the arguments into command-name words and --name=value
 * options, runs the named Liquibase command in a child scope whose resource accessor reads the
 * working directory and whose console UI may prompt, and turns the outcome into a process exit
 * code.
 */
package com.dradedex.liquibase.ext.checks.command;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandScope;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.ConsoleUIService;
import liquibase.util.StringUtil;

/**
 * Starts a command of this project: {@code checks run --changelog-file=db/changelog.xml}. The words
 * before the first {@code --} name the command; each {@code --kebab-name=value} becomes the command
 * argument kebabName. Changelogs and files are found in the working directory.
 */
public class ChecksMain {

    public static void main(String[] args) {
        // The host logs at INFO by default; a user sees the report and warnings only.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // The process exit status is exactly the code run returns.
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0 when the command succeeded
     */
    public static int run(String[] args) {
        List<String> commandName = new ArrayList<>();
        Map<String, Object> arguments = new HashMap<>();
        for (String arg : args) {
            // Bare words name the command only until the first option. "checks run --url=x extra"
            // fails with "Unexpected argument: extra" and exit code 1.
            if (!arg.startsWith("--")) {
                if (arguments.isEmpty()) {
                    commandName.add(arg);
                    continue;
                }
                System.err.println("Unexpected argument: " + arg);
                return 1;
            }
            int equals = arg.indexOf('=');
            // The text is split at the first '=', so a value may itself contain '='. With no '=',
            // the value is "true", which lets --skip-bulk-data act as a flag. For example,
            // "--changelog-file=db/a.xml" becomes changelogFile. A repeated option keeps its last
            // value.
            String name = equals < 0 ? arg.substring(2) : arg.substring(2, equals);
            arguments.put(StringUtil.toCamelCase(name), equals < 0 ? "true" : arg.substring(equals + 1));
        }
        try {
            ConsoleUIService ui = new ConsoleUIService();
            // Prompting is switched on so that customize can ask questions on the console.
            ui.setAllowPrompt(true);
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(new File(".")));
            scopeValues.put(Scope.Attr.ui.name(), ui);
            // The command runs inside this child scope, so Scope.getCurrentScope in the command
            // steps sees this accessor and UI.
            Scope.child(scopeValues, () -> {
                CommandScope command = new CommandScope(commandName.toArray(new String[0]));
                arguments.forEach(command::addArgumentValue);
                command.setOutput(System.out);
                command.execute();
            });
            return 0;
        } catch (Exception e) {
            // The first CommandFailedException anywhere in the cause chain supplies both the
            // message and the exit code. For example, run's "2 check failure(s) found" exits with
            // 1.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CommandFailedException failed) {
                    System.err.println(failed.getMessage());
                    return failed.getExitCode();
                }
            }
            String message = null;
            // Otherwise the message of the deepest cause that has one is printed, or "null" when
            // none has a message.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                message = cause.getMessage() != null ? cause.getMessage() : message;
            }
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
