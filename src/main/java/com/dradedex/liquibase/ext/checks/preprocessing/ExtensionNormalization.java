/*
 * Records where characters were inserted into a value. Positions in the rewritten value map back
 * to the original by subtracting the inserted characters that lie before each position.
 */
package com.dradedex.liquibase.ext.checks.preprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * The characters inserted into a value to write out an extension, such as the dash of a ZIP+4 code, so
 * that positions in the processed value can be mapped back to the original one.
 */
public class ExtensionNormalization {
    /** Positions in the processed value of the inserted characters, in increasing order. */
    private final List<Integer> insertedPositions = new ArrayList<>();

    /**
     * The preprocessor passes the builder's length just before it appends the inserted character,
     * so each entry is that character's own index.
     */
    void addInsertedPosition(int processedPosition) {
        insertedPositions.add(processedPosition);
    }

    public boolean hasTransformations() {
        return !insertedPositions.isEmpty();
    }

    /**
     * @return the start and the end (exclusive) in the original value of the span start-end of the processed value
     */
    public int[] mapToOriginalPositions(int start, int end) {
        return new int[]{mapToOriginal(start), mapToOriginal(end)};
    }

    private int mapToOriginal(int processedPosition) {
        int inserted = 0;
        for (int insertedPosition : insertedPositions) {
            // The comparison is strict: with a dash inserted at 5 in "12345-6789", position 5 maps
            // to 5 and position 10 maps to 9. The span 0-10 therefore maps to 0-9 in "123456789".
            if (insertedPosition < processedPosition) {
                inserted++;
            }
        }
        return processedPosition - inserted;
    }
}
