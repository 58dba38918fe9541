/*
 * Thin wrappers over android.util.Base64, plus a helper that encrypts a byte array in one call.
 */
package com.dordario.eew.util.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Base64 text of bytes (flags as in android.util.Base64) and a one-shot encryption.
 */
public class Base64Util {

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String encoded, int flags) {
        return Base64.decode(encoded, flags);
    }

    /**
     * Encrypts data with the key under the given transformation, e.g. "DES".
     */
    public static byte[] applyCipher(String algorithm, SecretKey key, byte[] data) throws GeneralSecurityException {
        // A new Cipher per call, so calls share no state; it is only ever initialised for
        // encryption.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
