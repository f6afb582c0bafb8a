package com.dradedex.liquibase.ext.checks.dynamic;

import ai.philterd.phileas.model.configuration.PhileasConfiguration;
import ai.philterd.phileas.model.objects.Explanation;
import ai.philterd.phileas.model.objects.Span;
import ai.philterd.phileas.model.policy.Policy;
import ai.philterd.phileas.model.responses.FilterResponse;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.IdentifierEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.preprocessing.ExtensionNormalization;
import com.dradedex.liquibase.ext.checks.preprocessing.IdentifierPreprocessingResult;
import com.dradedex.liquibase.ext.checks.preprocessing.IdentifierPreprocessorRegistry;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.liquibase.util.PhileasUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IBANValidator;

/**
 * This check identifies PII (Personally Identifiable Information) and PHI (Protected Health Information)
 * in SQL changelog statements using Phileas.
 * <p>
 * When any selected identifier needs value extraction, the data values of INSERT and UPDATE statements
 * are extracted and analysed individually; otherwise the full SQL statement is analysed.
 * Detected spans are additionally screened for common false positives (counties, driver's license
 * numbers, IBAN codes) and violations are reported with the type of PII found and its location.
 */
public class SensitiveInfoCheck extends AbstractLiquibaseDynamicForecastRule {

    /**
     * formatMessage fills each placeholder. {file_line_info} becomes either empty or text starting
     * with a space.
     */
    private static final String DEFAULT_MESSAGE = "Policy violation: raw {filter_type} detected in {stmt_type} at statement #{statement_number}, line {line_number}, positions {start}-{end}.{file_line_info}";
    private final IdentifierPreprocessorRegistry preprocessorRegistry = new IdentifierPreprocessorRegistry();
    /**
     * Policy cache for this check instance, replaced whenever the identifier list changes.
     */
    private Policy cachedPolicy = null;
    private List<IdentifierEnum> cachedIdentifiers = null;

    /**
     * Map of identifier types to their secondary parameters.
     */
    private static final Map<IdentifierEnum, List<RuleParameter<?>>> SECONDARY_PARAMETER_MAP = createSecondaryParameterMap();

    /**
     * Built once per class. The RuleParameter instances are shared by every call that offers
     * secondary parameters.
     */
    private static Map<IdentifierEnum, List<RuleParameter<?>>> createSecondaryParameterMap() {
        Map<IdentifierEnum, List<RuleParameter<?>>> map = new HashMap<>();

        // ZIP_CODE secondary parameters
        map.put(IdentifierEnum.ZIP_CODE, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.ZIP_CODE_VALIDATE, null, null, null, true)
        ));

        // CREDIT_CARD secondary parameters
        map.put(IdentifierEnum.CREDIT_CARD, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.CREDIT_CARD_VALIDATE, null, null, null, true),
            new RuleParameter<>(DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP, null, null, null, true)
        ));

        // EMAIL_ADDRESS secondary parameters
        map.put(IdentifierEnum.EMAIL_ADDRESS, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.EMAIL_VALIDATE_RFC, null, null, null, true),
            new RuleParameter<>(DynamicRuleParameterEnum.EMAIL_VALIDATE_TLD, null, null, null, true)
        ));

        // DATE secondary parameters
        map.put(IdentifierEnum.DATE, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.DATE_VALIDATE, null, null, null, true)
        ));

        // IBAN_CODE secondary parameters
        map.put(IdentifierEnum.IBAN_CODE, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.IBAN_ALLOW_SPACES, null, null, null, true)
        ));

        // IDENTIFIER secondary parameters
        map.put(IdentifierEnum.IDENTIFIER, Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.IDENTIFIER_PATTERN, null, null, null, true)
        ));

        // Note: Names don't have secondary parameters - they use sensitivity settings only

        return map;
    }

    @Override
    public String getName() {
        return "Sensitive Info Check| PII and PHI Check";
    }

    @Override
    public String getDescription() {
        return "This check triggers when PII (Personally Identifiable Information) or PHI (Protected Health Information) are detected in changelogs or in your database. Copy this check to configure the subset of 'identifiers' you wish to detect.";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return Arrays.asList("pii", "phi", "security", "data-privacy");
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null; // Support all versions
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null; // Support all versions
    }

    @Override
    public int getPriority() {
        return 83;
    }

    @Override
    public String getShortName() {
        return "SensitiveInfoCheck";
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Only expose primary parameters in the base command definition
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.IDENTIFIERS),
                new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, DEFAULT_MESSAGE, false)
        );
    }

    /**
     * Provides secondary parameters based on the selected identifiers.
     */
    @Override
    public List<RuleParameter<?>> generateSecondaryParameters(List<DynamicRuleParameter> newParameterValues) {
        List<RuleParameter<?>> secondaryParameters = new ArrayList<>();
        
        // Only the first IDENTIFIERS entry counts. Without one, or with a null value, no secondary
        // parameters are offered.
        Optional<DynamicRuleParameter> identifiersParam = newParameterValues.stream()
            .filter(param -> param.getParameterAsEnum().equals(DynamicRuleParameterEnum.IDENTIFIERS))
            .findFirst();
        
        if (identifiersParam.isPresent() && identifiersParam.get().getValue() != null) {
            List<IdentifierEnum> selectedIdentifiers = getIdentifiersFromValue(identifiersParam.get().getValue());
            
            // Secondary parameters are appended in selection order. A repeated identifier adds its
            // parameters twice, and identifiers without an entry add none.
            for (IdentifierEnum identifier : selectedIdentifiers) {
                if (SECONDARY_PARAMETER_MAP.containsKey(identifier)) {
                    secondaryParameters.addAll(SECONDARY_PARAMETER_MAP.get(identifier));
                }
            }
        }
        
        return secondaryParameters;
    }

    /**
     * Helper method to extract identifiers from parameter value.
     */
    private List<IdentifierEnum> getIdentifiersFromValue(Object value) {
        List<IdentifierEnum> identifiers = new ArrayList<>();
        String identifiersStr = value.toString();
        // Splits on commas, trims and upper-cases each name, and keeps known names in order,
        // including duplicates. Unknown names are dropped silently. Example: " zip_code, foo
        // ,ZIP_CODE" gives [ZIP_CODE, ZIP_CODE].
        String[] identifierNames = identifiersStr.split(",");
        
        for (String identifierName : identifierNames) {
            String trimmedName = identifierName.trim();
            if (!trimmedName.isEmpty()) {
                try {
                    IdentifierEnum identifier = IdentifierEnum.valueOf(trimmedName.toUpperCase());
                    identifiers.add(identifier);
                } catch (IllegalArgumentException e) {
                    // Ignore unknown identifiers
                }
            }
        }
        
        return identifiers;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // Evaluation needs a Database to generate SQL for non-SQL changes, so this overload is
        // rejected.
        throw new UnsupportedOperationException("This method should not be called directly. Use the version with Database parameter.");
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException("SensitiveInfoCheck is a changelog-scoped check and does not operate on individual database objects.");
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        List<IdentifierEnum> identifiers = getIdentifiersFromRule(dynamicRule);
        String messageTemplate = getMessageFromRule(dynamicRule);

        // With no recognised identifiers there is nothing to build a policy from, so a failure is
        // recorded and no statement is scanned. A value made only of unknown names ends up here
        // too, because those names were dropped with a warning.
        if (identifiers.isEmpty()) {
            addFailureRuleIteration(changeSet, "No identifiers specified for SensitiveInfoCheck check in changeset: " + changeSet.getId(), dynamicRule, false);
            return returnAtEndOfRule(changeSet, dynamicRule, false);
        }

        // A missing policy resource surfaces as IOException. Any other build error, such as
        // malformed JSON or an empty resource, is reported separately. In both cases no statement
        // is checked.
        Policy policy;
        try {
            policy = getCachedPolicy(identifiers, dynamicRule);
        } catch (IOException e) {
            addFailureRuleIteration(changeSet, "Failed to load Phileas policy file: " + e.getMessage(), dynamicRule, false);
            return returnAtEndOfRule(changeSet, dynamicRule, false);
        } catch (Exception e) {
            addFailureRuleIteration(changeSet, "Failed to build Phileas policy: " + e.getMessage(), dynamicRule, false);
            return returnAtEndOfRule(changeSet, dynamicRule, false);
        }

        // Extract SQL statements from the changeset
        List<SqlWithChangeInfo> sqlWithChangeInfos = extractSqlFromChangeSetWithChangeInfo(changeSet, database);
        
        // Deduplicate SQL statements while preserving change information
        Map<String, SqlWithChangeInfo> uniqueSqlMap = new LinkedHashMap<>();
        // Statements are keyed by their trimmed text. A statement repeated within one change or
        // across changes is checked once and attributed to the first change that contains it. The
        // statement numbers in messages count these unique statements in first-seen order.
        for (SqlWithChangeInfo sqlInfo : sqlWithChangeInfos) {
            String sql = sqlInfo.sql;
            if (StringUtils.isBlank(sql)) continue;
            
            // Use Liquibase utility to process multiline SQL and handle comments properly
            String[] sqlStatements = StringUtil.processMultiLineSQL(sql, true, true, ";", changeSet);
            
            // The call above strips comments and splits on ';'. If it returns nothing, the raw
            // text is checked as one statement.
            if (sqlStatements == null || sqlStatements.length == 0) {
                // If no statements were extracted, treat the entire SQL as one statement
                sqlStatements = new String[]{sql};
            }
            
            // Add each individual statement to the unique map if not already present
            for (String individualSql : sqlStatements) {
                if (StringUtils.isNotBlank(individualSql)) {
                    String trimmedSql = individualSql.trim();
                    // The first occurrence wins, and its change supplies the file line info in the
                    // message.
                    if (!uniqueSqlMap.containsKey(trimmedSql)) {
                        uniqueSqlMap.put(trimmedSql, new SqlWithChangeInfo(trimmedSql, sqlInfo.change));
                    }
                }
            }
        }
        
        // Convert back to list of SqlWithChangeInfo
        List<SqlWithChangeInfo> uniqueSqlStatements = new ArrayList<>(uniqueSqlMap.values());

        // Determine if we need value-focused processing based on identifier type
        boolean needsValueExtraction = identifiers.stream()
            .anyMatch(IdentifierEnum::needsValueExtraction);
        
        // Check each SQL statement individually
        for (int statementIndex = 0; statementIndex < uniqueSqlStatements.size(); statementIndex++) {
            SqlWithChangeInfo sqlInfo = uniqueSqlStatements.get(statementIndex);
            String individualSql = sqlInfo.sql;
            try {
                // When any selected identifier needs value extraction, every selected identifier
                // is checked on extracted values only. Statements other than INSERT and UPDATE
                // yield no values in that mode, so they produce no detections at all.
                if (needsValueExtraction) {
                    // Generic value-based processing with position tracking
                    ValueExtractionResult extractionResult = extractSqlValuesWithPositions(individualSql);
                    List<Span> allDetectedSpans = new ArrayList<>();
                    
                    // Process each extracted value individually
                    for (ValuePosition valuePos : extractionResult.valuePositions) {
                        // Preprocess the value based on identifier requirements
                        IdentifierPreprocessingResult preprocessing = preprocessIdentifierValue(valuePos.value, new HashSet<>(identifiers));
                        String processedValue = preprocessing.processedValue;
                        // This may be null. Mapping back applies only when it reports
                        // transformations.
                        ExtensionNormalization normalization = preprocessing.normalization;
                        
                        // Apply special pre-filtering for credit card timestamp filter
                        if (identifiers.contains(IdentifierEnum.CREDIT_CARD)) {
                            // Timestamp masking runs before date masking, and both run after
                            // preprocessing, so Phileas sees the masked text. Timestamps are
                            // masked only when the timestamp parameter is explicitly true.
                            processedValue = applyUnixTimestampPreFiltering(processedValue, dynamicRule);
                        }
                        
                        // Apply pre-filtering for DATE identifiers
                        if (identifiers.contains(IdentifierEnum.DATE)) {
                            processedValue = applyDatePreFiltering(processedValue, dynamicRule);
                        }
                        
                        // Process this individual value
                        FilterResponse valueResponse = PhileasUtil.getFilterResponse(processedValue, new PhileasConfiguration(new Properties()), policy);
                        // A null response, a null explanation or no applied spans means this value
                        // contributes nothing.
                        if (valueResponse != null && valueResponse.getExplanation() != null && !valueResponse.getExplanation().appliedSpans().isEmpty()) {
                            // Apply false positive filtering before processing spans
                            List<Span> filteredSpans = filterSpansForFalsePositives(valueResponse.getExplanation().appliedSpans(), processedValue);
                            
                            // Collect spans with position mapping back to original value
                            for (Span detectedSpan : filteredSpans) {
                                // Span offsets are relative to processedValue. They are mapped
                                // back through normalization first, then shifted by the value's
                                // start in the statement, staying 0-based as formatMessage expects.
                                // Example: in INSERT INTO t VALUES('Jane') the value starts at
                                // index 22, so a span 0-4 over Jane becomes 22-26.
                                int spanStart = detectedSpan.getCharacterStart();
                                int spanEnd = detectedSpan.getCharacterEnd();
                                
                                // Map back through normalization if transformations occurred
                                if (normalization != null && normalization.hasTransformations()) {
                                    int[] originalSpanPos = normalization.mapToOriginalPositions(spanStart, spanEnd);
                                    spanStart = originalSpanPos[0];
                                    spanEnd = originalSpanPos[1];
                                }
                                
                                // Adjust span positions from cleaned to original value positions
                                int originalStart = valuePos.originalStart + spanStart;
                                int originalEnd = valuePos.originalStart + spanEnd;
                                
                                // Create adjusted span with positions in the original SQL
                                Span adjustedSpan = Span.make(
                                    originalStart,
                                    originalEnd,
                                    detectedSpan.getFilterType(),
                                    detectedSpan.getContext(),
                                    detectedSpan.getDocumentId(),
                                    detectedSpan.getConfidence(),
                                    detectedSpan.getText(),
                                    detectedSpan.getReplacement(),
                                    detectedSpan.getSalt(),
                                    detectedSpan.isIgnored(),
                                    detectedSpan.isApplied(),
                                    detectedSpan.getWindow(),
                                    detectedSpan.getPriority()
                                );
                                
                                // Stored spans are statement positions, not value offsets.
                                allDetectedSpans.add(adjustedSpan);
                            }
                        }
                    }
                    
                    // If any spans were found, create a violation with adjusted positions
                    if (!allDetectedSpans.isEmpty()) {
                        // Create synthetic FilterResponse with original SQL and adjusted spans
                        FilterResponse syntheticResponse = createSyntheticFilterResponse(individualSql, allDetectedSpans);
                        // All spans of all values in this statement go into one synthetic
                        // response, so a statement raises at most one failure. Only the first
                        // collected span is named in the message. statementIndex + 1 gives a
                        // 1-based number.
                        String formattedMessage = formatMessage(messageTemplate, syntheticResponse, individualSql, statementIndex + 1, sqlInfo.change);
                        addFailureRuleIteration(changeSet, formattedMessage, dynamicRule, false);
                    }
                } else {
                    // Traditional processing: apply preprocessing based on identifier requirements
                    IdentifierPreprocessingResult preprocessing = preprocessIdentifierValue(individualSql, new HashSet<>(identifiers));
                    String processedSql = preprocessing.processedValue;
                    
                    // Apply special pre-filtering for credit card timestamp filter
                    if (identifiers.contains(IdentifierEnum.CREDIT_CARD)) {
                        processedSql = applyUnixTimestampPreFiltering(processedSql, dynamicRule);
                    }
                    
                    // Apply pre-filtering for DATE identifiers
                    if (identifiers.contains(IdentifierEnum.DATE)) {
                        processedSql = applyDatePreFiltering(processedSql, dynamicRule);
                    }
                    
                    // A fresh configuration with empty properties is built for every Phileas call,
                    // in both paths.
                    FilterResponse response = PhileasUtil.getFilterResponse(processedSql, new PhileasConfiguration(new Properties()), policy);
                    
                    // Without value extraction, detection is judged by whether Phileas changed the
                    // text. Identical filtered text means nothing was redacted, whatever the
                    // explanation holds.
                    if (response != null && response.getFilteredText() != null && !response.getFilteredText().equals(processedSql)) {
                        // PII detected in this SQL statement - apply additional filtering for false positive reduction
                        FilterResponse filteredResponse = filterResponseForFalsePositives(response, processedSql);
                        
                        // Only report violation if there are still PII violations after filtering
                        if (filteredResponse != null && !filteredResponse.getFilteredText().equals(processedSql)) {
                            // When every span was rejected, filterResponseForFalsePositives
                            // returns the unredacted input as filtered text, so the equality check
                            // above suppresses the report. Otherwise the first remaining span is
                            // reported.
                            String formattedMessage = formatMessage(messageTemplate, filteredResponse, individualSql, statementIndex + 1, sqlInfo.change);
                            addFailureRuleIteration(changeSet, formattedMessage, dynamicRule, false);
                        }
                    }
                }
            } catch (Exception e) {
                // Log error but continue processing other statements
                Scope.getCurrentScope().getLog(getClass()).warning("Error processing SQL with Phileas: " + e.getMessage());
                // Any exception while checking one statement is recorded as a failure. The loop
                // then continues with the next statement.
                addFailureRuleIteration(changeSet, "Error processing SQL with Phileas: " + e.getMessage(), dynamicRule, false);
            }
        }

        return returnAtEndOfRule(changeSet, dynamicRule, false);
    }

    private List<IdentifierEnum> getIdentifiersFromRule(DynamicRule dynamicRule) {
        List<IdentifierEnum> identifiers = new ArrayList<>();
        
        DynamicRuleParameter identifiersParam = dynamicRule.getParameter(DynamicRuleParameterEnum.IDENTIFIERS);
        // Same parsing as getIdentifiersFromValue, except that unknown names are logged before
        // being skipped.
        if (identifiersParam != null && identifiersParam.getValue() != null) {
            String identifiersStr = identifiersParam.getValue().toString();
            String[] identifierNames = identifiersStr.split(",");
            
            for (String identifierName : identifierNames) {
                String trimmedName = identifierName.trim();
                if (!trimmedName.isEmpty()) {
                    try {
                        IdentifierEnum identifier = IdentifierEnum.valueOf(trimmedName.toUpperCase());
                        identifiers.add(identifier);
                    } catch (IllegalArgumentException e) {
                        // Skip unknown identifiers with a warning
                        Scope.getCurrentScope().getLog(getClass()).warning("Unknown identifier: " + trimmedName);
                    }
                }
            }
        }
        
        return identifiers;
    }

    private String getMessageFromRule(DynamicRule dynamicRule) {
        DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
        if (messageParam != null && messageParam.getValue() != null) {
            return messageParam.getValue().toString();
        }
        return DEFAULT_MESSAGE;
    }

    private Policy getCachedPolicy(List<IdentifierEnum> identifiers, DynamicRule dynamicRule) throws IOException {
        // The cache key is only the parsed identifier list, compared element by element in order.
        // The same identifiers in another order rebuild the policy. Secondary parameters such as
        // the pattern or the validation flags are read only while building, so changing them alone
        // reuses the cached policy.
        if (cachedPolicy != null && Objects.equals(cachedIdentifiers, identifiers)) {
            return cachedPolicy;
        }
        // If building throws, both cache fields keep their previous values.
        cachedPolicy = buildPolicyFromIdentifiers(identifiers, dynamicRule);
        // A copy is stored so that later changes to the caller's list cannot alter the cache key.
        cachedIdentifiers = new ArrayList<>(identifiers);
        return cachedPolicy;
    }

    private Policy buildPolicyFromIdentifiers(List<IdentifierEnum> identifiers, DynamicRule dynamicRule) throws IOException {
        // Load the comprehensive Phileas policy as JSON and filter to only include requested identifiers
        try (InputStream inputStream = getClass().getResourceAsStream("/policies/phileas-comprehensive-policy.json")) {
            if (inputStream == null) {
                throw new IOException("Could not find comprehensive policy file in resources");
            }
            
            // Read the policy from resources
            Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8);
            // The \A delimiter makes next() return the whole stream as one token. An empty
            // resource throws NoSuchElementException, which is reported as a build failure.
            String jsonContent = scanner.useDelimiter("\\A").next();
            scanner.close();
            
            // Parse as JSON using Gson
            Gson gson = new Gson();
            JsonObject fullPolicyJson = gson.fromJson(jsonContent, JsonObject.class);
            
            // Create a new JSON for the filtered policy  
            JsonObject filteredPolicyJson = new JsonObject();
            filteredPolicyJson.addProperty("name", "filtered-pii-detection-policy");
            
            // Extract the identifiers section
            JsonObject filteredIdentifiers = new JsonObject();
            JsonObject fullIdentifiers = fullPolicyJson.getAsJsonObject("identifiers");
            
            // Without an identifiers section in the base policy, the result has an empty
            // identifiers object.
            if (fullIdentifiers != null) {
                // Only add the identifiers that are requested in the rule
                for (IdentifierEnum identifier : identifiers) {
                    // A requested identifier missing from the base policy is skipped with a
                    // warning that lists the keys that do exist.
                    String policyKey = identifier.getPolicyKey();
                    if (fullIdentifiers.has(policyKey)) {
                        JsonElement identifierElement = fullIdentifiers.get(policyKey);
                        // Custom identifier patterns are stored as an array
                        if (identifier == IdentifierEnum.IDENTIFIER) {
                            // The IDENTIFIER entry is an array, and it goes under the key
                            // identifiers rather than under its policy key. The array comes from
                            // the JSON parsed for this build, so setting patterns on it in place
                            // affects no other build.
                            JsonArray identifiersArray = identifierElement.getAsJsonArray();
                            // Apply parameter values to the identifier-pattern
                            applyIdentifierParameters(identifiersArray, dynamicRule);
                            // Create the wrapper expected by Phileas
                            JsonObject identifiersWrapper = new JsonObject();
                            identifiersWrapper.add("identifiers", identifiersArray);
                            // Copy the wrapper's entries into the filtered identifiers
                            for (String key : identifiersWrapper.keySet()) {
                                filteredIdentifiers.add(key, identifiersWrapper.get(key));
                            }
                        } else {
                            // Other identifiers are objects. The helper deep-copies them before
                            // changing them.
                            JsonObject identifierConfig = identifierElement.getAsJsonObject();
                            // Apply parameter values to the identifier config
                            identifierConfig = applyIdentifierParameters(identifier, identifierConfig, dynamicRule);
                            filteredIdentifiers.add(policyKey, identifierConfig);
                        }
                    } else {
                        // Log warning if identifier not found
                        Scope.getCurrentScope().getLog(getClass()).warning("Identifier '" + identifier.name() + "' (policy key: '" + policyKey + "') not found in base policy configuration. Available keys: " + fullIdentifiers.keySet());
                    }
                }
            }
            
            filteredPolicyJson.add("identifiers", filteredIdentifiers);
            
            // Add the config section from the original policy
            if (fullPolicyJson.has("config")) {
                // The config section is taken as-is from the policy parsed for this build.
                filteredPolicyJson.add("config", fullPolicyJson.get("config"));
            }
            
            // Log the generated policy JSON for debugging
            Scope.getCurrentScope().getLog(getClass()).info("Generated Phileas policy JSON: " + filteredPolicyJson.toString());
            
            // Add custom ignored patterns for address filtering if needed
            JsonArray ignoredPatterns = createIgnoredPatternsForAddressFiltering(identifiers);
            // ignoredPatterns are added after the info log above, so the logged JSON never shows
            // them.
            if (!ignoredPatterns.isEmpty()) {
                filteredPolicyJson.add("ignoredPatterns", ignoredPatterns);
            }
            
            // Convert back to Policy object using Gson
            return gson.fromJson(filteredPolicyJson, Policy.class);
        }
    }

    /**
     * Apply secondary parameter values to an identifier configuration.
     * This modifies the base policy's identifier configuration based on DynamicRule parameters.
     */
    private JsonObject applyIdentifierParameters(IdentifierEnum identifier, JsonObject originalConfig, DynamicRule dynamicRule) {
        // The base config is deep-copied so edits stay out of the parsed base policy.
        JsonObject modifiedConfig = originalConfig.deepCopy();
        
        switch (identifier) {
            case ZIP_CODE:
                applyZipCodeParameters(modifiedConfig, dynamicRule);
                break;
            case CREDIT_CARD:
                applyCreditCardParameters(modifiedConfig, dynamicRule);
                break;
            case EMAIL_ADDRESS:
                applyEmailParameters(modifiedConfig, dynamicRule);
                break;
            case DATE:
                applyDateParameters(modifiedConfig, dynamicRule);
                break;
            case IBAN_CODE:
                applyIbanCodeParameters(modifiedConfig, dynamicRule);
                break;
            case IDENTIFIER:
                applyIdentifierParameters(modifiedConfig, dynamicRule);
                break;
            // Name identifiers get only their default sensitivity. County sensitivity is forced to
            // off, whatever its default is.
            case FIRST_NAME:
                applyFirstNameParameters(modifiedConfig, dynamicRule, identifier);
                break;
            case SURNAME:
                applySurnameParameters(modifiedConfig, dynamicRule, identifier);
                break;
            case COUNTY:
                applyCountyParameters(modifiedConfig, dynamicRule, identifier);
                break;
            // Identifiers not listed above get only a sensitivity, and only if they support one.
            // The listed non-name cases never get a sensitivity here.
            default:
                // For other identifiers without secondary parameters, just apply sensitivity
                if (identifier.supportsSensitivity()) {
                    modifiedConfig.addProperty("sensitivity", identifier.getDefaultSensitivity());
                }
                break;
        }
        
        return modifiedConfig;
    }
    
    /**
     * Apply ZIP_CODE secondary parameters.
     */
    private void applyZipCodeParameters(JsonObject config, DynamicRule dynamicRule) {
        DynamicRuleParameter validateParam = dynamicRule.getParameter(DynamicRuleParameterEnum.ZIP_CODE_VALIDATE);
        if (validateParam != null && validateParam.getValue() != null) {
            // parseBoolean treats anything but a case-insensitive true as false. An absent
            // parameter leaves the base policy value in place.
            config.addProperty("validate", Boolean.parseBoolean(validateParam.getValue().toString()));
        }
    }
    
    /**
     * Apply CREDIT_CARD secondary parameters.
     */
    private void applyCreditCardParameters(JsonObject config, DynamicRule dynamicRule) {
        // Credit card settings always end up explicit: the parameter value when one is given,
        // otherwise the enum default.
        DynamicRuleParameter validateParam = dynamicRule.getParameter(DynamicRuleParameterEnum.CREDIT_CARD_VALIDATE);
        DynamicRuleParameter ignoreTimestampParam = dynamicRule.getParameter(DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP);
        
        // Use provided values or fall back to defaults
        if (validateParam != null && validateParam.getValue() != null) {
            boolean enableValidation = Boolean.parseBoolean(validateParam.getValue().toString());
            config.addProperty("onlyValidCreditCardNumbers", enableValidation);
            
            // Log for debugging
            if (System.getProperty("liquibase.checks.debug") != null) {
                // Debug output goes to standard out whenever the system property is set, whatever
                // its value.
                System.out.println("Credit card validation set to: " + enableValidation);
            }
        } else {
            // Use default value when parameter is not provided
            config.addProperty("onlyValidCreditCardNumbers", (Boolean) DynamicRuleParameterEnum.CREDIT_CARD_VALIDATE.defaultValue);
            if (System.getProperty("liquibase.checks.debug") != null) {
                System.out.println("Credit card validation using default: " + DynamicRuleParameterEnum.CREDIT_CARD_VALIDATE.defaultValue);
            }
        }
        
        if (ignoreTimestampParam != null && ignoreTimestampParam.getValue() != null) {
            boolean ignoreTimestamps = Boolean.parseBoolean(ignoreTimestampParam.getValue().toString());
            config.addProperty("ignoreWhenInUnixTimestamp", ignoreTimestamps);
            
            // Log for debugging
            if (System.getProperty("liquibase.checks.debug") != null) {
                System.out.println("Credit card ignore timestamps set to: " + ignoreTimestamps);
            }
        } else {
            // Use default value when parameter is not provided
            config.addProperty("ignoreWhenInUnixTimestamp", (Boolean) DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP.defaultValue);
            if (System.getProperty("liquibase.checks.debug") != null) {
                System.out.println("Credit card ignore timestamps using default: " + DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP.defaultValue);
            }
        }
    }
    
    /**
     * Apply EMAIL_ADDRESS secondary parameters.
     */
    private void applyEmailParameters(JsonObject config, DynamicRule dynamicRule) {
        DynamicRuleParameter validateRfcParam = dynamicRule.getParameter(DynamicRuleParameterEnum.EMAIL_VALIDATE_RFC);
        DynamicRuleParameter validateTldParam = dynamicRule.getParameter(DynamicRuleParameterEnum.EMAIL_VALIDATE_TLD);
        
        if (validateRfcParam != null && validateRfcParam.getValue() != null) {
            // Map to Phileas onlyStrictMatches parameter
            config.addProperty("onlyStrictMatches", Boolean.parseBoolean(validateRfcParam.getValue().toString()));
        }
        
        if (validateTldParam != null && validateTldParam.getValue() != null) {
            // Map to Phileas onlyValidTLDs parameter
            config.addProperty("onlyValidTLDs", Boolean.parseBoolean(validateTldParam.getValue().toString()));
        }
    }
    
    /**
     * Apply DATE secondary parameters.
     */
    private void applyDateParameters(JsonObject config, DynamicRule dynamicRule) {
        DynamicRuleParameter validateParam = dynamicRule.getParameter(DynamicRuleParameterEnum.DATE_VALIDATE);
        
        if (validateParam != null && validateParam.getValue() != null) {
            // Map to Phileas onlyValidDates parameter
            config.addProperty("onlyValidDates", Boolean.parseBoolean(validateParam.getValue().toString()));
        }
    }
    
    /**
     * Apply IBAN_CODE secondary parameters.
     */
    private void applyIbanCodeParameters(JsonObject config, DynamicRule dynamicRule) {
        DynamicRuleParameter allowSpacesParam = dynamicRule.getParameter(DynamicRuleParameterEnum.IBAN_ALLOW_SPACES);
        
        // Unlike the other flags, an absent IBAN parameter forces allowSpaces to false instead of
        // keeping the base policy value.
        if (allowSpacesParam != null && allowSpacesParam.getValue() != null) {
            // Map to Phileas allowSpaces parameter
            config.addProperty("allowSpaces", Boolean.parseBoolean(allowSpacesParam.getValue().toString()));
        } else {
            // Spaces are not allowed unless requested
            config.addProperty("allowSpaces", false);
        }
    }
    
    /**
     * Apply IDENTIFIER (custom patterns) secondary parameters.
     */
    private void applyIdentifierParameters(JsonObject config, DynamicRule dynamicRule) {
        // IDENTIFIER requires a pattern parameter for custom regex specification
        DynamicRuleParameter patternParam = dynamicRule.getParameter(DynamicRuleParameterEnum.IDENTIFIER_PATTERN);
        
        // Without a pattern parameter the config stays as it came from the base policy.
        if (patternParam != null && patternParam.getValue() != null) {
            // Apply the pattern parameter to the identifiers array
            JsonArray identifiersArray;
            
            if (config.has("identifiers")) {
                // Array format: {"identifiers": [...]}
                identifiersArray = config.getAsJsonArray("identifiers");
            } else {
                // Try to extract array-like structure from config object
                // Handle case where config might have numeric keys or nested structure
                try {
                    // A single-entry object is read as an array only when its key is all digits.
                    // Otherwise the array stays empty and nothing gets a pattern.
                    if (config.entrySet().size() == 1) {
                        // Single entry object, might contain array data
                        identifiersArray = new JsonArray();
                        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
                            if (entry.getKey().matches("\\d+")) {
                                // Numeric key - treat as array element
                                identifiersArray.add(entry.getValue());
                            }
                        }
                    } else {
                        // Multiple entries - convert to array with single element
                        identifiersArray = new JsonArray();
                        // With several entries the object itself becomes the only element, so the
                        // pattern is written into config directly.
                        identifiersArray.add(config);
                    }
                } catch (Exception e) {
                    // Leave the config unchanged if its structure can't be processed
                    Scope.getCurrentScope().getLog(getClass()).warning("Failed to process IDENTIFIER config structure: " + e.getMessage());
                    return;
                }
            }
            
            if (identifiersArray != null && !identifiersArray.isEmpty()) {
                // Only the first element gets the pattern here, unlike the array overload, which
                // sets it on every element.
                JsonObject firstIdentifier = identifiersArray.get(0).getAsJsonObject();
                
                // Apply the pattern from the parameter
                firstIdentifier.addProperty("pattern", patternParam.getValue().toString());
            }
        }
    }

    /**
     * Apply IDENTIFIER pattern parameter to every element of the identifiers array.
     */
    private void applyIdentifierParameters(JsonArray identifiersArray, DynamicRule dynamicRule) {
        DynamicRuleParameter patternParam = dynamicRule.getParameter(DynamicRuleParameterEnum.IDENTIFIER_PATTERN);
        
        // Every element gets the same pattern, replacing any pattern from the base policy. An
        // empty array is left as it is.
        if (patternParam != null && patternParam.getValue() != null && !identifiersArray.isEmpty()) {
            // Apply to all elements in the array
            for (int i = 0; i < identifiersArray.size(); i++) {
                JsonObject identifier = identifiersArray.get(i).getAsJsonObject();
                String patternValue = patternParam.getValue().toString();
                
                // Add the pattern parameter to each identifier
                identifier.add("pattern", new JsonPrimitive(patternValue));
            }
        }
    }
    
    /**
     * Apply FIRST_NAME secondary parameters.
     */
    private void applyFirstNameParameters(JsonObject config, DynamicRule dynamicRule, IdentifierEnum identifier) {
        // First name uses the identifier's default sensitivity
        config.addProperty("sensitivity", identifier.getDefaultSensitivity());
    }
    
    /**
     * Apply SURNAME secondary parameters.
     */
    private void applySurnameParameters(JsonObject config, DynamicRule dynamicRule, IdentifierEnum identifier) {
        // Surname uses the identifier's default sensitivity
        config.addProperty("sensitivity", identifier.getDefaultSensitivity());
    }
    
    /**
     * Apply COUNTY secondary parameters.
     */
    private void applyCountyParameters(JsonObject config, DynamicRule dynamicRule, IdentifierEnum identifier) {
        // County always uses the "off" sensitivity setting
        config.addProperty("sensitivity", "off");
    }

    /**
     * Helper class to hold SQL statement with associated Change information.
     */
    private static class SqlWithChangeInfo {
        public final String sql;
        public final Change change;

        public SqlWithChangeInfo(String sql, Change change) {
            this.sql = sql;
            this.change = change;
        }
    }

    /**
     * Extracts SQL statements from a changeset with their associated Change objects for line number calculation.
     */
    private List<SqlWithChangeInfo> extractSqlFromChangeSetWithChangeInfo(ChangeSet changeSet, Database database) {
        List<SqlWithChangeInfo> sqlWithChangeInfos = new ArrayList<>();
        
        for (Change change : changeSet.getChanges()) {
            // SQL changes contribute their raw text. Other changes are turned into SQL for the
            // given database, so the checked text depends on that database's generators.
            if (change instanceof AbstractSQLChange sqlChange) {
                String sql = sqlChange.getSql();
                if (StringUtils.isNotBlank(sql)) {
                    sqlWithChangeInfos.add(new SqlWithChangeInfo(sql, change));
                }
            } else {
                // For other types of changes, try to generate SQL statements
                try {
                    // A change whose SQL generation throws is logged and skipped. The rest of the
                    // changeset is still read.
                    SqlStatement[] statements = change.generateStatements(database);
                    if (statements != null) {
                        for (SqlStatement statement : statements) {
                            Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(statement, database);
                            if (sqls != null) {
                                for (Sql sql : sqls) {
                                    if (sql != null && StringUtils.isNotBlank(sql.toSql())) {
                                        sqlWithChangeInfos.add(new SqlWithChangeInfo(sql.toSql(), change));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Log warning but continue processing other changes
                    Scope.getCurrentScope().getLog(getClass()).warning(
                        "Could not generate SQL for change in changeset " + changeSet.getId() + ": " + e.getMessage());
                }
            }
        }
        
        return sqlWithChangeInfos;
    }

    /**
     * Formats the violation message using the template and actual values.
     * Supported placeholders: {line_number}, {start}, {end}, {filter_type}, {stmt_type}, {statement_number}, {file_line_info}
     */
    private String formatMessage(String messageTemplate, FilterResponse response, String originalSql, int statementNumber, Change change) {
        // Placeholders missing from a custom template are simply not filled. Unknown placeholders
        // stay as typed.
        String message = messageTemplate;
        
        // Extract the first detected span information for formatting
        String filterType = "UNKNOWN";
        // Without spans the message points at the whole statement: type UNKNOWN, from 0 to its
        // length.
        int absoluteStart = 0;
        int absoluteEnd = originalSql.length();
        
        if (response != null && response.getExplanation() != null && 
            response.getExplanation().appliedSpans() != null) {
            List<Span> spans = response.getExplanation().appliedSpans();
            if (!spans.isEmpty()) {
                Span firstSpan = spans.get(0);
                // Only the first span is reported, with its filter type upper-cased.
                filterType = firstSpan.getFilterType().toString().toUpperCase();
                absoluteStart = firstSpan.getCharacterStart();
                absoluteEnd = firstSpan.getCharacterEnd();
            }
        }
        
        // Calculate line number and position-on-line in the statement
        int lineNumber = calculateLineNumberInStatement(originalSql, absoluteStart);
        // Both columns are measured on the line where the span starts, even if the span crosses a
        // line break.
        int[] linePositions = calculatePositionOnLine(originalSql, absoluteStart, absoluteEnd);
        int startPositionOnLine = linePositions[0];
        int endPositionOnLine = linePositions[1];
        
        // Calculate file line information for RawSQLChange
        String fileLineInfo = "";
        // File line info exists only for RawSQLChange and covers the whole change, not the
        // statement. Equal start and end give one line, a missing end gives just the start, and a
        // missing start gives nothing.
        if (change instanceof RawSQLChange rawSQLChange) {
            Integer sqlStartLine = rawSQLChange.getSqlStartLine();
            Integer sqlEndLine = rawSQLChange.getSqlEndLine();
            
            if (sqlStartLine != null && sqlEndLine != null) {
                if (sqlStartLine.equals(sqlEndLine)) {
                    fileLineInfo = " File line: " + sqlStartLine + ".";
                } else {
                    fileLineInfo = " File line range: " + sqlStartLine + "-" + sqlEndLine + ".";
                }
            } else if (sqlStartLine != null) {
                fileLineInfo = " File line: " + sqlStartLine + ".";
            }
        }
        
        // Replace placeholders with actual values
        message = message.replace("{filter_type}", filterType);
        // The type comes from the leading keyword only. Anything not listed is OTHER.
        message = message.replace("{stmt_type}", getStatementType(originalSql));
        message = message.replace("{statement_number}", String.valueOf(statementNumber));
        message = message.replace("{line_number}", String.valueOf(lineNumber));
        message = message.replace("{start}", String.valueOf(startPositionOnLine));
        message = message.replace("{end}", String.valueOf(endPositionOnLine));
        message = message.replace("{file_line_info}", fileLineInfo);
        
        return message;
    }

    /**
     * Calculates the 1-based line number within a statement for a given character position.
     */
    private int calculateLineNumberInStatement(String sql, int characterPosition) {
        if (sql == null || characterPosition < 0) {
            return 1;
        }
        
        int lineNumber = 1;
        // Counts '\n' characters before the position, so in "a\nb" position 2 is on line 2. A
        // "\r\n" pair counts once, and positions past the end count the whole text.
        for (int currentPosition = 0; currentPosition < characterPosition && currentPosition < sql.length(); currentPosition++) {
            if (sql.charAt(currentPosition) == '\n') {
                lineNumber++;
            }
        }
        
        return lineNumber;
    }
    
    /**
     * Calculates the 1-based column positions on a line for detected PII within a statement.
     *
     * @param sql The SQL statement
     * @param absoluteStart Absolute character position where the detected span starts
     * @param absoluteEnd Absolute character position where the detected span ends
     * @return Array containing [startPositionOnLine, endPositionOnLine] as 1-based indices
     */
    private int[] calculatePositionOnLine(String sql, int absoluteStart, int absoluteEnd) {
        // A negative start, or an end before the start, yields 0-0 instead of throwing.
        if (sql == null || absoluteStart < 0 || absoluteEnd < absoluteStart) {
            return new int[]{0, 0};
        }
        
        // Find the start of the line containing absoluteStart
        int lineStartPosition = 0;
        // Scans back from just before absoluteStart to the previous newline. Example: in "ab\ncd"
        // a span 3-5 has its line start at 3, giving columns 1 and 3.
        for (int i = absoluteStart - 1; i >= 0; i--) {
            if (sql.charAt(i) == '\n') {
                lineStartPosition = i + 1; // Line starts after the newline
                break;
            }
        }
        
        // Calculate 1-based start and end positions on the line
        int startPositionOnLine = absoluteStart - lineStartPosition + 1;
        int endPositionOnLine = absoluteEnd - lineStartPosition + 1;
        
        // Ensure both positions are at least 1
        startPositionOnLine = Math.max(1, startPositionOnLine);
        // Clamping keeps both columns at least 1.
        endPositionOnLine = Math.max(1, endPositionOnLine);
        
        return new int[]{startPositionOnLine, endPositionOnLine};
    }

    /**
     * Extracts statement type from SQL (e.g., SELECT, UPDATE, INSERT).
     */
    private String getStatementType(String sql) {
        if (sql == null) return "UNKNOWN";
        String trimmedSql = sql.trim().toUpperCase();
        if (trimmedSql.startsWith("SELECT")) return "SELECT";
        if (trimmedSql.startsWith("INSERT")) return "INSERT";
        if (trimmedSql.startsWith("UPDATE")) return "UPDATE";
        if (trimmedSql.startsWith("DELETE")) return "DELETE";
        if (trimmedSql.startsWith("CREATE")) return "CREATE";
        if (trimmedSql.startsWith("ALTER")) return "ALTER";
        if (trimmedSql.startsWith("DROP")) return "DROP";
        return "OTHER";
    }
    
    /**
     * Represents extracted SQL values with precise position information.
     */
    private static class ValueExtractionResult {
        /**
         * cleanedText joins the values with single spaces, and the cleaned positions index into
         * it. The original positions index into the statement and exclude the quotes.
         */
        final String cleanedText;
        final List<ValuePosition> valuePositions;
        
        ValueExtractionResult(String cleanedText, List<ValuePosition> valuePositions) {
            this.cleanedText = cleanedText;
            this.valuePositions = valuePositions;
        }
    }
    
    /**
     * Represents the position of an extracted value in both cleaned and original SQL.
     */
    private static class ValuePosition {
        final String value;
        final int cleanedStart;
        final int cleanedEnd;
        final int originalStart;
        final int originalEnd;
        
        ValuePosition(String value, int cleanedStart, int cleanedEnd, int originalStart, int originalEnd) {
            this.value = value;
            this.cleanedStart = cleanedStart;
            this.cleanedEnd = cleanedEnd;
            this.originalStart = originalStart;
            this.originalEnd = originalEnd;
        }
    }
    
    /**
     * Extracts only the actual values from INSERT and UPDATE statements with position mapping.
     * This approach focuses on identifying just the data values that need PII analysis.
     *
     * For INSERT statements: Extracts values from VALUES clause
     * For UPDATE statements: Extracts values from SET clause
     * For other statements: No values are extracted
     * 
     * @param sql The original SQL statement
     * @return ValueExtractionResult containing cleaned text and position mappings
     */
    private ValueExtractionResult extractSqlValuesWithPositions(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            return new ValueExtractionResult("", new ArrayList<>());
        }
        
        String trimmedSql = sql.trim();
        // Only INSERT and UPDATE produce values. Any other statement returns an empty list and is
        // not checked in value mode.
        String upperSql = trimmedSql.toUpperCase();
        
        // Only handle INSERT and UPDATE statements with value-focused processing
        if (!upperSql.startsWith("INSERT") && !upperSql.startsWith("UPDATE")) {
            // Return the SQL unchanged without any extracted values
            return new ValueExtractionResult(sql, new ArrayList<>());
        }
        
        try {
            List<ValuePosition> valuePositions = new ArrayList<>();
            StringBuilder cleanedText = new StringBuilder();
            
            if (upperSql.startsWith("INSERT")) {
                extractInsertValuesWithPositions(sql, cleanedText, valuePositions);
            } else if (upperSql.startsWith("UPDATE")) {
                extractUpdateValuesWithPositions(sql, cleanedText, valuePositions);
            }
            
            return new ValueExtractionResult(cleanedText.toString().trim(), valuePositions);
        } catch (Exception e) {
            // Fall back to no extracted values if processing fails
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Failed to extract SQL values for PII detection: " + e.getMessage()
            );
            // On failure no values are returned, so the statement yields no detections.
            return new ValueExtractionResult(sql, new ArrayList<>());
        }
    }
    
    /**
     * Extracts values from INSERT statements (from VALUES clause) with position tracking.
     */
    private void extractInsertValuesWithPositions(String sql, StringBuilder cleanedText, List<ValuePosition> valuePositions) {
        String upperSql = sql.toUpperCase();
        
        // Find VALUES clause
        int valuesIndex = upperSql.indexOf("VALUES");
        // The first VALUES in the upper-cased text is used. The +6 skips the keyword, and the
        // resulting index is the base for all value positions.
        if (valuesIndex != -1) {
            String valuesSection = sql.substring(valuesIndex + 6);
            
            // Extract values from VALUES clause (handles multiple value tuples)
            extractValueTuplesWithPositions(valuesSection, cleanedText, valuePositions, valuesIndex + 6);
        }
    }
    
    /**
     * Extracts values from UPDATE statements (from SET clause) with position tracking.
     */
    private void extractUpdateValuesWithPositions(String sql, StringBuilder cleanedText, List<ValuePosition> valuePositions) {
        String upperSql = sql.toUpperCase();
        
        // Find SET clause, first as " SET ", then by regex to handle different whitespace patterns
        int setIndex = upperSql.indexOf(" SET ");
        int setEndIndex;
        
        // " SET " with surrounding spaces is tried first. The word-boundary regex covers SET next
        // to a tab or newline and skips the whitespace after it. Example: in UPDATE t SET a='x'
        // WHERE id=1 the clause starts at 13 and ends at WHERE (19), and x lies at statement index
        // 16.
        if (setIndex == -1) {
            // Try more flexible pattern matching for SET at start or with different spacing
            Pattern setPattern = Pattern.compile("\\bSET\\b");
            Matcher setMatcher = setPattern.matcher(upperSql);
            if (setMatcher.find()) {
                setIndex = setMatcher.start();
                setEndIndex = setMatcher.end();
                // Skip any additional whitespace after SET
                while (setEndIndex < upperSql.length() && Character.isWhitespace(upperSql.charAt(setEndIndex))) {
                    setEndIndex++;
                }
            } else {
                // No SET clause found
                return;
            }
        } else {
            setEndIndex = setIndex + 5; // Length of " SET "
        }
        
        // Find end of SET clause (WHERE clause or end of statement) using regex
        Pattern wherePattern = Pattern.compile("\\bWHERE\\b");
        Matcher whereMatcher = wherePattern.matcher(upperSql);
        
        if (setIndex != -1) {
            int whereIndex = -1;
            // WHERE is searched only after SET, so a WHERE earlier in the text is ignored. With no
            // WHERE the clause runs to the end.
            if (whereMatcher.find(setEndIndex)) {
                whereIndex = whereMatcher.start();
            }
            String setClause;
            if (whereIndex != -1) {
                setClause = sql.substring(setEndIndex, whereIndex).trim();
            } else {
                setClause = sql.substring(setEndIndex).trim();
            }
            
            // Extract values from SET clause with position tracking
            extractSetValuesWithPositions(setClause, cleanedText, valuePositions, setEndIndex);
        }
    }
    
    
    /**
     * Extracts values from VALUES clause tuples (e.g., "('John', 'Doe', '123-45-6789'), ('Jane', 'Smith', '987-65-4321')")
     * with position tracking.
     */
    private void extractValueTuplesWithPositions(String valuesSection, StringBuilder cleanedText, List<ValuePosition> valuePositions, int sectionOffset) {
        // Match single-quoted strings, double-quoted strings and standalone numbers
        Pattern valuePattern = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(?<!\\w)(\\d+)(?!\\w)");
        // The pattern takes single-quoted text, double-quoted text or a bare run of digits not
        // touching a word character. Example: ('Jane', 42, x1) yields Jane and 42, but not the 1
        // in x1.
        Matcher matcher = valuePattern.matcher(valuesSection);
        
        while (matcher.find()) {
            String value = matcher.group(1) != null ? matcher.group(1) : 
                          (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            
            if (value != null && !value.trim().isEmpty()) {
                String cleanedValue = cleanValue(value);
                // cleanValue drops blank and single-character values, so those never reach
                // Phileas.
                if (!cleanedValue.isEmpty()) {
                    int cleanedStart = cleanedText.length();
                    // Offsets come from the captured group, so the quotes are excluded from the
                    // recorded positions.
                    int groupNum = matcher.group(1) != null ? 1 : (matcher.group(2) != null ? 2 : 3);
                    int originalStart = sectionOffset + matcher.start(groupNum);
                    int originalEnd = sectionOffset + matcher.end(groupNum);
                    
                    // Add space between values if not the first one
                    if (cleanedText.length() > 0) {
                        // Values are separated by one space. Example: Jane then 42 give "Jane 42",
                        // with the second value at 5-7.
                        cleanedText.append(" ");
                        cleanedStart = cleanedText.length();
                    }
                    
                    cleanedText.append(cleanedValue);
                    int cleanedEnd = cleanedText.length();
                    
                    valuePositions.add(new ValuePosition(cleanedValue, cleanedStart, cleanedEnd, originalStart, originalEnd));
                }
            }
        }
    }
    
    /**
     * Extracts values from UPDATE SET clause (e.g., "SSN='123-45-6789', EMAIL=\"john@example.com\"")
     * with position tracking.
     */
    private void extractSetValuesWithPositions(String setClause, StringBuilder cleanedText, List<ValuePosition> valuePositions, int clauseOffset) {
        // Use regex to match column=value pairs
        Pattern setPattern = Pattern.compile("\\w+\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|(?<!\\w)(\\d+)(?!\\w))");
        // Only a word followed by = and then a quoted string or a bare number is taken.
        // Expressions and function calls in SET are not matched.
        Matcher matcher = setPattern.matcher(setClause);
        
        while (matcher.find()) {
            String value = matcher.group(1) != null ? matcher.group(1) : 
                          (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            
            if (value != null && !value.trim().isEmpty()) {
                String cleanedValue = cleanValue(value);
                if (!cleanedValue.isEmpty()) {
                    int cleanedStart = cleanedText.length();
                    int groupNum = matcher.group(1) != null ? 1 : (matcher.group(2) != null ? 2 : 3);
                    int originalStart = clauseOffset + matcher.start(groupNum);
                    int originalEnd = clauseOffset + matcher.end(groupNum);
                    
                    // Add space between values if not the first one
                    if (cleanedText.length() > 0) {
                        cleanedText.append(" ");
                        cleanedStart = cleanedText.length();
                    }
                    
                    cleanedText.append(cleanedValue);
                    int cleanedEnd = cleanedText.length();
                    
                    valuePositions.add(new ValuePosition(cleanedValue, cleanedStart, cleanedEnd, originalStart, originalEnd));
                }
            }
        }
    }
    
    /**
     * Creates a synthetic FilterResponse with adjusted span positions.
     */
    private FilterResponse createSyntheticFilterResponse(String originalText, List<Span> detectedSpans) {
        // The same list serves as both applied and identified spans. formatMessage reads only the
        // applied ones.
        Explanation syntheticExplanation = new Explanation(detectedSpans, detectedSpans);
        return new FilterResponse(originalText, "PII_DETECTION", "liquibase-check", 1, 
                                 syntheticExplanation, Collections.emptyMap());
    }

    
    /**
     * Pre-filters unix timestamps from text before PII detection when the ignore-timestamp parameter is enabled.
     * This prevents timestamps from being mistaken for credit card numbers.
     */
    private String applyUnixTimestampPreFiltering(String text, DynamicRule dynamicRule) {
        // Get the ignore timestamps parameter
        DynamicRuleParameter ignoreTimestampParam = dynamicRule.getParameter(DynamicRuleParameterEnum.CREDIT_CARD_IGNORE_UNIX_TIMESTAMP);
        
        // Only filter when the parameter is present and set to true
        if (ignoreTimestampParam != null && ignoreTimestampParam.getValue() != null) {
            boolean ignoreTimestamps = Boolean.parseBoolean(ignoreTimestampParam.getValue().toString());
            // The pattern matches 10 to 13 digits beginning with 1 as a whole word, e.g.
            // 1700000000 or 1700000000000, and swaps each for underscores of its own length, so that
            // span positions in the masked text stay those of the original. An absent parameter
            // means no masking here, even though the policy receives the enum default.
            if (ignoreTimestamps) {
                // Enhanced unix timestamp regex: \b1[0-9]{9,12}\b
                String enhancedUnixTimestampRegex = "\\b1[0-9]{9,12}\\b";
                
                // Replace unix timestamps with underscores to prevent credit card false positives
                return Pattern.compile(enhancedUnixTimestampRegex).matcher(text).replaceAll(m -> "_".repeat(m.group().length()));
            }
        }
        
        return text;
    }
    
    /**
     * Pre-filters dates from text before PII detection by replacing date-like values
     * that cannot be parsed as valid dates.
     */
    private String applyDatePreFiltering(String text, DynamicRule dynamicRule) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Null or empty text is returned unchanged.
        return filterInvalidDatesUsingJavaParser(text);
    }
    
    /**
     * Pre-filters invalid dates by trying to parse them using Java's datetime parsing.
     */
    private String filterInvalidDatesUsingJavaParser(String text) {
        // All formatters use STRICT resolution, so impossible dates fail every format. Example:
        // 2024-02-30 matches the ISO candidate pattern but parses with none of them and is
        // replaced.
        String filtered = text;
        
        // Strict date formats to try
        DateTimeFormatter[] formatters = {
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("MM-dd-uuuu").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("M-d-u").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("M-u").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US).withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("MMMM yy", Locale.US).withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US).withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu/MM/dd").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("M/d/u").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("M/u").withResolverStyle(ResolverStyle.STRICT)
        };
        
        // Pattern to capture individual date-like values
        Pattern datePattern = Pattern.compile(
            "\\b(?:" +
            "\\d{4}-\\d{1,2}-\\d{1,2}|" +                    // ISO: 2024-12-01
            "\\d{1,2}-\\d{1,2}-\\d{4}|" +                    // US: 12-01-2024
            "\\d{1,2}-\\d{1,2}(?!-\\d)|" +                   // Partial: 12-01 (not followed by -year)
            "\\d{1,2}/\\d{1,2}(?!/\\d)|" +                   // Partial slash: 12/01 (not followed by /year)
            "(?i)(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)\\s+\\d{1,2}(?:,?\\s+\\d{2,4})?" + // Textual: Month DD
            ")\\b"
        );
        
        // Pattern to detect textual month names that should be excluded from filtering
        Pattern textualMonthPattern = Pattern.compile(
            "(?i)(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)"
        );
        
        Matcher matcher = datePattern.matcher(text);
        
        // Matching runs over the untouched input while replacements go into the copy, so earlier
        // replacements never hide later candidates.
        while (matcher.find()) {
            String candidateDate = matcher.group(0);
            
            // Skip dates that contain textual months - they should not be filtered
            if (textualMonthPattern.matcher(candidateDate).find()) {
                // Candidates containing a month name are never replaced.
                continue;
            }
            
            // Try to parse with any of the Java date formats
            if (wouldCauseDateTimeParseException(candidateDate, formatters)) {
                // No format accepts it, so filter it, keeping the text's length for the span positions
                filtered = filtered.replace(candidateDate, "_".repeat(candidateDate.length()));
                // String.replace swaps every occurrence of the candidate in the whole text, not
                // only this match.
                continue;
            }
            
            // Additional check: if it's a 3-part date, test the last two parts as month-day
            if (candidateDate.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                // For a year-first date, the month and day parts are joined as MM-dd, completed
                // with the leap year 2000 so that 02-29 counts, and tested again with the same
                // formatters. If that fails, the whole candidate is replaced.
                String[] parts = candidateDate.split("-");
                if (parts.length == 3) {
                    String monthDay = parts[1] + "-" + parts[2] + "-2000";
                    if (wouldCauseDateTimeParseException(monthDay, formatters)) {
                        filtered = filtered.replace(candidateDate, "_".repeat(candidateDate.length()));
                    }
                }
            }
        }
        
        return filtered;
    }
    
    /**
     * Tests if a date string would cause DateTimeParseException with any of the provided formatters.
     */
    private boolean wouldCauseDateTimeParseException(String dateString, DateTimeFormatter[] formatters) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                // LocalDate.parse needs a complete date. The first formatter that succeeds ends
                // the search.
                LocalDate.parse(dateString, formatter);
                return false; // Successfully parsed, so it's not an error case
            } catch (DateTimeParseException e) {
                // This formatter failed, try the next one
            }
        }
        // All formatters failed
        return true;
    }
    
    
    /**
     * Cleans and validates an extracted value.
     */
    private String cleanValue(String value) {
        if (value == null) {
            return "";
        }
        
        String cleaned = value.trim();
        
        // Skip empty values
        if (cleaned.isEmpty()) {
            return "";
        }
        
        // Skip very short values that are unlikely to contain PII
        if (cleaned.length() < 2) {
            // Values shorter than 2 characters, e.g. 'M' or 5, are dropped.
            return "";
        }
        
        return cleaned;
    }
    
    /**
     * Preprocesses a string value based on the requirements of the specified identifiers.
     */
    private IdentifierPreprocessingResult preprocessIdentifierValue(String value, Set<IdentifierEnum> identifiers) {
        return preprocessorRegistry.preprocessValue(value, identifiers);
    }
    
    /**
     * Filters spans to remove false positives based on identifier-specific logic.
     */
    private List<Span> filterSpansForFalsePositives(List<Span> spans, String text) {
        // Only county, drivers-license-number and iban-code spans are screened, matched on filter
        // type without regard to case. All other spans, and spans with no type, are kept.
        List<Span> filteredSpans = new ArrayList<>();
        
        for (Span span : spans) {
            if (span.getFilterType() != null) {
                String filterType = span.getFilterType().toString();
                
                if ("county".equalsIgnoreCase(filterType)) {
                    // Apply valid county format validation
                    if (isValidCountyFormat(span, text)) {
                        filteredSpans.add(span);
                    }
                } else if ("drivers-license-number".equalsIgnoreCase(filterType)) {
                    // Filter out tracking/reference numbers by checking the preceding context
                    if (isValidDriversLicenseFormat(span, text)) {
                        filteredSpans.add(span);
                    }
                } else if ("iban-code".equalsIgnoreCase(filterType)) {
                    // Keep only IBANs that pass validation
                    if (isValidIban(span)) {
                        filteredSpans.add(span);
                    }
                } else {
                    // Add all other filter types without filtering
                    filteredSpans.add(span);
                }
            } else {
                // Add spans without filter type (edge case)
                filteredSpans.add(span);
            }
        }
        
        return filteredSpans;
    }
    
    /**
     * Filters a FilterResponse to remove false-positive detections based on context validation.
     */
    private FilterResponse filterResponseForFalsePositives(FilterResponse response, String text) {
        // Early null checks to avoid unnecessary processing
        if (response == null) return null;
        if (response.getExplanation() == null) return response;
        
        // There are three outcomes. If every span is rejected, the result holds the unredacted
        // input. If some are rejected, Phileas's filtered text is kept with the remaining spans.
        // If none are rejected, the response is returned unchanged.
        List<Span> originalSpans = response.getExplanation().appliedSpans();
        if (originalSpans == null || originalSpans.isEmpty()) {
            return response;
        }
        
        List<Span> filteredSpans = filterSpansForFalsePositives(originalSpans, text);
        
        if (filteredSpans.isEmpty()) {
            // Return clean text (no false positives) with empty explanation
            return new FilterResponse(
                text, // Return original text since no real PII was found
                response.getContext(),
                response.getDocumentId(),
                response.getPiece(),
                new Explanation(Collections.emptyList(), Collections.emptyList()),
                response.getAttributes()
            );
        }
        
        // Only create new response if spans were actually filtered
        if (filteredSpans.size() != originalSpans.size()) {
            // The filtered text still reflects every original span, so it keeps differing from the
            // input and the caller reports the first remaining span.
            return new FilterResponse(
                response.getFilteredText(),
                response.getContext(),
                response.getDocumentId(), 
                response.getPiece(),
                new Explanation(filteredSpans, filteredSpans),
                response.getAttributes()
            );
        }
        
        // No filtering applied, return original response
        return response;
    }
    
    /**
     * Validates if a county detection represents a valid county format.
     * Filters out false positives like street names that look like counties.
     */
    private boolean isValidCountyFormat(Span span, String text) {
        // Span positions are used as indices into text, and a window of up to 20 characters on
        // each side is examined. Example: a span 30-36 in a 100-character text looks at characters
        // 10-56.
        int start = span.getCharacterStart();
        int end = span.getCharacterEnd();
        String detectedText = span.getText();
        
        // Extract surrounding context for analysis
        int contextStart = Math.max(0, start - 20);
        int contextEnd = Math.min(text.length(), end + 20);
        String context = text.substring(contextStart, contextEnd).toLowerCase();
        String beforeText = text.substring(contextStart, start).toLowerCase();
        String afterText = text.substring(end, contextEnd).toLowerCase();
        
        // Valid patterns - these indicate legitimate county references
        if (afterText.matches("\\s*(county|parish|co\\.?)\\b.*")) {
            // A following county, parish or co. marks a real county and wins over the street
            // checks below.
            return true; // Followed by "county", "parish", "co", etc.
        }
        if (beforeText.matches(".*\\b(county|parish)\\s+of\\s*")) {
            return true; // Preceded by "county of", "parish of"
        }
        
        // Check if it looks like a street address or landmark
        // Pattern.quote makes the detected text match literally inside the larger patterns.
        String quotedText = Pattern.quote(detectedText.toLowerCase());
        // matches() needs the whole window to match and the dot does not cross line breaks. A
        // newline inside the window therefore stops these patterns from matching, and the span is
        // kept. Example: a window reading 123 <name> road drops the span.
        if (context.matches(".*\\b\\d+\\s+" + quotedText + "\\s+(rd|road|st|street|ave|avenue|blvd|boulevard|dr|drive|ln|lane|ct|court|pl|place|way|cir|circle)\\b.*")) {
            return false; // Looks like "123 Name Street Address"
        }
        if (context.matches(".*\\b" + quotedText + "\\s+(rd|road|st|street|ave|avenue)\\s+(suite|apt|apartment|unit|#)\\b.*")) {
            return false; // Street address format
        }
        if (context.matches(".*\\b" + quotedText + "\\s+(mall|center|plaza|park|school|hospital|university|college|bank|store|shop|market|restaurant|hotel|motel)\\b.*")) {
            return false; // Landmark/business name
        }
        
        // Default: assume valid county format if no clear indicators of false positive
        return true;
    }
    
    /**
     * Validates if a driver's license detection represents a valid format.
     * Filters out false positives like tracking, order or account numbers that have similar formats.
     */
    private boolean isValidDriversLicenseFormat(Span span, String text) {
        int start = span.getCharacterStart();
        
        // Extract context before the detected span for analysis
        int contextStart = Math.max(0, start - 20);
        // Only the 20 characters before the span are examined. A window ending in dl, license or
        // licence with an optional : or # keeps the span before any exclusion is tried. Example:
        // "dl: " keeps it and "order: " drops it.
        String beforeText = text.substring(contextStart, start).toLowerCase();
        
        // Valid patterns - indicate legitimate driver's license context
        if (beforeText.matches(".*\\b(dl|driver'?s?\\s*licen[sc]e|licen[sc]e)\\s*[:#]?\\s*$")) {
            return true;
        }
        
        // Invalid patterns - indicate non-driver's license context (e.g., parcel tracking)
        if (beforeText.matches(".*\\b(fedex|ups|usps|dhl|tnt|amazon|ebay|tracking|shipment|order|ref|reference|invoice|ticket)\\s*[:#]\\s*$")) {
            return false; // Filter out - this is parcel/shipment tracking
        }
        // A bare id, number, ref or order right before the span also drops it.
        if (beforeText.matches(".*\\b(order|trans|transaction|ref|reference|id|number|#)\\s*[:#]?\\s*$")) {
            return false; // Filter out - this is order/transaction/reference data
        }
        if (beforeText.matches(".*\\b(account|customer|client|member|user)\\s*(id|number|#)?\\s*[:#]?\\s*$")) {
            return false; // Filter out - this is account/customer ID data
        }
        
        // Default: assume valid driver's license if no clear indicators of false positive
        return true;
    }
    
    /**
     * Validates if an IBAN detection represents a valid IBAN.
     */
    private boolean isValidIban(Span span) {
        // Whitespace is stripped so IBANs written in groups still validate. commons-validator then
        // checks the country format and check digits. A null span text throws here, and the
        // statement's error handler records it.
        String text = span.getText().replaceAll("\\s", ""); // Remove all whitespace
        
        return IBANValidator.getInstance().isValid(text);
    }

    /**
     * Creates custom ignored patterns for address filtering when first-name/surname identifiers are used.
     */
    private JsonArray createIgnoredPatternsForAddressFiltering(List<IdentifierEnum> identifiers) {
        JsonArray ignoredPatterns = new JsonArray();
        
        // Only add address filtering patterns if names are being detected
        boolean needsNameFiltering = identifiers.contains(IdentifierEnum.FIRST_NAME) || 
                                   identifiers.contains(IdentifierEnum.SURNAME);
        
        // Ignore patterns are added only when first names or surnames are selected.
        if (needsNameFiltering) {
            // Add pattern to ignore common city/state names
            JsonObject cityNamesPattern = new JsonObject();
            cityNamesPattern.addProperty("name", "common-city-state-names");
            cityNamesPattern.addProperty("pattern", "(?i)(austin|angeles|los|francisco|antonio|diego|california|texas|florida|nevada|chicago|houston|philadelphia|phoenix|columbus|charlotte|detroit|denver|washington|boston|seattle|nashville|baltimore|louisville|portland|oklahoma|milwaukee|albuquerque|tucson|fresno|sacramento|mesa|kansas|atlanta|omaha|colorado|raleigh|miami|cleveland|tulsa|oakland|minneapolis|wichita|arlington|honolulu|anaheim|tampa|aurora|bakersfield|riverside|corpus|lexington|stockton|henderson|saint|buffalo|newark|plano|lincoln|glendale|greensboro|chandler|baton|birmingham|jersey|norfolk|madison|toledo|lubbock|garland|akron|rochester|chula|reno|laredo|durham|modesto|spokane|shreveport|fremont|boise|richmond|chesapeake|gilbert|irving|hialeah|scottsdale|fayetteville|tacoma|sunrise|winston|glendale)");
            ignoredPatterns.add(cityNamesPattern);
            
            // Add pattern to ignore common street address components
            JsonObject streetAbbrevsPattern = new JsonObject();
            streetAbbrevsPattern.addProperty("name", "street-abbreviations");
            streetAbbrevsPattern.addProperty("pattern", "(?i)(ave|avenue|st|street|blvd|boulevard|rd|road|dr|drive|ln|lane|ct|court|way|place|pl|pkwy|parkway|cir|circle|sq|square|ter|terrace)");
            ignoredPatterns.add(streetAbbrevsPattern);
            
            // Add pattern to ignore common address component words
            JsonObject addressComponentsPattern = new JsonObject();
            addressComponentsPattern.addProperty("name", "address-geographic-components");
            addressComponentsPattern.addProperty("pattern", "(?i)(apt|apartment|suite|unit|county|parish|borough|township|district|region|area|zone|north|south|east|west|northeast|northwest|southeast|southwest|central|downtown|uptown|midtown)");
            ignoredPatterns.add(addressComponentsPattern);
            
            // Add pattern to ignore common words found in street and place names
            JsonObject commonAddressWordsPattern = new JsonObject();
            commonAddressWordsPattern.addProperty("name", "common-address-words");
            commonAddressWordsPattern.addProperty("pattern", "(?i)(oak|maple|pine|cedar|elm|main|first|second|third|park|hill|lake|river|valley|ridge|meadow|forest|garden|church|school|university|college|hospital|center|station|plaza|mall|square)");
            ignoredPatterns.add(commonAddressWordsPattern);
        }
        
        return ignoredPatterns;
    }

}
