// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.configuration;

import java.util.Properties;

/**
 * The settings of a filtering run. The stand-in detector reads none of them.
 */
public class PhileasConfiguration {
    private final Properties properties;

    public PhileasConfiguration(Properties properties) {
        this.properties = properties;
    }
}
