// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.responses;

import ai.philterd.phileas.model.objects.Explanation;

import java.util.Map;

/**
 * The result of filtering a text: the redacted text and the spans found.
 */
public class FilterResponse {
    private final String filteredText;
    private final String context;
    private final String documentId;
    private final int piece;
    private final Explanation explanation;
    private final Map<String, String> attributes;

    public FilterResponse(String filteredText, String context, String documentId, int piece, Explanation explanation,
                          Map<String, String> attributes) {
        this.filteredText = filteredText;
        this.context = context;
        this.documentId = documentId;
        this.piece = piece;
        this.explanation = explanation;
        this.attributes = attributes;
    }

    public String getFilteredText() {
        return filteredText;
    }

    public String getContext() {
        return context;
    }

    public String getDocumentId() {
        return documentId;
    }

    public int getPiece() {
        return piece;
    }

    public Explanation getExplanation() {
        return explanation;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
