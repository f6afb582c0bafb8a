/*
 * A mutable record of a match outcome with its start, end and searched SQL; it has no constructor,
 * and callers set the fields directly.
 */
package com.dradedex.liquibase.ext.checks.config.model;

/**
 * The outcome of one pattern search: whether it counts as a match, and where the match lies in the
 * SQL that was searched.
 */
public class MatcherContext {
    public boolean matchResult;
    public int start;
    public int end;
    public String sqlText;
}
