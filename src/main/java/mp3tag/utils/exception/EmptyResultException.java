package mp3tag.utils.exception;

/**
 * A search gave no result
 */
public class EmptyResultException extends Exception {

    public EmptyResultException(String message) {
        super(message);
    }
}
