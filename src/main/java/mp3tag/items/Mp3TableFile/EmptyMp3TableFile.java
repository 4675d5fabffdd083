package mp3tag.items.Mp3TableFile;

/**
 * Every getter returns null and setChanged does nothing, so callers must handle null.
 */
public class EmptyMp3TableFile implements IMp3TableFile {
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public String getTrackArtist() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public void setChanged() {

    }
}
