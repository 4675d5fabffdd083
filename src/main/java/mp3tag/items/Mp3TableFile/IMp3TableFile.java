/*
 * Methods a table row offers for reading an MP3 file's names and tags and marking it changed.
 */
package mp3tag.items.Mp3TableFile;

public interface IMp3TableFile {
    String getTitle();

    String getFilename();

    String getTrackArtist();

    String getPath();

    void setChanged();
}
