package com.cyvivio.crypto;

import android.content.SharedPreferences;

/**
 * A helper class that automatically encrypts string entries before storing them
 * in shared preferences.
 */
public final class EncryptedPreferences {

    /**
     * Original shared preferences instance
     */
    private final SharedPreferences preferences;


    /**
     * A secure cipher to be used
     */
    private final SecureCipher cipher;


    /**
     * A shared preferences editor
     */
    public SharedPreferences.Editor editor;


    /**
     * Constructor
     *
     * @param preferences Input shared preferences instance
     * @param cipher Secure cipher to be used
     */
    public EncryptedPreferences(final SharedPreferences preferences, final SecureCipher cipher) {
        this.preferences = preferences;
        this.cipher = cipher;
        this.editor = null;
    }


    /**
     * Inserts an encrypted string entry into shared preferences.
     *
     * @param key Entry key to be inserted
     * @param input Entry value to be inserted
     */
    public final void putString(final String key, final String input) {

        if (editor == null) {
            editor = preferences.edit();
        }
        final String encrypted = cipher.encrypt(input);
        editor.putString(key, encrypted);
    }


    /**
     * Retrieves a decrypted string from shared preferences.
     *
     * @param key Key of value to be retrieved.
     * @param defaultValue Fallback value to be returned if entry does not exist
     *             or can't be decrypted
     * @return Decrypted value or <code>defaultValue</code> if value could not be decrypted
     */
    public final String getString(final String key, final String defaultValue) {

        String encrypted = preferences.getString(key, null);
        if (encrypted != null) {
            try {
                encrypted = cipher.decrypt(encrypted);
            } catch (final DecryptionException ex) {
                encrypted = defaultValue;
            }
        } else {
            encrypted = defaultValue;
        }
        return encrypted;
    }


    /**
     * Applies pending changes of the editor, if any
     */
    public final void apply() {

        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
