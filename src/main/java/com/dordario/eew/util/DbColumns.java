/*
 * Holds shared static strings: four key parts that CipherUtil.encryptAndLogIv appends to its input
 * on its fallback path, two column-name fields, and three seven-entry string tables.
 */
package com.dordario.eew.util;

public class DbColumns {

    public static String keyPartA = "";
    public static String keyPartB =  "";
    public static String keyPartC = "";
    public static String keyPartD = "";
    public static String keyColumn = "";
    public static String deviceIdColumn = "";
    /**
     * final fixes only the array reference, so any caller can still reassign entries.
     */
    public static final String[] stringTableE = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    public static final String[] stringTableF = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    public static final String[] stringTableG = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

}
