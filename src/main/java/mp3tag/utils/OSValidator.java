package mp3tag.utils;

/**
 * Tells the operating system the program runs on
 */
public final class OSValidator {

    private OSValidator() {
    }

    /**
     * @return the name of the operating system
     */
    public static String getOS() {
        return System.getProperty("os.name", "");
    }

    /**
     * @return true if the program runs on Windows
     */
    public static boolean isWindows() {
        return getOS().toLowerCase().startsWith("windows");
    }
}
