/*
 * Runs the interactive customize command: finds one check among those the service locator
 * supplies, prompts for each of its parameters, then prompts for the secondary parameters the
 * check derives from those answers, and writes everything as an enabled rule into the YAML
 * settings file. All answers go into one list. Each later prompt predicate and validator reads
 * that list, so parameters are asked strictly in order and the two askAll calls cannot be swapped.
 * With auto-update off, a yes/no prompt that defaults to no guards the write.
 */
package com.dradedex.liquibase.ext.checks.command;

import com.dradedex.liquibase.ext.checks.config.ChecksSettingsFile;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.ui.InputHandler;
import liquibase.ui.UIService;

/**
 * {@code checks customize}: asks for the parameters of one check, offering their defaults, and writes
 * them, with the check enabled, into the settings file. With {@code --auto-update=off} it asks before
 * saving.
 */
public class ChecksCustomizeCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "customize"};

    public static final CommandArgumentDefinition<String> CHECKNAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> AUTO_UPDATE_ARG;

    /** Hands the typed text back as it is; this step converts and validates it itself. */
    private static final InputHandler<String> AS_TYPED = (input, type) -> input;

    static {
        // The builder ties every argument to this command name, so the arguments are registered
        // when the class loads, before any run.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHECKNAME_ARG = builder.argument("checkname", String.class).required()
                .description("The short name of the check to customize").build();
        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class)
                .defaultValue(ChecksRunCommandStep.DEFAULT_CHECKS_SETTINGS_FILE).description("The checks settings file").build();
        AUTO_UPDATE_ARG = builder.argument("autoUpdate", String.class)
                .defaultValue("off").description("on: save without asking; off: ask before saving").build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The value is trimmed and lower-cased, so " On" is accepted. Any other value fails here,
        // before the user is asked anything.
        String autoUpdate = commandScope.getArgumentValue(AUTO_UPDATE_ARG).trim().toLowerCase(Locale.ROOT);
        if (!autoUpdate.equals("on") && !autoUpdate.equals("off")) {
            throw new IllegalArgumentException("--auto-update must be on or off, not '" + autoUpdate + "'");
        }
        // findCheck throws for an unknown name, so a mistyped check ends the command before any
        // prompt is shown.
        AbstractLiquibaseRule check = findCheck(commandScope.getArgumentValue(CHECKNAME_ARG));
        UIService ui = Scope.getCurrentScope().getUI();

        List<DynamicRuleParameter> values = new ArrayList<>();
        // Secondary parameters come from the check's answers to its primary ones, so they must be
        // generated after the first round. Both rounds append to the same list.
        askAll(check.getParameters(), values, ui);
        askAll(check.generateSecondaryParameters(values), values, ui);

        // Autoflush is on, so each printed line reaches the command output at once.
        PrintStream out = new PrintStream(resultsBuilder.getOutputStream(), true);
        Path file = Path.of(commandScope.getArgumentValue(CHECKS_SETTINGS_FILE_ARG));
        // Only "off" asks here; "on" goes straight to the write. When the user declines, the file
        // is not touched.
        if (autoUpdate.equals("off") && !askSave(ui, "Save the settings of " + check.getShortName() + " to " + file + "?")) {
            out.println("The settings of " + check.getShortName() + " were not saved.");
            return;
        }
        // The check's whole entry is replaced; the entries of other checks in the file are kept.
        ChecksSettingsFile.write(file, new DynamicRule(check.getShortName(), values));
        out.println("Wrote the settings of " + check.getShortName() + " to " + file.toAbsolutePath());
    }

    /**
     * Scans the located checks in order and returns the first whose short name equals the argument
     * exactly, with case counted. When nothing matches, every name seen has been collected for the
     * error message.
     */
    private static AbstractLiquibaseRule findCheck(String shortName) {
        List<String> known = new ArrayList<>();
        for (AbstractLiquibaseRule check : Scope.getCurrentScope().getServiceLocator().findInstances(AbstractLiquibaseRule.class)) {
            if (check.getShortName().equals(shortName)) {
                return check;
            }
            known.add(check.getShortName());
        }
        // Sorted so the error lists the known names alphabetically, whatever order the locator
        // returned them in.
        Collections.sort(known);
        throw new IllegalArgumentException("Unknown check '" + shortName + "'. Known checks: " + String.join(", ", known));
    }

    /**
     * Asks each parameter in order that its prompt predicate lets through, adding the converted
     * answers to the values; a hidden parameter gets its default without a question.
     */
    private static void askAll(List<RuleParameter<?>> parameters, List<DynamicRuleParameter> values, UIService ui) {
        for (RuleParameter<?> ruleParameter : parameters) {
            DynamicRuleParameterEnum parameter = ruleParameter.parameter;
            Object value;
            // A hidden parameter never reaches the predicate or a prompt. If its default does not
            // fit the type, convert throws, and that ends the command.
            if (ruleParameter.hidden) {
                value = parameter.convert(ruleParameter.getOfferedDefault());
            } else if (ruleParameter.promptPredicate == null || ruleParameter.promptPredicate.apply(values)) {
                value = ask(ruleParameter, values, ui);
            } else {
                // A skipped parameter adds nothing, so later predicates and validators see it as
                // absent.
                continue;
            }
            // A null value is left out of the rule, so it is not written to the settings file. It
            // comes from an empty answer to an optional parameter or from a null hidden default.
            if (value != null) {
                values.add(new DynamicRuleParameter(parameter, value));
            }
        }
    }

    /**
     * @return the answer converted to the parameter's type, or null for an empty answer to an
     * optional parameter; asks again until the answer converts and is valid
     */
    private static Object ask(RuleParameter<?> ruleParameter, List<DynamicRuleParameter> values, UIService ui) {
        DynamicRuleParameterEnum parameter = ruleParameter.parameter;
        Object offered = ruleParameter.getOfferedDefault();
        // An enum default is offered by its constant name, for example STARTS_WITH for
        // OperatorEnum.STARTS_WITH, so accepting it converts straight back through convert's
        // upper-cased valueOf.
        String offeredText = offered == null ? null : offered instanceof Enum<?> e ? e.name() : offered.toString();
        String choices = listChoices(parameter);
        // For example, CONSTRAINT's question ends with " (from PRIMARY_KEY, FOREIGN_KEY, UNIQUE,
        // NOT_NULL)". Boolean parameters get " (true/false)" and all others get no hint.
        String question = parameter.name() + ": " + parameter.description
                + (choices != null ? " (from " + choices + ")" : parameter.type == Boolean.class ? " (true/false)" : "");
        while (true) {
            String answer = ui.prompt(question, offeredText, AS_TYPED, String.class);
            // A blank answer returns null only for an optional parameter; a required one gets a
            // message and the question is asked again.
            if (answer == null || answer.trim().isEmpty()) {
                if (ruleParameter.optional) {
                    return null;
                }
                ui.sendMessage(parameter.name() + " needs a value.");
                continue;
            }
            try {
                // Conversion runs before validation, and both throw IllegalArgumentException,
                // which is caught below. The custom validator gets the raw text together with the
                // earlier answers and can reject an answer that converts.
                Object value = parameter.convert(answer);
                parameter.validate(answer);
                if (ruleParameter.validator == null || ruleParameter.validator.apply(answer, values)) {
                    return value;
                }
                ui.sendMessage("'" + answer + "' is not a valid value for " + parameter.name() + ".");
            } catch (IllegalArgumentException e) {
                // For choice parameters, the exception's own message is replaced by the list of
                // allowed names.
                String reason = choices != null ? "choose from " + choices : e.getMessage();
                ui.sendMessage("'" + answer + "' is not a valid value for " + parameter.name() + ": " + reason);
            }
        }
    }

    /**
     * @return the names an enum or list parameter takes, comma-separated; null for other parameters
     */
    private static String listChoices(DynamicRuleParameterEnum parameter) {
        // An enum-typed parameter offers its own constants. A list parameter such as CONSTRAINT is
        // typed String, so it offers the constants of listOf instead.
        Class<?> choices = parameter.type.isEnum() ? parameter.type : parameter.listOf;
        if (choices == null) {
            return null;
        }
        return Arrays.stream(choices.getEnumConstants()).map(c -> ((Enum<?>) c).name()).collect(Collectors.joining(", "));
    }

    private static boolean askSave(UIService ui, String question) {
        while (true) {
            // The default offered is "no". Answers are trimmed and compared without case, so "Y"
            // counts as yes. A null or unknown answer repeats the question.
            String answer = ui.prompt(question + " (yes/no)", "no", AS_TYPED, String.class);
            String text = answer == null ? "" : answer.trim().toLowerCase(Locale.ROOT);
            if (text.equals("yes") || text.equals("y")) {
                return true;
            }
            if (text.equals("no") || text.equals("n")) {
                return false;
            }
            ui.sendMessage("Please answer yes or no.");
        }
    }
}
