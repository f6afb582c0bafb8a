/*
 * Reads and writes the YAML settings through SnakeYAML. Both paths go through readChecks, which
 * returns the checks map in file order, or an empty map when the file is missing, empty or has no
 * checks key. Reading keeps only the enabled checks and converts their parameters by constant
 * name. Writing loads the whole map, replaces one check's entry and rewrites the file in block
 * style.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The checks settings file: YAML with one entry a check under {@code checks}, each with
 * {@code enabled} and its {@code parameters}.
 */
public class ChecksSettingsFile {

    private static final String CHECKS = "checks";
    private static final String ENABLED = "enabled";
    private static final String PARAMETERS = "parameters";

    /**
     * @return one rule for each enabled check, by short name, holding exactly the parameters the
     * file holds, converted to their types
     * @throws IllegalArgumentException for an unknown parameter name or a value of the wrong type
     */
    @SuppressWarnings("unchecked")
    public static Map<String, DynamicRule> readEnabledRules(Path file) throws IOException {
        // A LinkedHashMap keeps the checks in file order.
        Map<String, DynamicRule> rules = new LinkedHashMap<>();
        for (Map.Entry<String, Object> check : readChecks(file).entrySet()) {
            Map<String, Object> entry = (Map<String, Object>) check.getValue();
            // Only a YAML boolean true enables a check. A missing flag, the string "true", or a
            // key with no body leaves the check out.
            if (entry == null || !Boolean.TRUE.equals(entry.get(ENABLED))) {
                continue;
            }
            List<DynamicRuleParameter> parameters = new ArrayList<>();
            Map<String, Object> values = (Map<String, Object>) entry.get(PARAMETERS);
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    // valueOf counts case, and an unknown parameter name throws
                    // IllegalArgumentException.
                    DynamicRuleParameterEnum parameter = DynamicRuleParameterEnum.valueOf(value.getKey());
                    parameters.add(new DynamicRuleParameter(parameter, parameter.convert(value.getValue())));
                }
            }
            rules.put(check.getKey(), new DynamicRule(check.getKey(), parameters));
        }
        return rules;
    }

    /**
     * Writes the rule's check as enabled with the rule's parameters, keeping the other checks' entries;
     * creates the file when there is none.
     */
    public static void write(Path file, DynamicRule rule) throws IOException {
        Map<String, Object> checks = readChecks(file);
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (DynamicRuleParameter parameter : rule.getParameters()) {
            Object value = parameter.getValue();
            // Enum values are written by constant name, which convert turns back into the constant
            // when the file is read.
            parameters.put(parameter.getParameterAsEnum().name(), value instanceof Enum<?> e ? e.name() : value);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(ENABLED, true);
        entry.put(PARAMETERS, parameters);
        // The previous entry is replaced as a whole, so parameters that are no longer given
        // disappear from the file.
        checks.put(rule.getShortName(), entry);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Only the checks key is written, so any other top-level keys the file held are not
            // kept.
            new Yaml(options).dump(Map.of(CHECKS, checks), writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readChecks(Path file) throws IOException {
        // A missing file counts as having no checks, which is how write creates a new file.
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Object> settings = new Yaml().load(reader);
            // An empty document loads as null, and that also yields an empty map.
            Map<String, Object> checks = settings == null ? null : (Map<String, Object>) settings.get(CHECKS);
            return checks == null ? new LinkedHashMap<>() : checks;
        }
    }
}
