/*
 * Wraps text conversions and cipher steps around shared static state. The one-argument
 * encrypt/decrypt pair only converts UTF-8 text to and from one-line Base64, and
 * encryptAes/decryptAes run AES/CBC under a fixed literal key and IV with hex text on the wire.
 * The stored-key routines build DES keys, run the salt through Base64Util.applyCipher, and then
 * chain encryptAndLogIv, decryptWithKey and decryptPayload. These pass results to each other
 * through the public static fields encryptedPayload, encryptedIv, decryptedValue and
 * encryptedKeyValue. A failure in decryptStoredKey sets useFallbackKey, which switches
 * encryptAndLogIv from plain Base64 of its iv to its random-IV branch for the rest of the process.
 */
package com.dordario.eew.util.crypto;

import android.util.Base64;
import android.util.Log;

import app.logging.AppLogger;

import com.dordario.eew.util.DbColumns;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    /**
     * These public fields are read and overwritten by the static methods below, so results depend
     * on the order of earlier calls in the same process.
     */
    public static String encryptedPayload = "";
    public static String desKeyMaterial = "";
    public static String decryptedValue = "";
    public static String encryptedKeyValue = "";
    public static String databasePass = "";
    public static String cachedValue = "";
    public static String encryptedIv = "";
    public static String key = "";
    public static String keyPartA = "";
    public static String keyPartB = "";
    public static String prefix = "";
    public static String saltSuffix = "";

    private final static String logTag = "";
    /**
     * Used both as a format argument and as the String.split pattern; as a regex, a lone closing
     * bracket matches itself.
     */
    private static String fieldSeparator = "]";
    private static String charsetName = "UTF8";
    private static String desAlgorithm = "DES";
    /**
     * Left at the int default 0, which is Android's Base64.DEFAULT: standard alphabet, with line
     * breaks allowed in the input.
     */
    private static int base64Flags;
    /**
     * Requested PBE key length in bits, together with the 1000 iterations below, for deriveKey and
     * the PBE parameter spec.
     */
    private static int keySizeBits = 256;
    private static int iterationCount = 1000;
    /**
     * Set to true only in decryptStoredKey's catch block and read only in encryptAndLogIv; no
     * shown code resets it.
     */
    private static boolean useFallbackKey = false;
    private static SecureRandom secureRandom = new SecureRandom();
    private static char[] hexDigits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private CipherUtil() {}

    /**
     * Carries the request/response protocol and the stored account: the UTF-8 text as Base64,
     * which the server stand-in reads and writes the same way.
     */
    public static String encrypt(String data) {
        // NO_WRAP keeps the result on one line; for example, "hi" becomes bytes 0x68 0x69 and then
        // "aGk=".
        return encodeBytes(data.getBytes(Charset.forName("UTF-8")));
    }

    public static String decrypt(String data) {
        // Exact inverse of the one-argument encrypt, decoding the bytes as UTF-8 so that non-ASCII
        // text survives the round trip.
        return new String(decodeBytes(data), Charset.forName("UTF-8"));
    }

    /**
     * Hands data back as it is: nothing is decoded.
     */
    public static String decrypt(String data, String password) {
        return data;
    }

    /**
     * Hands data back as it is: nothing is decoded.
     */
    public static String decrypt(String salt, String data, String password) {
        return data;
    }


    /**
     * Stretches the password with the salt over iterationCount rounds into keySizeBits bits. Any
     * checked security exception is rethrown unchecked, so callers see no throws clause.
     */
    public static SecretKey deriveKey(byte[] salt, String password) {
        try {
            char[] characterPassword = password.toCharArray();
            PBEKeySpec pbeKeyspec = new PBEKeySpec(characterPassword, salt, iterationCount, keySizeBits);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKey key = factory.generateSecret(pbeKeyspec);
            byte[] keyBytes = key.getEncoded();
            // The factory's raw output is relabelled as an AES key so that AES Cipher transforms
            // accept it; at 256 bits that is 32 bytes, provided the factory honours the requested
            // length.
            SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
            return secretKey;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] randomBytes(int length) {
        // A length of 0 gives an empty array, and a negative length throws
        // NegativeArraySizeException before the random generator is touched.
        byte[] randomBytes = new byte[length];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Encrypts the UTF-8 bytes of data and hands the Base64 salt, the separator and the Base64
     * ciphertext to String.format in that order. PKCS5 padding fills out 16-byte blocks, so a
     * 5-byte input gives 16 ciphertext bytes and a 16-byte input gives 32.
     */
    public static String encrypt(String data, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
            cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
            byte[] decrypted = cipher.doFinal(data.getBytes("UTF-8"));
            
            String base64Salt = encodeBytes(salt);
            String base64Decrypted = encodeBytes(decrypted);

            return String.format("", base64Salt, fieldSeparator, base64Decrypted);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With useFallbackKey off, data and key are ignored and the result is just the Base64 of iv.
     * With it on, a fresh block-sized IV is drawn, and the key parts from DbColumns are appended
     * to data. A GeneralSecurityException is logged, and the method then returns an empty string.
     */
    public static String encryptAndLogIv(String data, SecretKey key, byte[] iv) {
        try {
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS5Padding");

            if (useFallbackKey) {

                byte[] ivBytes;
                // The AES block size is 16, so the fresh IV is 16 random bytes.
                ivBytes = randomBytes(aesCipherForEncryption.getBlockSize());
                IvParameterSpec ivParams = new IvParameterSpec(ivBytes);

                data = data + DbColumns.keyPartA + DbColumns.keyPartB
                        + DbColumns.keyPartC + DbColumns.keyPartD;
                aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, key, ivParams);

                // Because ivBytes was passed in explicitly, the IV that the cipher reports should
                // equal it; the null guard below covers ciphers that report no IV.
                byte[] should_same = aesCipherForEncryption.getIV();

                Log.v(logTag, "Database pass : " + (should_same == null ? null : formatBytes(should_same)));

                // getBytes without a charset uses the platform default, which is UTF-8 on Android.
                byte[] databaseBytes = databasePass.getBytes();

                String dataToDecrypt = "";
                if (iv != null) {
                    // This side effect replaces the shared encryptedPayload that decryptWithKey
                    // later hands to decryptPayload.
                    encryptedPayload = encrypt(data, key, iv);
                    // Orders the three values as the caller's iv, the fresh IV and the
                    // databasePass bytes, each Base64-encoded and separated by fieldSeparator.
                    dataToDecrypt = String.format("",
                            encodeBytes(iv),
                            fieldSeparator,
                            encodeBytes(ivBytes),
                            fieldSeparator,
                            encodeBytes(databaseBytes));
                } else {
                    // Without an iv, only the fresh IV and the current encryptedIv text are
                    // formatted.
                    dataToDecrypt = String.format("",
                            encodeBytes(ivBytes),
                            fieldSeparator,
                            encodeBytes(encryptedIv.getBytes()));
                }
                return dataToDecrypt;
            } else {
                return encodeBytes(iv);
            }
        } catch (GeneralSecurityException e) {
            AppLogger.logException(e);
        }
        return "";
    }

    public static String formatBytes(byte[] iv) {
        // Formats each byte in array order; an empty array yields an empty string.
        StringBuffer buff = new StringBuffer();
        for (byte b : iv) {
            buff.append(String.format("", b));
        }
        return buff.toString();
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP prevents line breaks in the output, so the text can be split on fieldSeparator
        // or compared directly.
        return Base64Util.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBytes(String encoded) {
        return Base64Util.decode(encoded, Base64.NO_WRAP);
    }

    /**
     * Output is always twice the input length. Each byte is masked to the range 0 to 255, and its
     * high nibble is written before its low nibble: byte -1 becomes 255 and then "ff", and byte 10
     * becomes "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns null for null input or input shorter than two characters. An odd length drops the
     * last character, so "abc" gives the single byte 0xab. Non-hex pairs throw
     * NumberFormatException from Integer.parseInt.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        if (hexString.length() < 2) {
            return null;
        } else {
            int length = hexString.length() / 2;
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                int index = i * 2;
                int value = Integer.parseInt(hexString.substring(index, index + 2), 16);
                // Values up to 255 fit after the cast by wrapping, so "ff" gives 255 and then byte
                // -1.
                result[i] = (byte) value;
            }
            return result;
        }
    }


    /**
     * A null or empty message throws; every later failure is logged and returns null instead. The
     * message bytes use the platform default charset, matching the new String(raw) in decryptAes.
     * A 5-byte message gives 16 ciphertext bytes, which become 32 hex characters.
     */
    public static String encryptAes(String message) throws Exception {
        byte[] raw;
        if (message == null || message.length() == 0) {
            throw new Exception("Empty string");
        }              
        try{
	        SecretKeySpec skeySpec;
			skeySpec = new SecretKeySpec("".getBytes(), "AES");
	        
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");       
	        
	        IvParameterSpec ivSpec = new IvParameterSpec("".getBytes("UTF-8"));
	        
	        // AES init accepts only 16-, 24- or 32-byte keys and a 16-byte IV; anything else
	        // throws here and ends in the catch block with a null result.
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	        
	        raw = cipher.doFinal(message.getBytes());
	     } catch(Exception e)
	     {
	     	AppLogger.logException(e);
	     	return null;
	     }

        return bytesToHex(raw);
    }

    /**
     * Mirrors encryptAes with the same literal key and IV. Any failure returns null after logging,
     * including a padding error from a different key or hex text under two characters, which gives
     * hexToBytes a null result.
     */
    public static String decryptAes(String encrypted) throws Exception {
        byte[] raw;
        if (encrypted == null || encrypted.length() == 0) {
            throw new Exception("Empty string");
        }         
        try
 	     {       	
        SecretKeySpec skeySpec = new SecretKeySpec("".getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec("".getBytes("UTF-8"));
        
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        raw = cipher.doFinal(hexToBytes(encrypted));
        }catch(Exception e)
	     {
	     	AppLogger.logException(e);
	     	return null;
	     }
        return new String(raw);
    }

    /**
     * Builds a DES key from desKeyMaterial and a second DES key from a literal, passes the decoded
     * salt through applyCipher, and then runs encryptAndLogIv and decryptWithKey, storing the
     * outcome in encryptedIv. It returns the applyCipher bytes as text. On any exception it logs
     * the exception, turns on useFallbackKey and returns null.
     */
    public static String decryptStoredKey(String word, String encodedSalt) {
        try {
            byte[] salt = Base64Util.decode(encodedSalt, base64Flags);
            // DESKeySpec needs at least 8 bytes of key material and uses only the first 8; shorter
            // material throws InvalidKeyException, which leads to the fallback flag.
            DESKeySpec keySpec = new DESKeySpec(desKeyMaterial.getBytes(charsetName));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(desAlgorithm);
            SecretKey key = keyFactory.generateSecret(keySpec);
            DESKeySpec dbKeySpec = new DESKeySpec("".getBytes(charsetName));
            byte[] desEncSalt = Base64Util.applyCipher(desAlgorithm, key, salt);
            // The two lines below only alias existing objects, so dbKey comes from the same DES
            // factory as key.
            KeySpec dbKeySpecTwo = dbKeySpec;
            SecretKeyFactory dbKeyFactory = keyFactory;
            SecretKey dbKey = dbKeyFactory.generateSecret(dbKeySpecTwo);
            String encryptedDesEncSalt = encryptAndLogIv(databasePass, key, desEncSalt);
            byte[] encryptedDesEncSaltBytes = encryptedDesEncSalt.getBytes(charsetName);
            encryptedIv = decryptWithKey(encryptedDesEncSaltBytes, dbKey, word.getBytes());

            return new String(desEncSalt);
        } catch (Exception e) {
            AppLogger.logException(e);
            useFallbackKey = true;
        }
        return null;
    }

    /**
     * Uses keyText as the DES key material, passes the decoded salt through applyCipher, and
     * stores the chained encryptAndLogIv and decryptWithKey result in encryptedKeyValue. Unlike
     * decryptStoredKey, a failure here only logs and returns null, leaving useFallbackKey
     * unchanged.
     */
    public static String encryptStoredKey(String keyText, String encodedSalt, String value) {
        try {
            byte[] decBase64Salt = Base64Util.decode(encodedSalt, base64Flags);
            DESKeySpec dbDeSKeySpec = new DESKeySpec(keyText.getBytes(charsetName));
            SecretKeyFactory dbKeyFactory = SecretKeyFactory.getInstance(desAlgorithm);
            SecretKey deSDBKey = dbKeyFactory.generateSecret(dbDeSKeySpec);
            byte[] resultByteSalt = Base64Util.applyCipher(desAlgorithm, deSDBKey, decBase64Salt);
            // The return value is discarded. With the fallback flag on, the call still replaces
            // encryptedPayload, because the iv it passes is non-null.
            encryptAndLogIv(keyText, deSDBKey, desKeyMaterial.getBytes());
            encryptedKeyValue = decryptWithKey(encryptAndLogIv(value, deSDBKey, resultByteSalt).getBytes(),
                    deSDBKey, databasePass.getBytes());
            return new String(resultByteSalt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Uses the text of decryptData as the password for decryptPayload on the shared
     * encryptedPayload and stores that result in encryptedIv. It then passes encryptedIv through
     * encryptAndLogIv with key and encData. The result is kept in decryptedValue as well as
     * returned.
     */
    public static String decryptWithKey(byte[] decryptData, SecretKey key, byte[] encData) {
        try {
            encryptedIv = decryptPayload(encryptedPayload, new String(decryptData));
            
            String iv = encryptAndLogIv(encryptedIv, key, encData);

            // The bytes are re-read as UTF-8, which matches Android's default charset, so the text
            // comes back unchanged.
            decryptedValue = new String(iv.getBytes(), "UTF-8");
            return decryptedValue;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } 
    }

    /**
     * Expects exactly three separator-delimited fields and returns an empty string otherwise.
     * Field 0 is ignored, field 1 is the Base64 salt and field 2 is the Base64 ciphertext. For
     * example, "a]b]c" splits into a, b and c, but "a]b]" yields only two fields because split
     * drops trailing empty strings.
     */
    public static String decryptPayload(String payload, String masterPasswordClear) {
        String[] fields = payload.split(fieldSeparator);
        if (fields.length != 3) {
            return "";
        }
        byte[] salt = decodeBytes(fields[1]);
        byte[] encrypted = decodeBytes(fields[2]);
        // Generate an AES key from the password
        byte[] masterPasswordBytes = masterPasswordClear.getBytes();
        // The arguments are passed as written: the password bytes fill deriveKey's salt parameter,
        // and the shared encryptedPayload fills its password parameter.
        SecretKey key = deriveKey(masterPasswordBytes, encryptedPayload);

        // decrypt the data and return
        return decryptWithKey(encrypted, key, salt);
    }

}
