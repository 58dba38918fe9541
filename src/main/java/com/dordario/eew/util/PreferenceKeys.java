package com.dordario.eew.util;

/**
 * Preference keys kept per book, indexed by book number 1 to 6; entry 0 is not used by a book.
 */
public class PreferenceKeys {

    /** The stored database version of each book. */
    public static final String[] limitKeys = {
            "lmK0book", "lmK1book", "lmK2book", "lmK3book", "lmK4book", "lmK5book", "lmK6book"
    };

    /** Whether an update of each book's database is available. */
    public static final String[] flagKeys = {
            "flK0book", "flK1book", "flK2book", "flK3book", "flK4book", "flK5book", "flK6book"
    };
}
