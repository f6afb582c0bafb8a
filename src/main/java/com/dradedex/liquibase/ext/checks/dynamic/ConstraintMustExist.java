/*
 * Checks database snapshots of tables for required column constraints. Non-table objects are
 * recorded as not applicable. A table is examined when no table name is configured or its name
 * satisfies the chosen operator. Each constraint type in the comma-separated CONSTRAINT list must
 * have at least one column accepted by the operator, either for any column or for the named
 * columns. Every missing constraint records a failure, and success is recorded only when all are
 * present. Parameter definitions add callbacks that decide prompting and regex validation from the
 * chosen operator.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.Constraint;
import com.dradedex.liquibase.ext.checks.config.ConstraintOperatorEnum;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RegexGetter;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * This check confirms that a table contains one or more column constraints. <p>
 */
public class ConstraintMustExist extends AbstractLiquibaseDynamicForecastRule {

  @Override
  public List<String> getTags() {
    return null;
  }

  @Override
  public String getMinLiquibaseVersion() {
    return null;
  }

  @Override
  public String getMaxLiquibaseVersion() {
    return null;
  }

  @Override
  public List<ScopeEnum> getScope() {
    // Runs against database objects from a snapshot, not against changelog changesets.
    return Collections.singletonList(ScopeEnum.DATABASE);
  }

  @Override
  public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
    // Only the DatabaseObject variant is supported for this rule.
    throw new UnsupportedOperationException();
  }

  /**
   * Parses the CONSTRAINT parameter's delimited string into Constraint values.
   */
  private List<Constraint> getConstraintParam(DynamicRule dynamicRule) {
    return StringEnumListGetter.split(
        (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.CONSTRAINT),
        Constraint.class, true);
  }

  /**
   * Always returns true; pass, fail and non-applicable results are all reported as rule
   * iterations.
   */
  @Override
  public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
    if (!(databaseObject instanceof Table)) {
      addNonApplicableRuleIteration(databaseObject, String.format(
          "Object '%s' not applicable for rule '%s'", databaseObject.getName(),
          dynamicRule.getShortName()), RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE,
          dynamicRule);
      return true;
    }

    String tableName = databaseObject.getName();
    String desiredTableName = (String) dynamicRule.getParameterValue(
        DynamicRuleParameterEnum.TABLE_NAME);
    ConstraintOperatorEnum operator = dynamicRule.getEnumParameterValue(
        DynamicRuleParameterEnum.CONSTRAINT_OPERATOR, ConstraintOperatorEnum.class);
    String desiredColumnName = (String) dynamicRule.getParameterValue(
        DynamicRuleParameterEnum.COLUMN_NAME);
    // Default case sensitivity, kept when the operator is REGEXP or when reading the parameter
    // fails.
    Boolean caseSensitive = (Boolean) DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;

    // A REGEXP rule that also sets CASE_SENSITIVE is marked unsuccessful here, but evaluation
    // continues with the default case sensitivity.
    try {
      caseSensitive = getCaseSensitiveParam(dynamicRule, operator);
    } catch (Exception e) {
      putResultUnsuccessful(databaseObject, String.format("Rule is using a %s operator, but also has a value for the %s param.",
          ConstraintOperatorEnum.REGEXP, DynamicRuleParameterEnum.CASE_SENSITIVE),
          dynamicRule);
    }

    // An empty table name selects every table. Otherwise the operator compares the configured name
    // with this table's name.
    if (StringUtil.isEmpty(desiredTableName) || operator.matches(desiredTableName, tableName,
        caseSensitive)) {

      List<Constraint> constraints = getConstraintParam(dynamicRule);
      boolean allPass = true;
      for (Constraint constraint : constraints) {
        // A null set is treated like no columns, so the constraint counts as missing.
        Set<String> columnNames = constraint.getColumnNames((Table) databaseObject);
        boolean matchingColumnFound = false;

        if (columnNames != null) {
          // With no column names configured, any column the operator accepts for a null target
          // satisfies the constraint.
          if (desiredColumnName == null) {
            for (String columnName : columnNames) {
              if (operator.matches(null, columnName, caseSensitive)) {
                matchingColumnFound = true;
                break;
              }
            }
          } else {
            // The split does not trim, so "id, name" yields " name" with a leading space. The
            // break only leaves the inner loop, but the flag stays true once any configured column
            // matches.
            final String[] desiredParts = desiredColumnName.split(",");
            for (String desiredColumn : desiredParts) {
              for (String columnName : columnNames) {
                if (operator.matches(desiredColumn, columnName, caseSensitive)) {
                  matchingColumnFound = true;
                  break;
                }
              }
            }
          }
        }

        // One failure per missing constraint, reported with the table's fully qualified name.
        if (!matchingColumnFound) {
          addFailureRuleIteration(databaseObject,
              getFailureMessage(
                  (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.MESSAGE),
                  DatabaseObjectUtils.buildFullyQualifiedName(databaseObject),
                  constraint), dynamicRule);
          allPass = false;
        }
      }
      // Success is recorded only if no constraint failed. A table whose name doesn't match records
      // nothing at all.
      if (allPass) {
        putResultSuccessful(databaseObject, true, dynamicRule);
      }
    }

    return true;
  }

  /**
   * Fills the <TABLE_NAME> and <CONSTRAINT> placeholders of the configured message.
   */
  private String getFailureMessage(String messageTemplate, String tableName,
      Constraint constraint) {
    return messageTemplate.replace("<" + DynamicRuleParameterEnum.TABLE_NAME + ">", tableName)
        .replace("<" + DynamicRuleParameterEnum.CONSTRAINT + ">", constraint.toString());
  }

  /**
   * For non-REGEXP operators the configured value is returned. For REGEXP, any CASE_SENSITIVE
   * parameter is rejected by throwing, and otherwise the default is returned.
   */
  private Boolean getCaseSensitiveParam(DynamicRule dynamicRule, ConstraintOperatorEnum operator)
      throws Exception {
    // Set the default... a parameter value specified below takes precedence.
    Boolean caseSensitive = (Boolean) DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;

    if (operator != ConstraintOperatorEnum.REGEXP) {
      caseSensitive = (Boolean) dynamicRule.getParameterValue(
          DynamicRuleParameterEnum.CASE_SENSITIVE);
    } else {
      if (dynamicRule.getParameter(
          DynamicRuleParameterEnum.CASE_SENSITIVE) != null) {
        throw new Exception(
            String.format(
                "Rule is using a %s operator, but also has a value for the %s param.",
                ConstraintOperatorEnum.REGEXP, DynamicRuleParameterEnum.CASE_SENSITIVE));
      }
    }

    return caseSensitive;
  }

  @Override
  public String getDescription() {
    return "Check for and alert when specified table does not contain the required constraint(s).";
  }

  @Override
  public String getShortName() {
    return "ConstraintMustExist";
  }

  @Override
  public int getPriority() {
    return 570;
  }

  @Override
  public List<RuleParameter<?>> getParameters() {
    // TABLE_NAME and COLUMN_NAME share validation and prompting callbacks that read the
    // CONSTRAINT_OPERATOR value from the parameters being entered.
    return Arrays.asList(
        new RuleParameter<>(DynamicRuleParameterEnum.CONSTRAINT_OPERATOR),
        new RuleParameter<>(DynamicRuleParameterEnum.TABLE_NAME,
            ConstraintMustExist::validateSearchString, ConstraintMustExist::shouldPromptForNames,
            null, true),
        new RuleParameter<>(DynamicRuleParameterEnum.COLUMN_NAME,
            ConstraintMustExist::validateSearchString, ConstraintMustExist::shouldPromptForNames),
        new RuleParameter<>(DynamicRuleParameterEnum.CONSTRAINT), new RuleParameter<>(
        DynamicRuleParameterEnum.CASE_SENSITIVE, null, newParameterValues -> {
      // CASE_SENSITIVE is asked for only when the operator is not REGEXP, since REGEXP rules may
      // not set it.
      Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream().filter(
          pv -> pv.getParameterAsEnum() == DynamicRuleParameterEnum.CONSTRAINT_OPERATOR
      ).findFirst();
      DynamicRuleParameter operatorParam = operatorParamOpt.get();
      Object operator;
      // The operator value may arrive as its enum name or as the enum itself; valueOf throws
      // IllegalArgumentException for an unknown name.
      if (operatorParam.getValue() instanceof String string) {
        operator = ConstraintOperatorEnum.valueOf(string);
      } else {
        operator = operatorParam.getValue();
      }
      return operator != ConstraintOperatorEnum.REGEXP;
    }), new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, String.format(
        "The specified table '<%s>' does not contain the required '<%s>' constraint.",
        DynamicRuleParameterEnum.TABLE_NAME, DynamicRuleParameterEnum.CONSTRAINT), false));
  }

  /**
   * Names are prompted for unless the operator is ALL. With no operator among the values,
   * prompting defaults to true.
   */
  private static Boolean shouldPromptForNames(List<DynamicRuleParameter> newParameterValues) {
    Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream().filter(
        pv -> pv.getParameterAsEnum() == DynamicRuleParameterEnum.CONSTRAINT_OPERATOR
    ).findFirst();

    if (!operatorParamOpt.isPresent()) {
      return true;
    }

    DynamicRuleParameter operatorParam = operatorParamOpt.get();
    Object operator;
    if (operatorParam.getValue() instanceof String string) {
      operator = ConstraintOperatorEnum.valueOf(string);
    } else {
      operator = operatorParam.getValue();
    }
    return operator != ConstraintOperatorEnum.ALL;
  }

  private static Boolean validateSearchString(String value,
      List<DynamicRuleParameter> newParameterValues) {
    Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream().filter(
        pv -> pv.getParameterAsEnum() == DynamicRuleParameterEnum.CONSTRAINT_OPERATOR
    ).findFirst();


    // Without an operator there is nothing to validate against, so the value is accepted.
    if (!operatorParamOpt.isPresent()) {
      return true;
    }

    DynamicRuleParameter operatorParam = operatorParamOpt.get();
    // Only REGEXP values are checked as regular expressions; empty values and other operators
    // always pass. The operator may arrive as its enum name string or as the enum itself.
    if (operatorParam.getValue() == ConstraintOperatorEnum.REGEXP
        || ConstraintOperatorEnum.REGEXP.name().equals(operatorParam.getValue())) {
      if (StringUtil.isNotEmpty(value)) {
        // A non-empty value under REGEXP must be a valid regular expression.
        return new RegexGetter().validate(value);
      }
    }
    return true;
  }

  @Override
  public Extension getExtension() {
    return Extension.PROVIDED;
  }

}
