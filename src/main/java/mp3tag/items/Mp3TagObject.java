package mp3tag.items;

import javafx.scene.image.Image;

/**
 * The tags of one song found by a tag service
 */
public class Mp3TagObject {
    private final String song;
    private final String artist;
    private final String album;
    private final String year;
    private final String trackNumber;
    private final Genre genre;
    private final String albumArtist;
    private final String composer;
    private final String discNumber;
    private final String publisher;
    private String comment;
    private String url;
    private String copyright;
    private int bpm = -1;
    private Image albumCover;

    public Mp3TagObject(String song, String artist, String album, String year, String trackNumber, Genre genre,
                        String albumArtist, String composer, String discNumber, String publisher) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.albumArtist = albumArtist;
        this.composer = composer;
        this.discNumber = discNumber;
        this.publisher = publisher;
    }

    /**
     * @return the song title
     */
    public String getSong() {
        return song;
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return the album
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @return the year
     */
    public String getYear() {
        return year;
    }

    /**
     * @return the track number
     */
    public String getTrackNumber() {
        return trackNumber;
    }

    /**
     * @return the genre, or null if unknown
     */
    public Genre getGenre() {
        return genre;
    }

    /**
     * @return the comment, or null if the service gave none
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return the album artist
     */
    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * @return the composer
     */
    public String getComposer() {
        return composer;
    }

    /**
     * @return the url, or null if the service gave none
     */
    public String getURL() {
        return url;
    }

    /**
     * @return the copyright, or null if the service gave none
     */
    public String getCopyright() {
        return copyright;
    }

    /**
     * @return the publisher
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * @return the beats per minute, -1 if unknown
     */
    public int getBpm() {
        return bpm;
    }

    /**
     * @param bpm the beats per minute
     */
    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    /**
     * @return the album cover, or null if there is none
     */
    public Image getAlbumCover() {
        return albumCover;
    }

    /**
     * @param albumCover the album cover
     */
    public void setAlbumCover(Image albumCover) {
        this.albumCover = albumCover;
    }

    @Override
    public String toString() {
        return trackNumber + ". " + artist + " - " + song + " (" + album + ", " + year + ", CD " + discNumber + ")";
    }
}
