/*
 * Checked exception that carries an optional message and cause; its four constructors only pass
 * these on to Exception, so callers must catch or declare it.
 */
package mp3tag.utils.exception;

public class VelocityFilenameException extends Exception {

    public VelocityFilenameException() {
    }

    public VelocityFilenameException(String message) {
        super(message);
    }

    public VelocityFilenameException(String message, Throwable cause) {
        super(message, cause);
    }

    public VelocityFilenameException(Throwable cause) {
        super(cause);
    }
}
