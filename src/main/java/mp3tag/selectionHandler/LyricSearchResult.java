/*
 * Holds the artist, song name and lyric results of one lyric search, so that a later search can be
 * compared with it.
 */
package mp3tag.selectionHandler;

import java.util.List;

import mp3tag.lyricManager.LyricResult;

public class LyricSearchResult {

    private final String artist;
    private final String songName;
    private final List<LyricResult> lyricSearchResult;

    public LyricSearchResult(final String artist, final String songName, final List<LyricResult> lyricSearchResult) {
        this.artist = artist;
        this.songName = songName;
        this.lyricSearchResult = lyricSearchResult;
    }

    public String getArtist() {
        return artist;
    }

    public String getSongName() {
        return songName;
    }

    public List<LyricResult> getLyricSearchResult() {
        return lyricSearchResult;
    }

    public boolean hasSearchResults() {
        return !lyricSearchResult.isEmpty();
    }

    /**
     * Compares both values ignoring case, and is false when the stored artist or song name is
     * null. For example, "abba" matches a stored "ABBA".
     */
    public boolean isArtistAndSongnameEquals(final String newArtist, final String newSongname) {
        if (artist != null && songName != null) {
            return artist.equalsIgnoreCase(newArtist) && songName.equalsIgnoreCase(newSongname);
        }
        return false;
    }
}
