/*
 * Derives device identifiers. getDeviceIdentifier tries the telephony device id, then ANDROID_ID,
 * and falls back to generateDeviceFingerprint when both are null. The two generators build a digit
 * string from Build field lengths modulo 10 and hash it with MD5 into hex. They use no Context and
 * give the same value on every call on one device.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.logging.AppLogger;

public class DeviceIdUtils {
    /**
     * Puts five length digits between a fixed prefix and suffix; a BOARD of length 12 contributes
     * the digit 2. The first 10 of the 32 hex digits are dropped, leaving 22 lowercase characters.
     */
    public static String generateHashedDeviceId() {
        String datalength = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + "68";
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            AppLogger.logError(e1);
        }

        assert m != null;
        m.update(datalength.getBytes(), 0, datalength.length());

        byte[] p_md5Data = m.digest();

        String androidId = "";
        for (byte p_md5Datum : p_md5Data) {
            int b = (0xFF & p_md5Datum);


            // Pads bytes below 0x10 so every byte gives two digits.
            if (b <= 0xF)
                androidId += "0";

            androidId += Integer.toHexString(b);
        }

        return androidId.substring(10);
    }

    public static String generateDeviceFingerprint() {
        // Uses nine length digits and no suffix, and returns all 32 hex digits in upper case.
        String datalength = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10);
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            AppLogger.logError(e1);
        }

        assert m != null;
        m.update(datalength.getBytes(), 0, datalength.length());
        byte[] p_md5Data = m.digest();
        String androidId = "";
        for (byte p_md5Datum : p_md5Data) {
            int b = (0xFF & p_md5Datum);
            if (b <= 0xF)
                androidId += "0";
            androidId += Integer.toHexString(b);
        }
        return androidId.toUpperCase();
    }

    public static String getDeviceIdentifier(Context context) {
        String rootId = null;

        try {
            // Both exception types are ignored, so a missing permission or service simply moves on
            // to the next source.
            rootId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
        } catch (Exception e) {
        }

        if (rootId == null) {
            try {
                rootId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {

            }
        }

        if (rootId == null) {
            return generateDeviceFingerprint();
        }
        return rootId;
    }
}
