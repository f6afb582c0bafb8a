/*
 * Prepares a value for detection by inserting a dash into undashed nine-digit ZIP codes, but only
 * when ZIP_CODE is among the selected identifiers. Each inserted position is recorded in an
 * ExtensionNormalization, so match positions can be mapped back to the original value.
 */
package com.dradedex.liquibase.ext.checks.preprocessing;

import com.dradedex.liquibase.ext.checks.config.IdentifierEnum;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a value before detection as the selected identifiers need. The one rewrite: with ZIP_CODE
 * selected, nine bare digits are a ZIP+4 code without its dash, and the dash is inserted.
 */
public class IdentifierPreprocessorRegistry {

    /**
     * The word boundaries stop a nine-digit window from matching inside a longer run of digits, so
     * ten digits in a row are left alone.
     */
    private static final Pattern ZIP_CODE_WITHOUT_DASH = Pattern.compile("\\b(\\d{5})(\\d{4})\\b");

    /**
     * @return the processed value; the value itself and a null normalization when nothing was rewritten
     */
    public IdentifierPreprocessingResult preprocessValue(String value, Set<IdentifierEnum> identifiers) {
        if (value == null || !identifiers.contains(IdentifierEnum.ZIP_CODE)) {
            return new IdentifierPreprocessingResult(value, null);
        }
        ExtensionNormalization normalization = new ExtensionNormalization();
        StringBuilder processed = new StringBuilder();
        Matcher matcher = ZIP_CODE_WITHOUT_DASH.matcher(value);
        int copied = 0;
        while (matcher.find()) {
            // Copies up to the end of the first five digits, records the dash's index and then
            // appends it. For example, "a 123456789" records 7 and becomes "a 12345-6789".
            processed.append(value, copied, matcher.end(1));
            normalization.addInsertedPosition(processed.length());
            processed.append('-').append(matcher.group(2));
            copied = matcher.end();
        }
        // With no match, the original string is returned and the trailing copy is skipped.
        if (!normalization.hasTransformations()) {
            return new IdentifierPreprocessingResult(value, null);
        }
        processed.append(value.substring(copied));
        return new IdentifierPreprocessingResult(processed.toString(), normalization);
    }
}
