// A plain stand-in for the Phileas library, written for this project: only what SensitiveInfoCheck calls.
package ai.philterd.phileas.model.objects;

/**
 * One piece of sensitive data found in a text. Positions are 0-based, the end exclusive.
 */
public class Span {
    private final int characterStart;
    private final int characterEnd;
    private final FilterType filterType;
    private final String context;
    private final String documentId;
    private final double confidence;
    private final String text;
    private final String replacement;
    private final String salt;
    private final boolean ignored;
    private final boolean applied;
    private final String[] window;
    private final int priority;

    private Span(int characterStart, int characterEnd, FilterType filterType, String context, String documentId,
                 double confidence, String text, String replacement, String salt, boolean ignored, boolean applied,
                 String[] window, int priority) {
        this.characterStart = characterStart;
        this.characterEnd = characterEnd;
        this.filterType = filterType;
        this.context = context;
        this.documentId = documentId;
        this.confidence = confidence;
        this.text = text;
        this.replacement = replacement;
        this.salt = salt;
        this.ignored = ignored;
        this.applied = applied;
        this.window = window;
        this.priority = priority;
    }

    public static Span make(int characterStart, int characterEnd, FilterType filterType, String context,
                            String documentId, double confidence, String text, String replacement, String salt,
                            boolean ignored, boolean applied, String[] window, int priority) {
        return new Span(characterStart, characterEnd, filterType, context, documentId, confidence, text, replacement,
                salt, ignored, applied, window, priority);
    }

    public int getCharacterStart() {
        return characterStart;
    }

    public int getCharacterEnd() {
        return characterEnd;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getContext() {
        return context;
    }

    public String getDocumentId() {
        return documentId;
    }

    public double getConfidence() {
        return confidence;
    }

    public String getText() {
        return text;
    }

    public String getReplacement() {
        return replacement;
    }

    public String getSalt() {
        return salt;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public boolean isApplied() {
        return applied;
    }

    public String[] getWindow() {
        return window;
    }

    public int getPriority() {
        return priority;
    }
}
