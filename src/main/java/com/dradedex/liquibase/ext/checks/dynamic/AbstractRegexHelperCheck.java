package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.output.SqlContentUtil;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

/**
 * Abstract base class for dynamic forecast rules that inspect SQL text using
 * regular expressions.  Pattern compilation is cached to avoid repeated work
 * across rules, changesets, and rollback phases.
 */
public abstract class AbstractRegexHelperCheck extends AbstractLiquibaseDynamicForecastRule {

	public enum Direction { FORWARD, BACKWARD }

	/**
	 * Cache key for Pattern objects.  Combines all parameters that affect
	 * compilation so identical patterns are compiled only once.
	 */
	private static class PatternKey {
		final String primary;
		final String secondary;
		final int flags;
		final Direction direction;
		final boolean isPrimaryOnly;

		PatternKey(String primary, String secondary, int flags, Direction direction, boolean isPrimaryOnly) {
			this.primary = primary;
			this.secondary = secondary;
			this.flags = flags;
			this.direction = direction;
			this.isPrimaryOnly = isPrimaryOnly;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PatternKey)) return false;
			PatternKey that = (PatternKey) o;
			// Flags are part of the key, so the case-sensitive and case-insensitive variants of
			// one regex are cached separately.
			return flags == that.flags
					&& isPrimaryOnly == that.isPrimaryOnly
					&& Objects.equals(primary, that.primary)
					&& Objects.equals(secondary, that.secondary)
					&& direction == that.direction;
		}

		@Override
		public int hashCode() {
			return Objects.hash(primary, secondary, flags, direction, isPrimaryOnly);
		}
	}

	/** Cache of compiled Pattern objects keyed by their compilation parameters. */
	private static final Map<PatternKey, Pattern> PATTERN_CACHE = new ConcurrentHashMap<>();

	/** Pattern that never matches ({@code (?!.*)}). */
	private static final Pattern NO_MATCH_PATTERN = Pattern.compile("(?!.*)");

	/// Minimum SQL length for a statement to be considered a bulk data load.
	private static final int BULK_DATA_THRESHOLD_BYTES = 50 * 1024; // 50KB

	/// Pattern to detect INSERT or UPDATE statements with VALUES clause (potential bulk data)
	private static final Pattern BULK_DATA_PATTERN = Pattern.compile(
			"^\\s*(INSERT|UPDATE)\\b.*\\bVALUES\\s*\\(",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public List<ScopeEnum> getScope(){
		// These rules run only at changelog scope.
		return Collections.singletonList(ScopeEnum.CHANGELOG);
	}

	@Override
	public List<String> getTags(){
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

	/**
	 * Gets or compiles a single-pattern regex for "does the pattern exist in the SQL?" checks.
	 * The compiled pattern is cached for reuse.
	 *
	 * @param searchString the regex pattern to search for
	 * @param flags Pattern flags
	 * @return the compiled Pattern (cached or newly compiled)
	 */
	private static Pattern getExistencePattern(String searchString, int flags) {
		// The secondary and direction are null and isPrimaryOnly is true, so this key can never
		// collide with a combo key. Searching for B's existence reuses this path with B as the
		// primary.
		PatternKey key = new PatternKey(searchString, null, flags, null, true);
    	// ConcurrentHashMap.computeIfAbsent compiles each key at most once, even under concurrent
    	// rules. A PatternSyntaxException from a bad user regex is an IllegalArgumentException, so
    	// doEvaluate does not catch it.
    	return PATTERN_CACHE.computeIfAbsent(key, k -> Pattern.compile(k.primary, k.flags));
	}

	/**
	 * Checks if a pattern exists in the given SQL string.
	 * This is the basic "exists" check used as the first step in combo pattern matching.
	 * The compiled pattern is cached for performance.
	 *
	 * @param searchString the regex pattern to search for
	 * @param sql the SQL string to search in
	 * @param flags Pattern flags (e.g. CASE_INSENSITIVE)
	 * @return true if the pattern is found in the SQL
	 */
	private static boolean patternExistsInSql(String searchString, String sql, int flags) {
    	Pattern pattern = getExistencePattern(searchString, flags);
    	return pattern.matcher(sql).find();
	}

	/**
	 * Gets or compiles a combo-pattern regex: {@code "(A.*?B)"} (FORWARD) or {@code "(B.*?A)"} (BACKWARD).
	 * The compiled pattern is cached for reuse.
	 *
	 * @param primarySearchString Search String A
	 * @param secondarySearchString Search String B
	 * @param flags Pattern flags
	 * @param direction Search direction (FORWARD or BACKWARD)
	 * @return the compiled Pattern (cached or newly compiled)
	 */
	private static Pattern getComboPattern(String primarySearchString, String secondarySearchString, int flags, Direction direction) {
		PatternKey key = new PatternKey(primarySearchString, secondarySearchString, flags, direction, false);
    	return PATTERN_CACHE.computeIfAbsent(key, k -> {
    		// A and B are inserted as raw regex text without grouping, so a top-level "|" in
    		// either applies to the whole combined expression. Group 1 is always the outer wrapper
    		// because its parenthesis comes first, so capturing groups inside A or B never shift
    		// it. For example, FORWARD with A="DROP" and B="TABLE" builds "(DROP.*?TABLE)", and
    		// BACKWARD builds "(TABLE.*?DROP)". With DOTALL from getFlags, the lazy ".*?" may span
    		// lines.
    		String patternStr = k.direction == Direction.FORWARD
    				? "(" + k.primary + ".*?" + k.secondary + ")"
    				: "(" + k.secondary + ".*?" + k.primary + ")";
    		return Pattern.compile(patternStr, k.flags);
    	});
	}

	/**
	 * Builds the failure message by performing the PATTERN_A, PATTERN_B and CHANGESET replacements on the message template
	 *
	 * @param messageTemplate The message template set by the check
	 * @param primarySearchString Search String A from the checks-settings.conf entry for this check
	 * @param secondarySearchString Search String B from the checks-settings.conf entry for this check
	 * @param changeSet The changeSet where the rule failure will be reported
	 * @return The combined failure message
	 */
	private String getFailureMessage(String messageTemplate, String primarySearchString, String secondarySearchString, ChangeSet changeSet) {
		// The replacements are literal text, not regex. The <CHANGESET> marker takes the changeset
		// id.
		return messageTemplate
				.replace("<" + DynamicRuleParameterEnum.PATTERN_A + ">", primarySearchString)
				.replace("<" + DynamicRuleParameterEnum.PATTERN_B + ">", secondarySearchString)
				.replace("<CHANGESET>", changeSet.getId());
	}

	/**
	 * Gets the value of the case sensitive parameter from the dynamic rule. If the rule does not supply a value,
	 * the parameter's default value is used.
	 *
	 * @param dynamicRule The dynamic rule whose caseSensitive parameter value is to be evaluated
	 * @return Returns the case sensitive parameter for the rule
	 */
	protected Boolean getCaseSensitiveParam(DynamicRule dynamicRule) {
		// The rule's own value wins only when it is non-null.
		Boolean caseSensitive = (Boolean) DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;
		if(dynamicRule.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE) != null) {
			caseSensitive = (Boolean) dynamicRule.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE);
		}
		return caseSensitive;
	}

	/**
	 * Gets the SQL text for a Change object using
	 * {@link SqlContentUtil#getSql(Change, Database, boolean)}.
	 *
	 * @param change        The Change from which to get the SQL
	 * @param database       The database used for SQL generation
	 * @param stripComments Whether to remove comments from the SQL text
	 * @return The SQL text for the Change, or null if it cannot be determined
	 */
	protected String getSql(Change change, Database database, boolean stripComments) {
		return SqlContentUtil.getSql(change, database, stripComments);
	}

	/**
	 * Priority for ordering among dynamic forecast rules.
	 *
	 * @return 65 by default
	 */
	@Override
	public int getPriority() {
		return 65;
	}

	/**
	 * Builds the Pattern flags based on case sensitivity.
	 * @param caseSensitive whether the check should be case-sensitive
	 * @return Pattern flags
	 */
	protected int getFlags(boolean caseSensitive) {
		// MULTILINE lets ^ and $ in user patterns match at each line, and DOTALL lets "." cross
		// line breaks.
		int flags = Pattern.MULTILINE | Pattern.DOTALL;
		if (!caseSensitive) {
			flags = flags | Pattern.CASE_INSENSITIVE;
		}
		return flags;
	}

	/**
	 * Checks if the SQL statement is a bulk data load that should be skipped for performance.
	 * This includes single-row INSERT/UPDATE statements with large VALUES clauses that were
	 * not split into multiple statements by InsertSplitUtils (because they contain one row or
	 * are not actual INSERT statements).
	 *
	 * @param sql the SQL statement
	 * @return true if this appears to be a bulk data load statement
	 */
	private static boolean isBulkDataLoad(String sql) {
		// The length check comes first so the DOTALL regex never runs on short SQL. The threshold
		// is 51200 characters, because length() counts chars, not bytes.
		if (sql == null || sql.length() < BULK_DATA_THRESHOLD_BYTES) {
			return false;
		}

		// Check if this is an INSERT/UPDATE with VALUES and large size
		// Multi-value inserts are handled by InsertSplitUtils, so this catches
		// single-row large inserts or unusual syntax
		return BULK_DATA_PATTERN.matcher(sql).find();
	}

	/**
	 * Checks if the skip bulk data optimization is enabled via checks settings.
	 * @return true if bulk data should be skipped, false otherwise
	 */
	private static boolean isSkipBulkDataEnabled() {
		// A scope value that is absent is treated as disabled.
		Boolean skipBulkData = Scope.getCurrentScope().get("checksRunSkipBulkData", Boolean.class);
		return skipBulkData != null && skipBulkData;
	}

	/**
	 * Method which executes the different implementations of forward and backward searching for patterns
	 * within the SQL of a change.
	 *
	 * @param change The Change which contains the SQL to inspect
	 * @param database The liquibase Database object - used for SQL generation for Change types which do
	 *                 not contain explicit SQL
	 * @param primarySearchString Search String A from the checks-settings.conf entry for this check
	 * @param secondarySearchString Search String B from the checks-settings.conf entry for this check
	 * @param stripComments Whether to remove comments from the SQL text.
	 * @param caseSensitive Whether the check is case sensitive.
	 * @param direction The search order - forward or backward.
	 * @param shouldExist whether the A and B strings should exist within the change.  This is required for check
	 *      to pass (no failure message will be reported).
	 * @return MatcherContext object containing results and sql query text.
	 */
	protected MatcherContext doCheck(Change change, Database database, String primarySearchString,
					 String secondarySearchString, boolean stripComments, boolean caseSensitive, Direction direction, boolean shouldExist)
			throws IllegalStateException  {
		MatcherContext matcherContext = new MatcherContext();
		String sql = getSql(change, database, stripComments);
		if (sql == null) {
			// A null SQL means the change type yields no text, and it is never treated as a match.
			return matcherContext; // Return empty context for unsupported changes
		}

		// Split multi-value INSERT statements into individual parts for better pattern matching
		// This ensures patterns like "GUEST" in "VALUES (...), (label => 'GUEST', ...), (...)"
		// can be found even when they're in different portions of a large INSERT
		InsertSplitUtils.InsertSplitResult splitResult = InsertSplitUtils.splitMultiValueInsert(sql, 0);

		// Splitting runs before the bulk-data skip, so a large multi-row INSERT is still scanned
		// tuple by tuple even when skipping is enabled.
		if (splitResult != null) {
			// INSERT was successfully split - use multi-part matching
			Scope.getCurrentScope().getLog(AbstractRegexHelperCheck.class)
					.fine("Splitting multi-value INSERT into " + splitResult.valueTuples.size() +
							" individual statements for pattern matching");
			return doCheckSplitInsert(sql, splitResult, primarySearchString, secondarySearchString,
					caseSensitive, direction, shouldExist);
		}

		// INSERT splitting failed - check if this is a large single-row insert/update to skip
		if (isSkipBulkDataEnabled() && isBulkDataLoad(sql)) {
			Scope.getCurrentScope().getLog(AbstractRegexHelperCheck.class)
					.info("Skipping bulk data load statement (" + sql.length() +
							" bytes) for performance");
			// The empty context means a skipped statement never reports a failure, whatever
			// shouldExist is.
			return matcherContext; // No match - skip scanning
		}

		// Not a splittable INSERT and not skipped bulk data - standard pattern matching
	    int flags = getFlags(caseSensitive);
	    // The existence checks act as cheap prefilters, so the combo pattern only runs when both A
	    // and B occur somewhere in the SQL. When A is absent, the context comes back untouched.
	    if (!patternExistsInSql(primarySearchString, sql, flags)) {
	    	return matcherContext;
	    } else if (!patternExistsInSql(secondarySearchString, sql, flags)){
	    	if (!shouldExist) {
	    		matcherContext.matchResult = true;
	    	}
	    	return matcherContext;
	    } else {
			Pattern pattern = getComboPattern(primarySearchString, secondarySearchString, flags, direction);
			Matcher matcher = pattern.matcher(sql);
			boolean found = matcher.find();
			// A true matchResult is what makes doEvaluate record a failure. It is true when the
			// found result agrees with shouldExist: shouldExist with a combo found, or not
			// shouldExist with none found.
			matcherContext.matchResult = (shouldExist && found) || (!shouldExist && !found);
	    	if (found) {
				matcherContext.start = matcher.start(1);
				matcherContext.end = matcher.end(1);
				matcherContext.sqlText = sql;
			}
	    	return matcherContext;
	    }
	}

	/**
	 * Performs pattern matching on a split INSERT statement by checking each part separately.
	 * A match is found if ANY part (prefix or any value tuple) matches the patterns.
	 *
	 * @param originalSql The original SQL query string
	 * @param splitResult The split INSERT result containing prefix and value tuples
	 * @param primarySearchString First search pattern (regex)
	 * @param secondarySearchString Second search pattern (regex)
	 * @param caseSensitive Whether pattern matching is case sensitive
	 * @param direction Search direction (forward/backward)
	 * @param shouldExist Whether patterns should exist for success
	 * @return MatcherContext with match results
	 */
	private MatcherContext doCheckSplitInsert(String originalSql, InsertSplitUtils.InsertSplitResult splitResult,
	                                          String primarySearchString, String secondarySearchString,
	                                          boolean caseSensitive, Direction direction, boolean shouldExist) {
		MatcherContext matcherContext = new MatcherContext();
		int flags = getFlags(caseSensitive);
		Pattern primaryPattern = getExistencePattern(primarySearchString, flags);
		Pattern comboPattern = getComboPattern(primarySearchString, secondarySearchString, flags, direction);

		// Check the prefix (INSERT INTO table (columns)) for patterns
		if (primaryPattern.matcher(splitResult.insertPrefix).find()) {
			Matcher matcher = comboPattern.matcher(splitResult.insertPrefix);
			boolean found = matcher.find();
			if ((shouldExist && found) || (!shouldExist && !found)) {
				matcherContext.matchResult = true;
				if (found) {
					matcherContext.start = matcher.start(1);
					matcherContext.end = matcher.end(1);
					matcherContext.sqlText = originalSql;
				}
				return matcherContext;
			}
		}

		// Check each VALUES tuple for patterns
		for (int i = 0; i < splitResult.valueTuples.size(); i++) {
			String tuple = splitResult.valueTuples.get(i);
			// tuplePositions is read by the same index as valueTuples, so both lists must have the
			// same order and length.
			int tupleOffset = splitResult.tuplePositions.get(i);

			// Each part is matched on its own, so an A in one tuple and a B in a later tuple never
			// form a combo. Parts without A are skipped.
			if (primaryPattern.matcher(tuple).find()) {
				Matcher matcher = comboPattern.matcher(tuple);
				boolean found = matcher.find();

				// The first qualifying part decides the result. With shouldExist false, that is
				// the first part holding A but lacking the combo.
				if ((shouldExist && found) || (!shouldExist && !found)) {
					matcherContext.matchResult = true;
					if (found) {
						// Adjust positions to account for tuple offset in original SQL
						matcherContext.start = tupleOffset + matcher.start(1);
						matcherContext.end = tupleOffset + matcher.end(1);
						matcherContext.sqlText = originalSql;
					}
					return matcherContext;
				}
			}
		}

		// No part decided the result, so nothing is reported, as for SQL without pattern A.
		return matcherContext;
	}

	/**
	 * Processes a list of changes to check the SQL text for the specified patterns using the supplied direction parameter.
	 * Failure messages are added to the changeSet for each Change which fails the check.
	 * @param changes List of SQL changes extracted from the changeSet
	 * @param changeSet The liquibase ChangeSet being checked
	 * @param dynamicRule The dynamic rule which was converted from the checks-settings.conf file
	 * @param database The liquibase database object
	 * @param isRollback Whether this is a rollback predictive eval
	 * @param direction The direction to search for the patterns
	 * @param shouldExist whether the A and B strings should exist if the check is successful (no failure message reported)
	 * @return the result of {@code returnAtEndOfRule} for the changeSet
	 */
	protected boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule,
								 Database database, boolean isRollback, Direction direction, boolean shouldExist) {
		DynamicRuleParameter primarySearchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATTERN_A);
		DynamicRuleParameter secondarySearchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATTERN_B);
		DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);

		// When a required parameter is missing, one failure is recorded for the whole changeSet
		// and no change is scanned.
		if (primarySearchStringParam == null || secondarySearchStringParam == null || messageParam == null) {
			addFailureRuleIteration(changeSet,
					"This check requires manual intervention to update the checks-settings file," +
							" which will need to be integrated into your source control by an " +
							"authorized user." +
							" Please run \"liquibase checks customize --checkname=" +
							dynamicRule.getShortName() +
							" --auto-update=on\" and accept the default values to enable liquibase" +
							" to make the changes. To suppress this message, disable this check.",
					dynamicRule, isRollback);
			return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
		} else {
			DynamicRuleParameter stripCommentsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.STRIP_COMMENTS);
			// STRIP_COMMENTS is required here. A missing entry throws instead of producing the
			// customize message above.
			Objects.requireNonNull(stripCommentsParam);
			String primarySearchString = (String) primarySearchStringParam.getValue();
			String secondarySearchString = (String) secondarySearchStringParam.getValue();
			String messageTemplate = (String) messageParam.getValue();
			// Both flags are unboxed in doCheck, so a null value fails there.
			Boolean stripComments = (Boolean) stripCommentsParam.getValue();
			Boolean caseSensitive = getCaseSensitiveParam(dynamicRule);

			for(Change change : changes) {
				try {
					// An IllegalStateException from SQL generation is caught per change, so the
					// remaining changes are still checked. This failure call does not pass
					// isRollback.
					MatcherContext matcherContext = doCheck(change, database, primarySearchString, secondarySearchString, stripComments, caseSensitive, direction, shouldExist);
					if (matcherContext.matchResult) {
						addFailureRuleIteration(changeSet, change,
								getFailureMessage(messageTemplate, primarySearchString, secondarySearchString, changeSet),
								dynamicRule, isRollback, matcherContext);
					}
				} catch (IllegalStateException ise) {
					//So we don't throw this exception
					Scope.getCurrentScope().getLog(AbstractRegexHelperCheck.class).
							info("Error generating SQL for change '"+change.getDescription()+"': "+ise.getMessage());
					// Provide a user-friendly error message
					addFailureRuleIteration(changeSet, change,
							"Unable to generate SQL for change '" + change.getDescription() +
									"'. Checks executed against the H2 database for this object type are not available.",
							dynamicRule);
				}
			}

			return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
		}
	}

	/**
	 * Not supported by this class.
	 */
	@Override
	public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
		// Evaluation goes through doEvaluate, so these entry points are not used by this
		// hierarchy.
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this class.
	 */
	@Override
	public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetRuleCaches() {
		super.resetRuleCaches();
		// The cache is static, so clearing it drops patterns for every subclass, not just this
		// rule.
		PATTERN_CACHE.clear();
	}

	/**
	 * Builds the list of parameters for the forecast rule.
	 * The Message default value comes from the getDefaultValueForMessage method.
	 * @return the rule parameters
	 */
	@Override
	public final List<RuleParameter<?>> getParameters() {
		// This method is final, so every subclass exposes the same five parameters. Only the
		// message default varies, through getDefaultValueForMessage.
		return Arrays.asList(
				new RuleParameter<>(DynamicRuleParameterEnum.PATTERN_A),
				new RuleParameter<>(DynamicRuleParameterEnum.PATTERN_B),
				new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE),
				new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, getDefaultValueForMessage(), false),
				new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS)
				);
	}

	/**
	 * The default failure message for this check.
	 * @return the default message
	 */
	public abstract String getDefaultValueForMessage();
}
