// Stand-in for the ID-card reader module's error: what failed, with the reader's error code.
package com.quanetia.android.biometric.module.idcard.exception;

public class IDCardReaderException extends Exception {
    private final int errorCode;

    public IDCardReaderException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    // The stand-in reader has no transport beneath it to give a code of its own.
    public int getInternalErrorCode() {
        return 0;
    }
}
