package net.sqlcipher;

import android.database.CursorWrapper;

/**
 * Stand-in for SQLCipher's cursor: wraps the cursor of android.database.sqlite, which does the
 * real work (SQLCipher's native libraries can't load on this JVM).
 */
public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
