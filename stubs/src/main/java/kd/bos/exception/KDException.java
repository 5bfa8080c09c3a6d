package kd.bos.exception;

/**
 * Stand-in for the platform's base runtime exception.
 */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
