/*
 * Scans the SQL of each change in a changeset, or of a separately supplied list of rollback
 * changes, for a user-supplied regular expression. Changes are skipped when the changeset's file
 * path does not fully match an optional path regex. SQL comes from the change's own SQL text or is
 * generated for the target database, optionally with comments stripped. It is then searched whole,
 * or statement by statement, with multi-value INSERTs searched tuple by tuple. Patterns are
 * compiled from the rule's parameters into instance fields and reused until resetRuleCaches clears
 * them. Each matching change records one failure whose MatcherContext holds the first match's
 * offsets into the full SQL text.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class CheckForSpecificPatternsInSQL extends AbstractLiquibaseDynamicForecastRule {

    /**
     * Compared with String.length(), so it counts characters. It is both the auto-split limit and
     * the minimum size of a skippable bulk statement: with no SPLIT_STATEMENTS value, 51,201
     * characters of SQL is split and 51,200 is not.
     */
    private static final int AUTO_SPLIT_THRESHOLD_BYTES = 50 * 1024;  // 50KB

    // Pattern to detect statements that contain lengthy bulk data loads (e.g., INSERT ... VALUES)
    private static final Pattern BULK_DATA_PATTERN = Pattern.compile(
        "^\\s*(INSERT|UPDATE)\\b.*\\bVALUES\\s*\\(",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Compiled from SEARCH_STRING; while it is null the patterns count as not yet initialized.
     */
    private Pattern searchPattern;
    /**
     * Stays null when no path filter is configured or its value is empty, and then no change is
     * skipped.
     */
    private Pattern pathFilterPattern;
    /**
     * Same source as searchPattern but compiled with MULTILINE, so ^ and $ also match at line
     * breaks.
     */
    private Pattern multilineSearchPattern;

    /**
     * Does nothing once searchPattern is set, even if a different DynamicRule is passed, until
     * resetRuleCaches nulls the fields. A malformed regex throws PatternSyntaxException from
     * Pattern.compile.
     */
    private void initializePatterns(DynamicRule dynamicRule) {
        if (searchPattern == null) {
            DynamicRuleParameter searchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SEARCH_STRING);
            if (searchStringParam != null) {
                String searchStr = (String) searchStringParam.getValue();
                searchPattern = Pattern.compile(searchStr);
                multilineSearchPattern = Pattern.compile(searchStr, Pattern.MULTILINE);
            }

            DynamicRuleParameter pathFilterParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATH_FILTER_REGEX);
            if (pathFilterParam != null) {
                String pathFilter = (String) pathFilterParam.getValue();
                // An empty filter string is treated like no filter.
                if (StringUtils.isNotEmpty(pathFilter)) {
                    pathFilterPattern = Pattern.compile(pathFilter);
                }
            }
        }
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // Evaluation needs a Database to generate SQL for non-SQL changes, so this database-less
        // variant is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // Forward evaluation: the changeset's own changes, with isRollback false.
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, database, false);
    }


    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, Database database, boolean isRollback) {
        initializePatterns(dynamicRule);

        DynamicRuleParameter searchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SEARCH_STRING);
        DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
        DynamicRuleParameter stripCommentsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.STRIP_COMMENTS);
        DynamicRuleParameter pathFilterParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATH_FILTER_REGEX);
        DynamicRuleParameter splitStatementsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SPLIT_STATEMENTS);

        // These three are required; a missing one throws NullPointerException before any change is
        // checked. The path filter and split parameters are optional.
        Objects.requireNonNull(searchStringParam);
        Objects.requireNonNull(messageParam);
        Objects.requireNonNull(stripCommentsParam);

        String messageTemplate = (String) messageParam.getValue();
        Boolean stripComments = (Boolean) stripCommentsParam.getValue();

        // The raw filter text is kept separately from the compiled pattern because the failure
        // message embeds the text.
        String pathFilter = null;
        if (pathFilterParam != null) {
           pathFilter = (String) pathFilterParam.getValue();
        }

        // Null is meaningful: doCheck then decides whether to split by SQL size.
        Boolean splitStatements = null;
        if (splitStatementsParam != null) {
            splitStatements = (Boolean) splitStatementsParam.getValue();
        }

        for (Change change : changes) {
            try {
                // Each change is checked on its own, and only its first match is reported, so one
                // change yields at most one failure.
                MatcherContext matcherContext = doCheck(change, database, searchPattern, multilineSearchPattern, pathFilterPattern, stripComments, pathFilter, splitStatements);
                if (matcherContext.matchResult) {
                    addFailureRuleIteration(changeSet, change, getFailureMessage(messageTemplate, searchPattern, changeSet, pathFilter), dynamicRule, isRollback, matcherContext);
                }
            } catch (IllegalStateException ise) {
                // Some change types cannot generate SQL for the given database
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class)
                        .info("Error generating SQL for change '" + change.getDescription() + "': " + ise.getMessage());
                // The SQL-generation failure is recorded without match offsets or the rollback
                // flag. Later changes are still checked.
                addFailureRuleIteration(changeSet, change,
                    "Unable to generate SQL for change '" + change.getDescription() + "'. Checks executed against the H2 database for this object type are not available.",
                    dynamicRule);
            }
        }

        // Failures were recorded per change above; the rule's overall outcome comes from the base
        // class.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dynamicRule) {
        // Rollback changes are passed in explicitly rather than read from the changeset, and
        // failures are flagged as rollback.
        return doEvaluate(changes, changeSet, dynamicRule, database, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a MatcherContext with matchResult false when the path filter rejects the changeset
     * or no SQL is produced. The filter is tested first, so no SQL is generated for filtered-out
     * changesets. Offsets in a positive result index into the full extracted SQL.
     */
    public static MatcherContext doCheck(Change change, Database database, Pattern searchStringPattern, Pattern multilineSearchStringPattern, Pattern pathFilterPattern, boolean stripComments, String pathFilter, Boolean splitStatements) throws IllegalStateException {
        MatcherContext matcherContext = new MatcherContext();
        ChangeSet changeSet = change.getChangeSet();

        // Check path filter
        if (shouldSkipDueToPathFilter(pathFilterPattern, changeSet, change)) {
            return matcherContext;
        }

        // Extract SQL from change
        String sql = extractSqlFromChange(change, database, changeSet, stripComments);
        // Covers both null and empty SQL.
        if (StringUtils.isEmpty(sql)) {
            return matcherContext;
        }

        // Determine if we should split
        boolean shouldSplit = Boolean.TRUE.equals(splitStatements) ||
                (splitStatements == null && sql.length() > AUTO_SPLIT_THRESHOLD_BYTES);

        // TRUE always splits, FALSE never splits even very large SQL, and null splits only above
        // the threshold. For example, 60,000 characters splits under null but is searched whole
        // under FALSE.
        if (shouldSplit) {
            // The split path builds its own context instead of filling the one created above.
            return matchInSplitStatements(sql, searchStringPattern, changeSet, stripComments);
        } else {
            return createMatcherContext(searchStringPattern, matcherContext, sql);
        }
    }


    /**
     * Uses matches(), so the whole file path must match. "db/.*" accepts "db/a.sql" but rejects
     * "changelog/db/a.sql".
     */
    private static boolean shouldSkipDueToPathFilter(Pattern pathFilterPattern, ChangeSet changeSet, Change change) {
        if (pathFilterPattern == null) return false;

        String filePath = changeSet.getFilePath();
        Matcher matcher = pathFilterPattern.matcher(filePath);
        if (!matcher.matches()) {
            Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class)
                .fine("Skipping change " + change + " from changeset " + changeSet + " because the path filter does not match the path of this changeset.");
            return true;
        }
        return false;
    }

    /**
     * SQL-based changes provide their SQL text directly; any other change has its SQL generated
     * for the given database.
     */
    private static String extractSqlFromChange(Change change, Database database, ChangeSet changeSet, boolean stripComments) {
        String sql;
        if (change instanceof AbstractSQLChange abstractSQLChange) {
            sql = getSql(abstractSQLChange);
        } else {
            sql = generateSqlFromChange(change, database);
        }

        // Stripping is skipped for null SQL, which doCheck then treats as no match.
        if (stripComments && sql != null) {
            sql = StringUtil.stripComments(sql, changeSet);
        }

        return sql;
    }

    /**
     * Splits with Liquibase's multi-line SQL processing, using the end delimiter derived from the
     * changeset. Statements are examined in order and the first match wins, with offsets
     * translated back into the full SQL. Multi-value INSERTs are checked per tuple before the
     * bulk-data skip is considered.
     */
    private static MatcherContext matchInSplitStatements(String sql, Pattern searchStringPattern, ChangeSet changeSet, boolean stripComments) {
        MatcherContext matcherContext = new MatcherContext();
        String[] statements = StringUtil.processMultiLineSQL(sql, stripComments, true, AbstractMaxAffectedRows.getEndDelimiter(changeSet));
        // Start of the search for the next statement's position. Advancing it past each statement
        // makes repeated identical statements map to successive occurrences.
        int currentOffset = 0;

        // Check if we should skip bulk data loading statements for performance
        boolean skipBulkData = isSkipBulkDataEnabled();

        for (String statement : statements) {
            int statementOffset = findStatementOffset(sql, statement, currentOffset);

            // Check for INSERT with multiple VALUES sets - split and match each tuple individually
            InsertSplitUtils.InsertSplitResult splitResult = InsertSplitUtils.splitMultiValueInsert(statement, statementOffset);
            // A non-null result means the statement is a multi-value INSERT. This branch runs
            // before the bulk-data skip, so such INSERTs are scanned even when skipping is
            // enabled.
            if (splitResult != null) {
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class)
                    .fine("Splitting multi-value INSERT into " + splitResult.valueTuples.size() + " individual statements for pattern matching");

                MatcherContext result = matchInSplitInsert(sql, splitResult, searchStringPattern, statementOffset);
                if (result.matchResult) {
                    return result;
                }
                // Moves past this statement without running the whole-statement search on it.
                currentOffset = statementOffset + statement.length();
                continue;
            }

            // Performance optimization: Skip statements that are likely bulk data loads if filter is enabled
            if (skipBulkData && isBulkDataLoadStatement(statement)) {
                // Skipped statements are never searched, so a match inside one goes unreported
                // while skipping is enabled.
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class)
                    .info("Skipping bulk data load statement (" + statement.length() + " bytes) for performance");
                currentOffset = statementOffset + statement.length();
                continue;
            }

            // Regular statement matching
            Matcher matcher = searchStringPattern.matcher(statement);
            // The offsets are relative to the statement, so they are shifted by its position. A
            // statement found at 120 with a match at 5..9 reports 125..129.
            if (matcher.find()) {
                matcherContext.matchResult = true;
                matcherContext.start = statementOffset + matcher.start();
                matcherContext.end = statementOffset + matcher.end();
                // The full SQL, not the statement, is stored so the absolute offsets index into
                // it.
                matcherContext.sqlText = sql;
                return matcherContext;
            }

            currentOffset = statementOffset + statement.length();
        }

        return matcherContext;
    }

    /**
     * Fills and returns the given context. On no match only matchResult is set, and start, end and
     * sqlText keep their previous values.
     */
    public static MatcherContext createMatcherContext(Pattern searchStringPattern, MatcherContext matcherContext, String sql) {
        Matcher matcher = searchStringPattern.matcher(sql);
        matcherContext.matchResult = matcher.find();

        if (matcherContext.matchResult) {
            matcherContext.start = matcher.start();
            matcherContext.end = matcher.end();
            matcherContext.sqlText = sql;
        }
        return matcherContext;
    }

    /**
     * Find the offset of a statement within the original SQL string.
     * This helps calculate the absolute position for error reporting.
     */
    private static int findStatementOffset(String originalSql, String statement, int searchFrom) {
        // Simple heuristic: find the statement's first non-whitespace content
        if (statement == null || statement.isEmpty()) {
            // An empty statement has no text to locate, so the search position is returned
            // unchanged.
            return searchFrom;
        }

        // Use the first 50 chars of the trimmed statement as the search key
        String trimmedStatement = statement.trim();
        if (trimmedStatement.isEmpty()) {
            return searchFrom;
        }

        // Searches for at most the first 50 characters of the trimmed statement. If the statement
        // text no longer appears in the original SQL, the fallback to searchFrom makes the
        // reported offsets approximate.
        String searchKey = trimmedStatement.substring(0, Math.min(50, trimmedStatement.length()));
        int pos = originalSql.indexOf(searchKey, searchFrom);
        return (pos >= 0) ? pos : searchFrom;
    }

    /**
     * Checks if a statement is a lengthy bulk data loading statement.
     * Detects INSERT/UPDATE statements with VALUES clause that are at least 50KB.
     */
    static boolean isBulkDataLoadStatement(String statement) {
        // The cheap length test runs before the regex. A statement of exactly 51,200 characters
        // qualifies; one of 51,199 returns false without any matching.
        if (statement == null || statement.length() < AUTO_SPLIT_THRESHOLD_BYTES) {
            return false;
        }
        // The pattern is anchored at the start after optional whitespace, DOTALL lets .* cross
        // lines, and it needs VALUES followed by an opening parenthesis. UPDATE statements
        // containing "VALUES (" therefore qualify too.
        return BULK_DATA_PATTERN.matcher(statement).find();
    }

    /**
     * Checks if a statement contains multiple INSERT ... VALUES (...), (...) sets.
     * This heuristic helps identify statements where we should split after the VALUES keyword.
     */
    static boolean hasMultipleValuesSets(String statement) {
        // Package-level delegate; matchInSplitStatements calls InsertSplitUtils directly.
        return InsertSplitUtils.hasMultipleValuesSets(statement);
    }

    /**
     * Splits a multi-value INSERT statement into the prefix and individual VALUES tuples.
     * Returns null if the statement doesn't contain multiple VALUES sets.
     *
     * @param statement The SQL statement to split
     * @param statementOffset The offset of this statement in the original SQL
     * @return An InsertSplitResult containing the prefix and tuples, or null if not splittable
     */
    static InsertSplitUtils.InsertSplitResult splitMultiValueInsert(String statement, int statementOffset) {
        // Package-level delegate; the statement offset is handed on so tuple positions come back
        // relative to the full SQL.
        return InsertSplitUtils.splitMultiValueInsert(statement, statementOffset);
    }

    /**
     * Matches the search pattern in the prefix and each VALUES tuple individually.
     * Returns as soon as a match is found.
     *
     * @param originalSql The full original SQL for error reporting
     * @param splitResult The result of splitting the INSERT statement
     * @param searchPattern The pattern to search for
     * @param originalStatementOffset The offset of the original statement in the full SQL
     * @return MatcherContext with match result
     */
    private static MatcherContext matchInSplitInsert(
            String originalSql,
            InsertSplitUtils.InsertSplitResult splitResult,
            Pattern searchPattern,
            int originalStatementOffset) {
        MatcherContext context = new MatcherContext();

        // First check the prefix (INSERT INTO table (cols))
        Matcher prefixMatcher = searchPattern.matcher(splitResult.insertPrefix);
        // Offsets are taken from the statement's position, which treats the prefix as starting
        // where the statement starts.
        if (prefixMatcher.find()) {
            context.matchResult = true;
            context.start = originalStatementOffset + prefixMatcher.start();
            context.end = originalStatementOffset + prefixMatcher.end();
            context.sqlText = originalSql;
            return context;
        }

        // Check each VALUES tuple individually
        for (int i = 0; i < splitResult.valueTuples.size(); i++) {
            String tuple = splitResult.valueTuples.get(i);
            int tupleOriginalPos = splitResult.tuplePositions.get(i);

            Matcher tupleMatcher = searchPattern.matcher(tuple);
            if (tupleMatcher.find()) {
                context.matchResult = true;
                context.start = tupleOriginalPos + tupleMatcher.start();
                context.end = tupleOriginalPos + tupleMatcher.end();
                context.sqlText = originalSql;
                return context;
            }
        }

        return context;
    }

    /**
     * Checks if the skip bulk data loading filter is enabled in the current scope.
     */
    private static boolean isSkipBulkDataEnabled() {
        // An absent scope value counts as disabled; only Boolean.TRUE enables skipping.
        Boolean skipBulkData = Scope.getCurrentScope().get("checksRunSkipBulkData", Boolean.class);
        return skipBulkData != null && skipBulkData;
    }

    /**
     * Placeholders are the enum's string form in angle brackets, the same form getParameters
     * builds into the default message. The path placeholder is replaced only when a filter is set;
     * otherwise it stays in the text literally.
     */
    private String getFailureMessage(String messageTemplate, Pattern searchStringPattern, ChangeSet changeSet, String pathFilter) {
        String msg = messageTemplate.replace("<" + DynamicRuleParameterEnum.SEARCH_STRING + ">", searchStringPattern.pattern())
                .replace("<CHANGESET>", changeSet.getId());

        if (StringUtils.isNotEmpty(pathFilter)) {
            msg = msg.replace("<" + DynamicRuleParameterEnum.PATH_FILTER_REGEX + ">", pathFilter);
        }

        return msg;
    }

    @Override
    public void resetRuleCaches() {
        super.resetRuleCaches();
        // Clearing searchPattern makes the next evaluation recompile all patterns from the rule's
        // current parameters.
        searchPattern = null;
        pathFilterPattern = null;
        multilineSearchPattern = null;
    }

    @Override
    public String getDescription() {
        return "This check scans SQL for the presence of specific patterns in specified changelog paths, and warns the user when they are found.";
    }

    @Override
    public String getShortName() {
        return "SqlUserDefinedPatternCheck";
    }

    @Override
    public int getPriority() {
        return 60;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // The default message is formatted from the same enum constants that getFailureMessage
        // substitutes, so its placeholders line up.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING),
                new RuleParameter<>(
                        DynamicRuleParameterEnum.MESSAGE,
                        null,
                        null,
                        String.format("A match for regular expression <%s> was detected in Changeset <CHANGESET> in changelog path <%s>.",
                                DynamicRuleParameterEnum.SEARCH_STRING, DynamicRuleParameterEnum.PATH_FILTER_REGEX),
                        false
                ),
                new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS),
                new RuleParameter<>(DynamicRuleParameterEnum.PATH_FILTER_REGEX, null, null, null, true, true, false),
                new RuleParameter<>(DynamicRuleParameterEnum.SPLIT_STATEMENTS, null, null, null, true, true, false)
        );
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
