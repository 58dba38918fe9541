package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException (unchecked). The stand-in database turns the errors of
 * android.database.sqlite into this type, so callers that catch it see them.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }
}
