package mp3tag.utils.exception;

/**
 * youtube-dl failed or cannot be used
 */
public class YoutubeDLException extends Exception {

    public YoutubeDLException(String message) {
        super(message);
    }

    /**
     * @param message      what went wrong
     * @param downloadLink the link that could not be downloaded, added to the message
     */
    public YoutubeDLException(String message, String downloadLink) {
        super(message + " (download link: " + downloadLink + ")");
    }
}
