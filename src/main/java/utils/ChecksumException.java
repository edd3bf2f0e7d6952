package utils;

/**
 * Thrown by AdManager.verifyPackage when the running package is not the app's own.
 */
public class ChecksumException extends RuntimeException {

    public ChecksumException() {
        super("Package checksum mismatch");
    }
}
