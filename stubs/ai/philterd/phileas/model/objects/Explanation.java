// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.objects;

import java.util.List;

/**
 * What a filtering run found: the spans it redacted and every span it identified.
 */
public record Explanation(List<Span> appliedSpans, List<Span> identifiedSpans) {
}
