/*
 * An immutable record of one lyric search hit. It holds the identifiers a manager needs to fetch
 * the full text, together with the manager that produced it.
 */
package mp3tag.lyricManager;

/**
 * Class represents the result of {@link OnotesLyricManager} and {@link ChartlyricManager}
 */
public class LyricResult {

    private final String artist;
    private final String song;
    private final int lyricId;
    private final String tableSource;
    private final String lyricChecksum;
    private final String lyric;
    private final AbstractLyricManager lyricManager;

    public LyricResult(String artist, String song, int lyricId, String tableSource, String lyricChecksum, String lyric,
                       AbstractLyricManager lyricManager) {
        this.artist = artist;
        this.song = song;
        this.lyricId = lyricId;
        this.tableSource = tableSource;
        this.lyricChecksum = lyricChecksum;
        this.lyric = lyric;
        this.lyricManager = lyricManager;
    }

    /**
     * Placeholder result with id -1 and every other field null; getLyricManager returns null for
     * it.
     */
    public static LyricResult emptyLyricResult() {
        return new LyricResult(null, null, -1, null, null, null, null);
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public int getLyricId() {
        return lyricId;
    }

    public String getTableSource() {
        return tableSource;
    }

    public String getLyric() {
        return lyric;
    }

    public String getLyricChecksum() {
        return lyricChecksum;
    }

    @Override
    public String toString() {
        return artist + " - " + song;
    }

    /**
     * Lets callers run loadLyric on the same source that found this result.
     */
    public AbstractLyricManager getLyricManager() {
        return lyricManager;
    }
}
