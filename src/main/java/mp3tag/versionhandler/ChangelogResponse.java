/*
 * Immutable holder for one release-note entry: a version, a type, and the same note in English and
 * German, all set once by the constructor and read through getters.
 */
package mp3tag.versionhandler;

public class ChangelogResponse {

    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {

        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    /**
     * VersionHandler chooses between this and getTextDe for each entry, based on the Language
     * property.
     */
    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
