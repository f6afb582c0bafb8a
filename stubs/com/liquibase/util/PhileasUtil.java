// A plain stand-in for com.liquibase.util.PhileasUtil, which is not published, written for this project: it finds
// the identifiers of a policy with regular expressions, a Luhn test and small name lists.
package com.liquibase.util;

import ai.philterd.phileas.model.configuration.PhileasConfiguration;
import ai.philterd.phileas.model.objects.Explanation;
import ai.philterd.phileas.model.objects.FilterType;
import ai.philterd.phileas.model.objects.Span;
import ai.philterd.phileas.model.policy.Policy;
import ai.philterd.phileas.model.responses.FilterResponse;

import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters a text with a policy: finds a span for each match of an identifier the policy holds, drops the spans
 * whose whole text an ignored pattern matches, and replaces the others by {@code {{{REDACTED-<type>}}}}.
 */
public final class PhileasUtil {

    private static final String MONTHS = "January|February|March|April|May|June|July|August|September|October|November|December";

    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern ZIP_CODE = Pattern.compile("\\b\\d{5}(?:-\\d{4})?\\b");
    private static final Pattern CREDIT_CARD = Pattern.compile("\\b\\d{13,19}\\b");
    private static final Pattern DATE = Pattern.compile("\\b(?:\\d{4}-\\d{1,2}-\\d{1,2}|\\d{1,2}-\\d{1,2}-\\d{4}|\\d{1,2}/\\d{1,2}/\\d{4}|(?:" + MONTHS + ")\\s+\\d{1,2},\\s+\\d{4})\\b");
    private static final Pattern IBAN_CODE = Pattern.compile("\\b[A-Z]{2}\\d{2}[A-Z0-9]{11,30}\\b");
    private static final Pattern IBAN_CODE_WITH_SPACES = Pattern.compile("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]){11,30}\\b");
    private static final Pattern DRIVERS_LICENSE_NUMBER = Pattern.compile("\\b[A-Z]\\d{7}\\b");
    private static final Pattern FIRST_NAME = names("james|john|robert|michael|william|david|richard|joseph|thomas|charles"
            + "|mary|patricia|jennifer|linda|elizabeth|barbara|susan|jessica|sarah|karen|jane|emily|anna|maria|austin|madison");
    private static final Pattern SURNAME = names("smith|johnson|williams|brown|jones|garcia|miller|davis|rodriguez|martinez"
            + "|wilson|anderson|taylor|thomas|moore|jackson|martin|lee|thompson|white|doe");
    private static final Pattern COUNTY = names("los angeles|cook|harris|maricopa|san diego|orange|miami-dade|dallas|kings"
            + "|riverside|queens|clark|king|tarrant|bexar|wayne|travis|fulton|jefferson|franklin");

    private static final DateTimeFormatter[] DATE_FORMATS = {
        DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("M-d-uuuu").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("M/d/uuuu").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.US).withResolverStyle(ResolverStyle.STRICT)
    };

    private PhileasUtil() {
    }

    public static FilterResponse getFilterResponse(String text, PhileasConfiguration configuration, Policy policy) {
        List<Span> identifiedSpans = new ArrayList<>();
        for (Map.Entry<String, JsonElement> identifier : policy.getIdentifiers().entrySet()) {
            JsonElement options = identifier.getValue();
            switch (identifier.getKey()) {
                case "emailAddress":
                    find(text, EMAIL_ADDRESS, FilterType.EMAIL_ADDRESS, identifiedSpans);
                    break;
                case "zipCode":
                    find(text, ZIP_CODE, FilterType.ZIP_CODE, identifiedSpans);
                    break;
                case "creditCard":
                    for (Span span : find(text, CREDIT_CARD, FilterType.CREDIT_CARD, new ArrayList<>())) {
                        if (!isSet(options, "onlyValidCreditCardNumbers") || passesLuhn(span.getText())) {
                            identifiedSpans.add(span);
                        }
                    }
                    break;
                case "date":
                    for (Span span : find(text, DATE, FilterType.DATE, new ArrayList<>())) {
                        if (!isSet(options, "onlyValidDates") || parses(span.getText())) {
                            identifiedSpans.add(span);
                        }
                    }
                    break;
                case "ibanCode":
                    find(text, isSet(options, "allowSpaces") ? IBAN_CODE_WITH_SPACES : IBAN_CODE, FilterType.IBAN_CODE, identifiedSpans);
                    break;
                case "identifiers":
                    for (JsonElement custom : options.getAsJsonArray()) {
                        JsonElement pattern = custom.getAsJsonObject().get("pattern");
                        if (pattern != null) {
                            find(text, Pattern.compile(pattern.getAsString()), FilterType.IDENTIFIER, identifiedSpans);
                        }
                    }
                    break;
                case "firstName":
                    find(text, FIRST_NAME, FilterType.FIRST_NAME, identifiedSpans);
                    break;
                case "surname":
                    find(text, SURNAME, FilterType.SURNAME, identifiedSpans);
                    break;
                case "county":
                    find(text, COUNTY, FilterType.COUNTY, identifiedSpans);
                    break;
                case "driversLicense":
                    find(text, DRIVERS_LICENSE_NUMBER, FilterType.DRIVERS_LICENSE_NUMBER, identifiedSpans);
                    break;
                default:
                    break;
            }
        }

        // Spans in text order, the longer first where two start together; a span overlapping a kept one is dropped.
        identifiedSpans.sort(Comparator.comparingInt(Span::getCharacterStart)
                .thenComparing(Comparator.comparingInt(Span::getCharacterEnd).reversed()));
        List<Span> appliedSpans = new ArrayList<>();
        StringBuilder filteredText = new StringBuilder();
        int copied = 0;
        for (Span span : identifiedSpans) {
            if (span.getCharacterStart() < copied || isIgnored(span.getText(), policy)) {
                continue;
            }
            appliedSpans.add(span);
            filteredText.append(text, copied, span.getCharacterStart()).append(span.getReplacement());
            copied = span.getCharacterEnd();
        }
        filteredText.append(text.substring(copied));

        return new FilterResponse(filteredText.toString(), "default", "document", 0,
                new Explanation(appliedSpans, identifiedSpans), Collections.emptyMap());
    }

    private static Pattern names(String names) {
        return Pattern.compile("(?i)\\b(?:" + names + ")\\b");
    }

    private static List<Span> find(String text, Pattern pattern, FilterType filterType, List<Span> spans) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            spans.add(Span.make(matcher.start(), matcher.end(), filterType, "default", "document", 1.0,
                    matcher.group(), "{{{REDACTED-" + filterType + "}}}", "", false, true, new String[0], 0));
        }
        return spans;
    }

    private static boolean isSet(JsonElement options, String option) {
        return options.isJsonObject() && options.getAsJsonObject().has(option)
                && options.getAsJsonObject().get(option).getAsBoolean();
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean parses(String date) {
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                LocalDate.parse(date, format);
                return true;
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        return false;
    }

    private static boolean isIgnored(String spanText, Policy policy) {
        for (Policy.IgnoredPattern ignoredPattern : policy.getIgnoredPatterns()) {
            if (Pattern.compile(ignoredPattern.getPattern()).matcher(spanText).matches()) {
                return true;
            }
        }
        return false;
    }
}
