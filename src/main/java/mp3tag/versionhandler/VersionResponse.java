package mp3tag.versionhandler;

/**
 * The current version as answered by the release service
 */
public class VersionResponse {

    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    /**
     * @return the version number, e.g. "4.6.0"
     */
    public String getVersion() {
        return version;
    }
}
