/*
 * Keeps one SQLCipher database file that is copied out of the app's assets. upgradeDatabase and
 * reinstallDatabase delete the file and copy it again, then writeMetadata opens it through
 * DatabaseManager.getDatabase and runs two statements that carry derived values. The read helpers
 * go through DatabaseManager.openDatabase instead, which opens the file with the hashed device id
 * as passphrase. attachAndMerge attaches a second encrypted file as newdb, checks that it holds
 * enough rows, and replaces one main table from it in a transaction. A shared-preference flag
 * keeps an unfinished metadata step pending for the next upgradeDatabase call.
 */
package com.dordario.eew.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.DbColumns;
import com.dordario.eew.util.DeviceIdUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import app.logging.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Names both the asset and the on-disk file, because copyAssetDatabase writes the asset to the
     * database path of the same name.
     */
    private static String databaseName = "thPL29G";
	private static DatabaseHelper instance;
    private SQLiteDatabase database = null;

	private DatabaseHelper(Context context) {
        // Version 1, with empty onCreate and onUpgrade, because the schema comes wholly from the
        // copied asset file and nothing is created or migrated here.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        if(database != null)
            database.close();
        super.close();
    }

	public void upgradeDatabase(Context context) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		//delete old database
		if (DatabaseSetup.databaseExists(context, databaseName) && settings.getInt("sdIdEJPEJ2wUJz", 0) < 60) {
            // Reached only when the file exists and the stored preference is below 60, where a
            // missing value reads as 0. DatabaseSetup.prepareDatabase raises that preference to
            // 712 once it is at most 62, so after that call this deletion no longer fires. The
            // manager's open handle is closed before the file is removed.
            if (DatabaseManager.isInstanceCreated()) {
                DatabaseManager.getInstance(context).closeDatabase();
            }
			// If deleteDatabase reports failure, the main file is deleted directly as a fallback.
			if (!context.deleteDatabase(databaseName)) {
                context.getDatabasePath(databaseName).delete();
			}
		}
		
		//copy new database
		if (!DatabaseSetup.databaseExists(context, databaseName)) {
			try {
				// commit writes the flag synchronously before the copy starts, so the flag is
				// already stored while copying. Only the end of the metadata block below clears
				// it.
				settings.edit().putBoolean("KDflvK02jl0N9j", true).commit();
				DatabaseSetup.copyAssetDatabase(context, databaseName);
			} catch (IOException e) {
                AppLogger.logError(e);
			}
		}
		
		// Runs when this call copied the file, or when an earlier call set the flag and never
		// cleared it. A SQLiteException is logged and the flag is still cleared, so the step is
		// not tried again.
		if (settings.getBoolean("KDflvK02jl0N9j", false)) {
			try {
				writeMetadata(context);
			} catch (SQLiteException e) {
                AppUtils.logException(e);
			}
			settings.edit().putBoolean("KDflvK02jl0N9j", false).apply();
		}
	}

	/**
	 * Derives a string through three chained CipherUtil.decrypt calls, each using the previous
	 * result, and gets the connection from getDatabase, which opens with that same derived string.
	 * It then runs two raw statements, each built from a DbColumns prefix and one quoted value:
	 * the derived string, then the hashed device id.
	 */
	private static void writeMetadata(Context context) {

		String a = CipherUtil.decrypt(CipherUtil.key, CipherUtil.keyPartA + CipherUtil.keyPartB);
		String b = CipherUtil.decrypt(CipherUtil.prefix + "iGzbiDoFw8RcM4nHeHPBkSsfIFzkUZVnXfgiBr", a);
		String c = CipherUtil.decrypt("wztrEZ4ceBOchwIZnJHuYk6oFw" + CipherUtil.saltSuffix, b);
		String deviceId = DeviceIdUtils.generateHashedDeviceId();
		SQLiteDatabase database = DatabaseManager.getInstance(context).getDatabase();
		database.rawExecSQL(String.format(DbColumns.keyColumn + " = '%s'", c));
		database.rawExecSQL(String.format(DbColumns.deviceIdColumn + " = '%s'", deviceId));
		// Closing the connection and clearing the manager's handle makes the next openDatabase or
		// getDatabase call reopen the file with its own passphrase.
		database.close();
        DatabaseManager.getInstance(context).closeDatabase();
	}
	
	/**
	 * Creates the helper once, lazily, bound to the application context so the singleton does not
	 * hold a shorter-lived context.
	 */
	public synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null)
        	instance = new DatabaseHelper(context.getApplicationContext());
		return instance;
	}
	
	/**
	 * Replaces the file unconditionally, with no version check and no preference flag. If the copy
	 * or writeMetadata fails, the file is deleted rather than left half-prepared.
	 */
	public static void reinstallDatabase(Context context) {
		
		if (DatabaseSetup.databaseExists(context, databaseName)) {
            if (DatabaseManager.isInstanceCreated())
                DatabaseManager.getInstance(context).closeDatabase();
			if (!context.deleteDatabase(databaseName)) {
                context.getDatabasePath(databaseName).delete();
			}
		}
		try {
			DatabaseSetup.copyAssetDatabase(context, databaseName);
			writeMetadata(context);
		} catch (SQLiteException e) {
            AppUtils.logException(e);
			context.getDatabasePath(databaseName).delete();
        } catch (IOException e) {
			e.printStackTrace();
			context.getDatabasePath(databaseName).delete();
		}
	}
	
	/**
	 * Returns false only after main.tableName has been replaced from newdb. It returns true when
	 * the attach fails, the row check fails, the check throws, or the copy fails.
	 */
	public static boolean attachAndMerge(Context context, String path, String key, String tableName) {
		
		// The path and key are placed inside the SQL text. The same connection is used by the row
		// checks below, which also call openDatabase, so those checks can see newdb.
		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
		try {
			db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS newdb KEY '%s'", path, key));
		} catch (SQLiteException e) {
            AppUtils.logException(e);
			// A failed attach leaves nothing attached, so this detach fails too.
			try {
				db.rawExecSQL("DETACH DATABASE newdb");
			} catch (SQLiteException notAttached) {
			}
			return true;
		}
		try {
		// Readings is checked by counting newdb.Readings rows with BookID 6. Any other table is
		// checked by counting newdb rows with UnitID 30. Both checks need at least 15 rows before
		// the main table is touched.
		if (tableName.equals("Readings")) {
			if (!hasReadingsRows(context)) {
				db.rawExecSQL("DETACH DATABASE newdb");
				return true;
			}
		} else {		
			if (!hasEnoughRows(context, "newdb." + tableName)) {
				db.rawExecSQL("DETACH DATABASE newdb");
				return true;
			}
		}
		} catch (Exception e) {
            AppLogger.logError(e);
			db.rawExecSQL("DETACH DATABASE newdb");
			return true;
		}
		// The main table is emptied first, in one transaction with the copy, so a failed copy
		// keeps the old rows. SELECT * needs newdb's table to have the same column count and order.
		try {
			db.rawExecSQL("BEGIN");
			db.rawExecSQL(String.format("DELETE FROM %s", "main." + tableName));
			// The unqualified target resolves to main rather than newdb, because SQLite searches
			// attached databases after main.
			db.rawExecSQL(String.format("INSERT INTO %s SELECT * FROM %s", tableName, "newdb." + tableName));
			db.rawExecSQL("COMMIT");
		} catch (SQLiteException e) {
			AppLogger.logError(e);
			db.rawExecSQL("ROLLBACK");
			db.rawExecSQL("DETACH DATABASE newdb");
			return true;
		}
		// newdb is detached on every return path, so a later attach under the same alias can
		// succeed.
		db.rawExecSQL("DETACH DATABASE newdb");
		return false;
	}
	 
	/**
	 * Counts the rows whose UnitID is 30 in the given table, which may be qualified such as
	 * newdb.Units. It returns true at 15 or more rows: 14 rows give false and 15 give true.
	 */
	public static boolean hasEnoughRows(Context context, String tableName) {
		
		SQLiteDatabase db = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		Cursor cursor = db.query(tableName, null, "UnitID = ?", new String[] {String.valueOf(30)}, null, null, null);
		cursor.moveToFirst();
		boolean enough = cursor.getCount() >= 15;
		cursor.close();
		return enough;
	}

	private static boolean hasReadingsRows(Context context) {

		SQLiteDatabase db = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		// The same 15-row rule as hasEnoughRows, applied to newdb.Readings rows whose BookID is 6.
		Cursor cursor = db.query("newdb.Readings", null, "BookID = ?", new String[] {String.valueOf(6)}, null, null, null);
		cursor.moveToFirst();
		boolean enough = cursor.getCount() >= 15;
		cursor.close();
		return enough;
	}
	
	/**
	 * The table name is built as Book plus the id, so bookId 3 gives Book3. Locale.ENGLISH keeps
	 * the digits in ASCII. index is the zero-based column position in the table's own column
	 * order, because the query selects all columns. The list is empty when there is no connection
	 * or no matching row.
	 */
	public static ArrayList<Integer> queryIntColumn(Context context, int bookId, int unitId, int index) {
		
		SQLiteDatabase database = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		ArrayList<Integer> array = new ArrayList<Integer>();
		if (database != null) {
			String tableName = String.format(Locale.ENGLISH, "Book%d", bookId);
			Cursor cursor = database.query(tableName, null, "UnitID = ?", new String[] {String.format(Locale.ENGLISH, "%d", unitId)}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					array.add(cursor.getInt(index));
				}
				cursor.close();
			}
		}
		return array;
	}
	
	/**
	 * Same lookup as queryIntColumn, reading the column at index as text.
	 */
	public static ArrayList<String> queryStringColumn(Context context, int bookId, int unitId, int index) {
		
		SQLiteDatabase database = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		ArrayList<String> array = new ArrayList<String>();
		if (database != null) {
			String tableName = String.format(Locale.ENGLISH, "Book%d", bookId);
			Cursor cursor = database.query(tableName, null, "UnitID = ?", new String[] {String.format(Locale.ENGLISH, "%d", unitId)}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					array.add(cursor.getString(index));
				}
				cursor.close();
			}
		}
		return array;
	}
	
	/**
	 * Collects column 3, the fourth column, from each Readings row of the given book, in cursor
	 * order.
	 */
	public static ArrayList<String> queryReadingTitles(Context context, int bookId) {
		
		SQLiteDatabase database = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		ArrayList<String> array = new ArrayList<String>();
		if (database != null) {
			Cursor cursor = database.query("Readings", null, "BookID = ?", new String[] {String.format(Locale.ENGLISH, "%d", bookId)}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					array.add(cursor.getString(3));
				}
				cursor.close();
			}
		}
		return array;
	}

    /**
     * Both open paths in DatabaseManager pass through here, each supplying its own passphrase to
     * SQLCipher.
     */
    public static SQLiteDatabase openWritable(DatabaseHelper helper, String passphrase) {
        return helper.getWritableDatabase(passphrase);
    }
}
