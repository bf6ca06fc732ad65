// Stand-in for the embedded database engine's DataSetException, which can't be built here: the store's failure, with its error code.
package com.borland.dx.dataset;

/**
 * A failure of the local store, with the engine's error code (2011: the store file does not
 * exist yet).
 */
public class DataSetException extends RuntimeException {
    private final int errorCode;

    public DataSetException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Throws ex on as a DataSetException, with ex as its cause.
     */
    public static void throwExceptionChain(Exception ex) {
        throw new DataSetException(0, ex.toString(), ex);
    }
}
