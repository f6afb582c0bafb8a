/*
 * Recognises a multi-row INSERT and splits it into the text up to VALUES and one string per
 * parenthesised tuple. Each tuple's start position is shifted by an offset the caller passes. The
 * scan works character by character: a quote is skipped by jumping to the next quote of the same
 * kind, parentheses are counted for depth, and a VALUES keyword counts only at depth zero outside
 * quotes. Any shape the scan cannot account for, such as an unclosed tuple or trailing text, gives
 * null instead of a partial split.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits {@code INSERT ... VALUES (...), (...)} into its prefix and its value tuples, so that each
 * tuple can be searched on its own.
 */
public class InsertSplitUtils {

    private static final Pattern INSERT_START = Pattern.compile("^\\s*INSERT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern VALUES_KEYWORD = Pattern.compile("\\bVALUES\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The parts of a multi-row INSERT. The prefix runs up to and including VALUES; each tuple is the
     * text from its opening to its closing parenthesis, and its position is where it starts in the
     * caller's text plus the offset the caller passed.
     */
    public static class InsertSplitResult {
        public final String insertPrefix;
        public final List<String> valueTuples;
        public final List<Integer> tuplePositions;

        InsertSplitResult(String insertPrefix, List<String> valueTuples, List<Integer> tuplePositions) {
            this.insertPrefix = insertPrefix;
            this.valueTuples = valueTuples;
            this.tuplePositions = tuplePositions;
        }
    }

    public static boolean hasMultipleValuesSets(String statement) {
        // An offset of 0 is enough, because only whether a split exists is used.
        return splitMultiValueInsert(statement, 0) != null;
    }

    /**
     * @return the split statement, or null unless it is an INSERT whose VALUES are two or more tuples
     * followed by nothing but white space and semicolons
     */
    public static InsertSplitResult splitMultiValueInsert(String statement, int statementOffset) {
        // The INSERT test is anchored at the start, so leading white space is allowed but any
        // other leading text makes the statement not qualify.
        if (statement == null || !INSERT_START.matcher(statement).find()) {
            return null;
        }
        // A VALUES inside parentheses, such as in a subquery, or inside quoted text is passed
        // over.
        int valuesEnd = findValuesKeywordEnd(statement);
        if (valuesEnd < 0) {
            return null;
        }
        List<String> tuples = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        int i = skipWhitespace(statement, valuesEnd);
        // Each pass takes one tuple and the comma after it. If anything other than '(' follows a
        // comma, the loop ends and that text is left for the trailing check.
        while (i < statement.length() && statement.charAt(i) == '(') {
            int close = findClosingParenthesis(statement, i);
            if (close < 0) {
                return null;
            }
            tuples.add(statement.substring(i, close + 1));
            // For "INSERT INTO t VALUES (1), (2);" with offset 100, the tuples are "(1)" at 121
            // and "(2)" at 126.
            positions.add(statementOffset + i);
            i = skipWhitespace(statement, close + 1);
            if (i < statement.length() && statement.charAt(i) == ',') {
                i = skipWhitespace(statement, i + 1);
            } else {
                break;
            }
        }
        // Only white space and semicolons may follow the last tuple, so any further clause after
        // the tuples makes the result null.
        for (; i < statement.length(); i++) {
            char c = statement.charAt(i);
            if (!Character.isWhitespace(c) && c != ';') {
                return null;
            }
        }
        // A single tuple also gives null, since there is nothing to split.
        if (tuples.size() < 2) {
            return null;
        }
        // The prefix ends right after VALUES and leaves out the white space before the first
        // tuple; in the example above it is "INSERT INTO t VALUES".
        return new InsertSplitResult(statement.substring(0, valuesEnd), tuples, positions);
    }

    /** The end of the first VALUES keyword outside quotes and parentheses, or -1. */
    private static int findValuesKeywordEnd(String sql) {
        Matcher matcher = VALUES_KEYWORD.matcher(sql);
        while (matcher.find()) {
            // Inside quotes depthAt gives -1, which is not 0, so a quoted VALUES is skipped.
            if (depthAt(sql, matcher.start()) == 0) {
                return matcher.end();
            }
        }
        return -1;
    }

    /** The parenthesis depth at a position, or -1 inside a quoted string. */
    private static int depthAt(String sql, int position) {
        int depth = 0;
        for (int i = 0; i < position; i++) {
            char c = sql.charAt(i);
            // A quote jumps to the next quote of the same kind, so a doubled quote inside a string
            // reads as a close and a reopen.
            if (c == '\'' || c == '"') {
                i = sql.indexOf(c, i + 1);
                // A string still open at the position means the position lies inside it.
                if (i < 0 || i >= position) {
                    return -1;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        return depth;
    }

    /** The index of the parenthesis closing the one at {@code open}, quotes and nesting respected, or -1. */
    private static int findClosingParenthesis(String sql, int open) {
        int depth = 0;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                // A doubled quote inside a string closes and reopens it, which this skip handles too.
                i = sql.indexOf(c, i + 1);
                // An unclosed quote ends the search with -1.
                if (i < 0) {
                    return -1;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int skipWhitespace(String sql, int i) {
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i;
    }
}
