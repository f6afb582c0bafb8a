/*
 * Pairs the text given to the detector with the record of inserted characters that maps match
 * positions back; the record is null when nothing was inserted.
 */
package com.dradedex.liquibase.ext.checks.preprocessing;

/**
 * A value as the detector is to see it, with the way back to the original positions.
 */
public class IdentifierPreprocessingResult {
    public final String processedValue;
    /** Null when the value was not changed. */
    public final ExtensionNormalization normalization;

    public IdentifierPreprocessingResult(String processedValue, ExtensionNormalization normalization) {
        this.processedValue = processedValue;
        this.normalization = normalization;
    }
}
