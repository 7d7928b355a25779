package com.cyvivio.crypto;

/**
 * An exception that is thrown in case decryption fails.
 * <br/><br/>
 * Decryption fails when errors occur during decoding or decryption, or when decrypted data
 * does not start with the expected header.
 */
public final class DecryptionException extends Exception {

    public DecryptionException() {
        super();
    }

    public DecryptionException(final String message) {
        super(message);
    }
}
