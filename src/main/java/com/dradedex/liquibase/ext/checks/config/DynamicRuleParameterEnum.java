/*
 * Holds every check parameter as a constant carrying its type, default, regex flag, list element
 * enum and prompt description. Every constructor passes these on to the full five-argument one.
 * The settings reader and the customize prompts both call convert to turn text or YAML values into
 * the parameter's type. The prompts then call validate for the regex and list checks that the type
 * alone cannot express.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.cli.RegexGetter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;

import java.util.Locale;

/**
 * Every parameter a check can have: its type, its default and what the prompt asks. The name is what
 * the settings file and the message placeholders use. Lists are comma-separated strings whose
 * elements are names of {@code listOf}; a {@code regex} parameter holds a regular expression.
 */
public enum DynamicRuleParameterEnum {
    /**
     * The true argument marks the value as a regular expression, which validate checks.
     */
    SEARCH_STRING(String.class, "DROP\\s+TABLE", true, "the regular expression to search for"),
    MESSAGE(String.class, null, "the message reported when the check fails"),
    STRIP_COMMENTS(Boolean.class, false, "whether to strip comments before searching"),
    PATH_FILTER_REGEX(String.class, null, true, "a regular expression the changelog path must match"),
    /**
     * A null boolean default is allowed; per the description, empty means the search goes by size.
     */
    SPLIT_STATEMENTS(Boolean.class, null, "whether to search statement by statement (empty: by size)"),
    PATTERN_A(String.class, "DROP", true, "the regular expression of pattern A"),
    PATTERN_B(String.class, "TABLE", true, "the regular expression of pattern B"),
    CASE_SENSITIVE(Boolean.class, true, "whether the search is case-sensitive"),
    OPERATOR(OperatorEnum.class, OperatorEnum.STARTS_WITH, "the operator to compare with"),
    CONSTRAINT_OPERATOR(ConstraintOperatorEnum.class, ConstraintOperatorEnum.ALL, "the operator for table and column names"),
    TABLE_NAME(String.class, null, "the table name to compare"),
    COLUMN_NAME(String.class, null, "the column names to compare, comma-separated"),
    /**
     * A list parameter is stored as a comma-separated String, and listOf names the enum its
     * elements must come from.
     */
    CONSTRAINT(String.class, "PRIMARY_KEY", Constraint.class, "the required constraints, comma-separated"),
    IDENTIFIERS(String.class, "EMAIL_ADDRESS,CREDIT_CARD", IdentifierEnum.class, "the identifiers to detect, comma-separated"),
    ZIP_CODE_VALIDATE(Boolean.class, true, "whether ZIP codes must be valid"),
    CREDIT_CARD_VALIDATE(Boolean.class, true, "whether credit card numbers must pass the Luhn check"),
    CREDIT_CARD_IGNORE_UNIX_TIMESTAMP(Boolean.class, false, "whether numbers that look like unix timestamps are ignored"),
    EMAIL_VALIDATE_RFC(Boolean.class, false, "whether only strictly valid email addresses count"),
    EMAIL_VALIDATE_TLD(Boolean.class, false, "whether email addresses need a known top-level domain"),
    DATE_VALIDATE(Boolean.class, true, "whether only valid dates count"),
    IBAN_ALLOW_SPACES(Boolean.class, false, "whether IBAN codes may contain spaces"),
    IDENTIFIER_PATTERN(String.class, null, true, "the regular expression of the custom identifier");

    public final Class<?> type;
    public final Object defaultValue;
    public final boolean regex;
    public final Class<? extends Enum<?>> listOf;
    public final String description;

    /**
     * The shorter constructors set regex to false and listOf to null.
     */
    DynamicRuleParameterEnum(Class<?> type, Object defaultValue, String description) {
        this(type, defaultValue, false, null, description);
    }

    DynamicRuleParameterEnum(Class<?> type, Object defaultValue, boolean regex, String description) {
        this(type, defaultValue, regex, null, description);
    }

    DynamicRuleParameterEnum(Class<?> type, Object defaultValue, Class<? extends Enum<?>> listOf, String description) {
        this(type, defaultValue, false, listOf, description);
    }

    DynamicRuleParameterEnum(Class<?> type, Object defaultValue, boolean regex, Class<? extends Enum<?>> listOf, String description) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.regex = regex;
        this.listOf = listOf;
        this.description = description;
    }

    /**
     * Converts a value read from the settings file or typed at a prompt to this parameter's type.
     *
     * @throws IllegalArgumentException when the value does not fit the type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(Object value) {
        // Null and values already of the right type pass through unchanged, so YAML booleans and
        // enum constants need no conversion.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == Boolean.class) {
            // Only true or false, in any case, are accepted; "yes" or "1" throws.
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(name() + " must be true or false, not '" + text + "'");
            }
            return Boolean.valueOf(text);
        }
        if (type.isEnum()) {
            // The text is upper-cased, so "starts_with" becomes STARTS_WITH. An unknown name
            // throws IllegalArgumentException from valueOf.
            return Enum.valueOf((Class<Enum>) type, text.toUpperCase(Locale.ROOT));
        }
        // String parameters keep the value's untrimmed text; a YAML integer 5 becomes "5".
        return value.toString();
    }

    /**
     * Checks a typed answer beyond its type: a regular expression must compile and each element of a
     * list must name a constant of {@code listOf}.
     *
     * @throws IllegalArgumentException when it does not
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void validate(String text) {
        // A regex parameter whose text RegexGetter rejects makes the prompt ask again.
        if (regex && !new RegexGetter().validate(text)) {
            throw new IllegalArgumentException(name() + " is not a valid regular expression: '" + text + "'");
        }
        if (listOf != null) {
            // The split result is discarded; the call is made so that an element naming no
            // constant of listOf throws.
            StringEnumListGetter.split(text, (Class<Enum>) (Class<?>) listOf, true);
        }
    }
}
