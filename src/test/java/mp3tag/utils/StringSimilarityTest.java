package mp3tag.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The similarity of two titles, which decides which found songs match a file.
 */
class StringSimilarityTest {

    @Test
    void similarityGoesFromOneForEqualTitlesToZero() {
        assertEquals(1.0, StringSimilarity.similarity(" Paper Boats", "paper boats "));
        assertEquals(1.0, StringSimilarity.similarity("", " "));
        assertEquals(9.0 / 16, StringSimilarity.similarity("Nordlicht", "Nordlicht (Live)"));
        assertEquals(0.0, StringSimilarity.similarity("abc", "xyz"));
        assertEquals(0.0, StringSimilarity.similarity(null, "Nordlicht"));
        assertEquals(0.0, StringSimilarity.similarity("Nordlicht", null));
    }
}
