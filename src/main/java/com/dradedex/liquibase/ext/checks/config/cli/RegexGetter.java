/*
 * Checks that user input compiles as a Java regular expression; a syntax error gives false instead
 * of an exception.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads a regular expression typed by a user.
 */
public class RegexGetter {

    /**
     * @return true when the value compiles as a Java regular expression
     */
    public Boolean validate(String value) {
        try {
            // The compiled pattern is thrown away, because only whether it compiles matters.
            Pattern.compile(value);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
