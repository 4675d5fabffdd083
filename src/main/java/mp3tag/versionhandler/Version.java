package mp3tag.versionhandler;

/**
 * A dotted numeric version such as "4.6.0"
 */
public class Version implements Comparable<Version> {

    private final String version;

    /**
     * @param version the version, only numbers separated by dots
     * @throws IllegalArgumentException if the version is null or not numeric
     */
    public Version(String version) {
        if (version == null || !version.trim().matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version.trim();
    }

    /**
     * @return the version as text
     */
    public String get() {
        return version;
    }

    /**
     * Compares part by part; missing parts count as 0, so "4.6" equals "4.6.0".
     *
     * @param other the version to compare with
     * @return -1 if this version is older, 0 if equal, 1 if newer
     */
    @Override
    public int compareTo(Version other) {
        String[] thisParts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        int length = Math.max(thisParts.length, otherParts.length);
        for (int i = 0; i < length; i++) {
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
            if (thisPart != otherPart) {
                return thisPart < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
