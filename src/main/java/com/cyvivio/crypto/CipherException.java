package com.cyvivio.crypto;

/**
 * A cipher exception that is thrown when encoded text cannot be decoded.
 */
public final class CipherException extends Exception {

    public CipherException() {
        super();
    }

    public CipherException(final String message) {
        super(message);
    }
}
