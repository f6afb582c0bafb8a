// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.policy;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What to detect, read by Gson from the JSON SensitiveInfoCheck builds: the identifiers keyed by policy key
 * (each an object of options, the custom patterns an array under "identifiers") and the patterns of span
 * texts to leave alone.
 */
public class Policy {
    private String name;
    /**
     * Raw JSON keyed by name here, unlike Phileas, whose Policy returns a typed Identifiers
     * object.
     */
    private Map<String, JsonElement> identifiers;
    private List<IgnoredPattern> ignoredPatterns;

    public Map<String, JsonElement> getIdentifiers() {
        return identifiers == null ? Collections.emptyMap() : identifiers;
    }

    public List<IgnoredPattern> getIgnoredPatterns() {
        return ignoredPatterns == null ? Collections.emptyList() : ignoredPatterns;
    }

    /**
     * A regular expression; a span whose whole text it matches is not redacted.
     */
    public static class IgnoredPattern {
        private String name;
        private String pattern;

        public String getPattern() {
            return pattern;
        }
    }
}
