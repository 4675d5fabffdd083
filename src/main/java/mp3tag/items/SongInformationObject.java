package mp3tag.items;

/**
 * Identifies the album whose songs are loaded from a tag service
 */
public class SongInformationObject {
    private final String songIdentifier;

    /**
     * @param albumId the album id of the tag service
     */
    public SongInformationObject(String albumId) {
        this.songIdentifier = albumId;
    }

    /**
     * @return the album id used to request the songs
     */
    public String getSongIdentifier() {
        return songIdentifier;
    }
}
