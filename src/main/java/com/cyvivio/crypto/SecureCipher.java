package com.cyvivio.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An utility class that is used to encrypt and decrypt text data.
 * <br/><br/>
 * The encryption is AES with a key derived using the PBEWITHMD5AND128BITAES-CBC-OPENSSL algorithm.
 */
public final class SecureCipher {

    /*
     * Initialization vector to be used for AES encryption.
     */
    private static final byte[] initVector = new byte[] {
        -14,   24,  -71,   -8,
         30,    6,   -7,   72,
        107,  -11,    3, -109,
         70,   -3,  -15,   61
    };


    /*
     * Encryption and decryption chiphers to be used to encrypt and decrypt data
     */
    private Cipher encryptor;
    private Cipher decryptor;


    /**
     * Constructor
     *
     * @param salt The salt to be used to generate secret key.
     * @param password The user password to be used to generate secret key
     * @param pepper Additional data appended to the password to generate secret key.
     * @throws RuntimeException
     *             When key generation fails due to missing algorithm or invalid parameters.
     */
    public SecureCipher(final byte[] salt, final String password, final String pepper) {

        try {
            /* Derive the key, given a password: */
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND128BITAES-CBC-OPENSSL");
            final KeySpec spec = new PBEKeySpec((password + pepper).toCharArray(), salt, 1024, 256);
            final SecretKey key = factory.generateSecret(spec);
            final SecretKey secret = new SecretKeySpec(key.getEncoded(), "AES");

            /* Create the preparatory chiphers: */
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(initVector));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(initVector));
        } catch (final GeneralSecurityException ex) {
            throw new RuntimeException("Invalid environment", ex);
        }
    }


    /**
     * Encrypts string data using AES encryption.
     *
     * @param input The unencrypted data to be encrypted.
     * @return Encrypted, text-encoded data or <code>null</code> if <code>input</code> is null.
     * @throws RuntimeException
     *          When encoding or encryption fails.
     */
    public final String encrypt(final String input) {

        try {

            return (input == null) ? null : BinaryTextCodec.encode(
                encryptor.doFinal(
                    ("com.example.bplog-1|" + input).getBytes("UTF-8")));
        } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
            throw new RuntimeException("Invalid environment", ex);
        }
    }


    /**
     * Decrypts string data which have been encrypted using AES algorithm.
     *
     * @param input Text to be decrypted
     * @return Decrypted data or <code>null</code> if <code>input</code> is null.
     * @throws DecryptionException
     *              When data decryption does not succeed. An exception is also thrown
     *              when data decryption succeeds but resulting string contains invalid header.
     */
    public final String decrypt(final String input) throws DecryptionException {

        String output = null;

        if (input == null) {
            return null;
        }

        /* Expected header string of decrypted data */
        final String header = "com.example.bplog-1|";
        try {
            output = new String(decryptor.doFinal(BinaryTextCodec.decode(input)), "UTF-8");
            if (output.indexOf(header) != 0) {
                throw new DecryptionException("Header not found (invalid data or key):" + input);
            }

            /*
             * Cut off the header
             */
            output = output.substring(header.length(), output.length());
        } catch (final CipherException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException ex) {
            throw new DecryptionException(ex.getMessage() + ":" + input);
        }
        return output;
    }
}
