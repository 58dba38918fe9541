package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: hands every call on to android.database.sqlite, which
 * really runs here (SQLCipher's native libraries can't load on this JVM). The passphrase is
 * accepted and not used, so the files are plain SQLite files.
 */
public class SQLiteDatabase {

    /** The key clause of SQLCipher's "ATTACH DATABASE 'file' AS name KEY 'passphrase'". */
    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\s.*?)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");

    /** What the helper's factory argument is; nothing here uses one. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /** Runs one statement; an ATTACH's KEY clause (a passphrase) is dropped. */
    public void rawExecSQL(String sql) {
        try {
            // Only a KEY clause at the end of an ATTACH is cut, so "ATTACH DATABASE 'b.db' AS b
            // KEY 'x';" runs as "ATTACH DATABASE 'b.db' AS b" and b stays unencrypted, where
            // SQLCipher would key it.
            db.execSQL(ATTACH_KEY.matcher(sql).replaceFirst("$1"));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return new Cursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    /**
     * Android's errors are rewrapped here, keeping their message and cause.
     */
    static SQLiteException wrap(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) {
            return (SQLiteException) e;
        }
        SQLiteException wrapped = new SQLiteException(e.getMessage());
        wrapped.initCause(e);
        return wrapped;
    }
}
