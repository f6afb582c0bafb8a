/*
 * Holds the settings of one configured check as flat public fields, grouped loosely by the kind of
 * check they describe: SQL patterns, scripts, table and column limits, DynamoDB and MongoDB change
 * options, and data validators. It extends the serializable base and implements Liquibase's
 * CustomMdcObject, so a filled instance can go into the logging context as one object. Fields are
 * plain reference types, so any field left unset stays null.
 */
package com.dradedex.liquibase.ext.checks.output;

import liquibase.logging.mdc.CustomMdcObject;

@SuppressWarnings({ "unused", "java:S1104" })
public class FormattedCheckParameter extends AbstractFormattedChecksParameterSerializable implements CustomMdcObject {
    public String operator;

    public String constraintOperator;

    public String tableName;

    public String columnName;

    public String constraint;

    public String searchString;

    public String scriptPath;
    public String scriptArgs;
    public String scriptType;
    public String scriptScope;
    public String scriptMessage;
    public String scriptDescription;
    public String sqlFileExceptionsList;
    // Boolean rather than boolean keeps an unset flag (null) apart from an explicit false; the
    // other Boolean fields follow the same rule.
    public Boolean requiresSnapshot;

    public Boolean runInTransactionValue;

    public String primarySearchString;
    public String lookaheadSearchString;
    public String lookbehindSearchString;

    public String privilegeList;
    public String objectTypes;

    public Boolean caseSensitive;

    public String message;
    public String lookaheadMessage;
    public String negativeLookaheadMessage;
    public String lookbehindMessage;
    public String negativeLookbehindMessage;

    // Integer rather than int, so a limit that was never configured reads as null instead of 0.
    public Integer maxColumns;

    public Integer maxRows;

    public Boolean stripComments;

    public String allowedList;
    public String exceptionsList;
    public String changeTypeList;
    public String pathFilterRegex;
    public String logicConditional;
    public Boolean splitStatements;
    public String patternA;
    public String patternB;
    public String attribute;
    public String encoding;
    public String endDelimiter;
    public String identifiers;
    public String customTerms;
    public Boolean relativeToChangelog;

    public String dynamoChangeType;
    public String billingMode;
    public String tableClass;
    public Boolean deletionProtectionEnabled;
    public String indexName;
    public String keySchemaHashName;
    public String keySchemaRangeName;
    public String projectionType;
    public String projectNonkeyAttributes;
    public String provisionedThroughputWriteCapacity;
    public String provisionedThroughputReadCapacity;
    public String dbms;

    public String mongoChangeType;
    public String collectionName;
    public String document;
    public String documents;
    public String options;
    public String keys;
    public String command;
    public String path;
    public String identifierPattern;
    public String zipCodeValidate;
    public String creditCardValidate;
    public String creditCardIgnoreUnixTimestamp;
    public String emailValidateRfc;
    public String emailValidateTld;
    public String dateValidate;
    public String ibanAllowSpaces;
    public String customFuzzy;
    public String customSensitivity;

    // Both the object name and the namespace are null; the instance is described only by its field
    // values.
    @Override
    public String getSerializedObjectName() {
        return null;
    }

    public String getSerializedObjectNamespace() {
        return null;
    }
}
