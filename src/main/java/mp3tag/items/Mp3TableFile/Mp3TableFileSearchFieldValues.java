package mp3tag.items.Mp3TableFile;

/**
 * The artist and song a file is searched with
 */
public class Mp3TableFileSearchFieldValues {
    private String artist;
    private String song;

    /**
     * @param artist the artist to search for
     * @param song   the song to search for
     */
    public Mp3TableFileSearchFieldValues(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }

    /**
     * @return the artist to search for
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to search for
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * @return the song to search for
     */
    public String getSong() {
        return song;
    }

    /**
     * @param song the song to search for
     */
    public void setSong(String song) {
        this.song = song;
    }

    @Override
    public String toString() {
        return "Mp3TableFileSearchFieldValues{" +
                "artist='" + artist + '\'' +
                ", song='" + song + '\'' +
                '}';
    }
}
