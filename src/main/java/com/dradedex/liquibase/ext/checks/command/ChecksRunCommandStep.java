/*
 * Runs every enabled check whose scopes overlap the requested ones, in priority order. The
 * changelog's changesets are evaluated against an offline H2 database, and the objects of a live
 * database's default schema are taken from a snapshot. All evaluation happens inside a scope that
 * carries the skip-bulk-data flag, with the check's parameters in the MDC. Each check keeps its
 * own iterations, and these are read only after all checks have run. Every failure is then
 * printed, followed by a summary, and the command fails with exit code 1 when any check failed.
 */
package com.dradedex.liquibase.ext.checks.command;

import com.dradedex.liquibase.ext.checks.config.ChecksSettingsFile;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckParameter;
import com.dradedex.liquibase.ext.checks.output.SqlContentUtil;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.database.core.H2Database;
import liquibase.logging.mdc.MdcObject;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;

/**
 * {@code checks run}: runs the checks that the settings file enables on the changesets of a changelog
 * and on the objects of a database, and reports each failure. The command fails when a check failed.
 */
public class ChecksRunCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "run"};
    /** The Scope key under which the checks read the skip-bulk-data setting. */
    public static final String SKIP_BULK_DATA_SCOPE_KEY = "checksRunSkipBulkData";
    /** The MDC key under which each check's parameters are handed to the structured log. */
    public static final String CHECK_PARAMETERS_MDC_KEY = "checkParameters";
    /** The settings file that the checks commands read and write unless told otherwise. */
    public static final String DEFAULT_CHECKS_SETTINGS_FILE = "checks-settings.conf";

    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SCOPE_ARG;
    public static final CommandArgumentDefinition<Boolean> SKIP_BULK_DATA_ARG;
    public static final CommandArgumentDefinition<String> URL_ARG;
    public static final CommandArgumentDefinition<String> USERNAME_ARG;
    public static final CommandArgumentDefinition<String> PASSWORD_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHANGELOG_FILE_ARG = builder.argument("changelogFile", String.class)
                .description("The changelog to check (needed for the changelog scope)").build();
        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class)
                .defaultValue(DEFAULT_CHECKS_SETTINGS_FILE).description("The checks settings file").build();
        CHECKS_SCOPE_ARG = builder.argument("checksScope", String.class)
                .defaultValue("changelog").description("changelog, database, or both comma-separated").build();
        SKIP_BULK_DATA_ARG = builder.argument("skipBulkData", Boolean.class)
                .defaultValue(false).description("Skip searching large INSERT/UPDATE data loads").build();
        URL_ARG = builder.argument("url", String.class).description("The JDBC URL of the database to check").build();
        USERNAME_ARG = builder.argument("username", String.class).description("The database user").build();
        PASSWORD_ARG = builder.argument("password", String.class).description("The database password").build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Set<ScopeEnum> scopes = EnumSet.noneOf(ScopeEnum.class);
        // "changelog,database" requests both scopes. An unknown name, or a leading empty segment,
        // makes valueOf throw IllegalArgumentException.
        for (String scope : commandScope.getArgumentValue(CHECKS_SCOPE_ARG).split(",")) {
            scopes.add(ScopeEnum.valueOf(scope.trim().toUpperCase(Locale.ROOT)));
        }
        // A missing settings file reads as no checks, so nothing runs and the summary reports zero
        // checks.
        Map<String, DynamicRule> rules = ChecksSettingsFile.readEnabledRules(Path.of(commandScope.getArgumentValue(CHECKS_SETTINGS_FILE_ARG)));
        List<AbstractLiquibaseRule> checks = new ArrayList<>();
        for (AbstractLiquibaseRule check : Scope.getCurrentScope().getServiceLocator().findInstances(AbstractLiquibaseRule.class)) {
            // A check runs only when the file enables it and it shares at least one scope with the
            // request.
            if (rules.containsKey(check.getShortName()) && check.getScope().stream().anyMatch(scopes::contains)) {
                checks.add(check);
            }
        }
        // Checks run and report in ascending priority. List.sort is stable, so checks with equal
        // priority keep the locator's order.
        checks.sort(Comparator.comparingInt(AbstractLiquibaseRule::getPriority));

        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        List<ChangeSet> changeSets = new ArrayList<>();
        if (scopes.contains(ScopeEnum.CHANGELOG)) {
            String changelogFile = commandScope.getArgumentValue(CHANGELOG_FILE_ARG);
            // The changelog file is required only when the changelog scope is requested.
            if (changelogFile == null) {
                throw new IllegalArgumentException("--changelog-file is required for the changelog scope");
            }
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(changelogFile, resourceAccessor)
                    .parse(changelogFile, new ChangeLogParameters(), resourceAccessor);
            changeSets.addAll(changeLog.getChangeSets());
        }
        List<DatabaseObject> databaseObjects = new ArrayList<>();
        Database liveDatabase = null;
        if (scopes.contains(ScopeEnum.DATABASE)) {
            // The live connection is opened only for the database scope and is closed in the
            // finally block below.
            liveDatabase = DatabaseFactory.getInstance().openDatabase(commandScope.getArgumentValue(URL_ARG),
                    commandScope.getArgumentValue(USERNAME_ARG), commandScope.getArgumentValue(PASSWORD_ARG), null, resourceAccessor);
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance()
                    .createSnapshot(liveDatabase.getDefaultSchema(), liveDatabase, new SnapshotControl(liveDatabase));
            // Objects of every type the snapshot control included are gathered into one list.
            for (Class<? extends DatabaseObject> type : snapshot.getSnapshotControl().getTypesToInclude()) {
                databaseObjects.addAll(snapshot.get(type));
            }
            // Sorted by type name, then by qualified name, so the report order does not depend on
            // snapshot order.
            databaseObjects.sort(Comparator.comparing((DatabaseObject o) -> o.getObjectTypeName())
                    .thenComparing(DatabaseObjectUtils::buildFullyQualifiedName));
        }

        // Changeset checks get an offline H2 database, so the changelog scope never needs a live
        // connection.
        Database offlineDatabase = new H2Database();
        offlineDatabase.setConnection(new OfflineConnection("offline:h2", resourceAccessor));
        try {
            // Checks can read the skip-bulk-data value from the scope only while this block runs.
            Scope.child(SKIP_BULK_DATA_SCOPE_KEY, commandScope.getArgumentValue(SKIP_BULK_DATA_ARG), () -> {
                for (AbstractLiquibaseRule check : checks) {
                    DynamicRule rule = rules.get(check.getShortName());
                    // Each check's caches are reset before it evaluates anything.
                    check.resetRuleCaches();
                    FormattedCheckParameter checkParameters = new FormattedCheckParameter();
                    checkParameters.fill(rule);
                    // Closing the MDC object removes the value, so log entries made during one
                    // check carry only that check's parameters.
                    try (MdcObject ignored = Scope.getCurrentScope().addMdcValue(CHECK_PARAMETERS_MDC_KEY, checkParameters)) {
                        // A list stays empty when its scope was not requested, so a check that has
                        // both scopes effectively runs only on the scopes the user asked for.
                        if (check.getScope().contains(ScopeEnum.CHANGELOG)) {
                            for (ChangeSet changeSet : changeSets) {
                                check.evaluate(changeSet, offlineDatabase, rule);
                            }
                        }
                        if (check.getScope().contains(ScopeEnum.DATABASE)) {
                            for (DatabaseObject databaseObject : databaseObjects) {
                                check.internalEvaluate(databaseObject, rule);
                            }
                        }
                    }
                }
            });
        } finally {
            // The live database is closed even when a check throws.
            if (liveDatabase != null) {
                liveDatabase.close();
            }
        }

        PrintStream out = new PrintStream(resultsBuilder.getOutputStream(), true);
        int failures = 0;
        // Failures are listed check by check, in priority order, and within a check in the order
        // its iterations are held.
        for (AbstractLiquibaseRule check : checks) {
            for (RuleIteration iteration : check.getRuleIterations()) {
                if (iteration.isFailed()) {
                    failures++;
                    out.println(check.getShortName() + ": " + describe(iteration) + ": " + iteration.getMessage());
                }
            }
        }
        out.printf("Checks run: %d check(s) on %d changeset(s) and %d database object(s): %d failure(s)%n",
                checks.size(), changeSets.size(), databaseObjects.size(), failures);
        if (failures > 0) {
            // The failure carries exit code 1, which ChecksMain finds in the cause chain and
            // passes on to the process.
            throw resultsBuilder.commandFailed(failures + " check failure(s) found", 1);
        }
    }

    private static String describe(RuleIteration iteration) {
        // An iteration without a changeset describes a database object, for example "table
        // PUBLIC.ORDERS".
        if (iteration.getChangeSet() == null) {
            DatabaseObject databaseObject = iteration.getDatabaseObject();
            return databaseObject.getObjectTypeName() + " " + DatabaseObjectUtils.buildFullyQualifiedName(databaseObject);
        }
        ChangeSet changeSet = iteration.getChangeSet();
        return "changeset " + changeSet.getId() + " (" + changeSet.getAuthor() + ") in " + changeSet.getFilePath()
                + (iteration.isRollback() ? " (rollback)" : "") + describeMatchLine(iteration);
    }

    /**
     * The line of a match: in the changelog file where the change knows where its SQL starts there,
     * else within the change's own SQL.
     */
    private static String describeMatchLine(RuleIteration iteration) {
        MatcherContext match = iteration.getMatcherContext();
        if (match == null || match.sqlText == null) {
            // A match without SQL text adds nothing to the description.
            return "";
        }
        int searchedLine = 1;
        for (int i = 0; i < match.start && i < match.sqlText.length(); i++) {
            if (match.sqlText.charAt(i) == '\n') {
                searchedLine++;
            }
        }
        Change change = iteration.getChange();
        // ownSql is null for a change that has no SQL of its own. SqlContentUtil maps the line
        // found in the searched text to a line of the change's own SQL.
        String ownSql = change instanceof AbstractSQLChange sqlChange ? AbstractLiquibaseRule.getSql(sqlChange) : null;
        int line = SqlContentUtil.mapToOriginalLineNumber(SqlContentUtil.createLineMapping(ownSql, match.sqlText), searchedLine);
        if (change instanceof RawSQLChange rawSqlChange && rawSqlChange.getSqlStartLine() != null
                && !SqlContentUtil.isExternalFileReference(rawSqlChange)) {
            return ", line " + (rawSqlChange.getSqlStartLine() + line - 1) + " of " + iteration.getChangeSet().getFilePath();
        }
        // Otherwise the line counts from the start of the change's own SQL.
        return ", line " + line + " of the change's SQL";
    }
}
