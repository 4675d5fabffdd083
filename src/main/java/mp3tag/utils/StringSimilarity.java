package mp3tag.utils;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Measures how similar two texts are
 */
public final class StringSimilarity {

    private StringSimilarity() {
    }

    /**
     * Similarity from the Levenshtein distance, ignoring case and surrounding spaces.
     *
     * @param first  the first text
     * @param second the second text
     * @return 1 for equal texts down to 0 for completely different ones; 0 if one text is null
     */
    public static double similarity(String first, String second) {
        if (first == null || second == null) {
            return 0;
        }
        String a = first.trim().toLowerCase();
        String b = second.trim().toLowerCase();
        int longerLength = Math.max(a.length(), b.length());
        if (longerLength == 0) {
            return 1;
        }
        return (longerLength - LevenshteinDistance.getDefaultInstance().apply(a, b)) / (double) longerLength;
    }
}
