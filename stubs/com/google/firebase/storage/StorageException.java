// Stand-in for the Firebase Cloud Storage SDK's StorageException, for running the app under
// Robolectric. ERROR_CANCELED is the code the app's SendImageActivity tests for (13040).
package com.google.firebase.storage;

/**
 * These codes are package-private here, while the SDK declares them public.
 */
public class StorageException extends Exception {
    private static final long serialVersionUID = 1L;
    static final int ERROR_UNKNOWN = 13000;
    static final int ERROR_OBJECT_NOT_FOUND = 13010;
    static final int ERROR_CANCELED = 13040;

    private final int errorCode;

    StorageException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
