/*
 * Prepares a second asset-seeded database, named apart from DatabaseHelper's file, and passes
 * reads and writes on it to SoundData. prepareDatabase deletes the file while the stored version
 * preference is below 30, copies it from assets if it is absent, raises the preference to 712, and
 * after a fresh copy hands the file path, a CipherUtil-derived string and the hashed device id to
 * SoundData.cd. A preference flag keeps that hand-off pending across calls. reinstallDatabase
 * repeats the copy and hand-off without any checks.
 */
package com.dordario.eew.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.DeviceIdUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import app.logging.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteException;

public class DatabaseSetup {
	static String databaseName = "hxX21E";
	
	public static boolean prepareDatabase(final Context context) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		//delete old database
		if (databaseExists(context, databaseName) && settings.getInt("sdIdEJPEJ2wUJz", 0) < 30) {
			// Deletion needs the preference below 30, a lower bound than DatabaseHelper's 60.
			if (!context.deleteDatabase(databaseName)) {
				context.getDatabasePath(databaseName).delete();
			}
		}
		
		//copy new database
		if (!databaseExists(context, databaseName)) {
			try {
				// The flag is stored synchronously before the copy, following the same pattern as
				// DatabaseHelper.upgradeDatabase.
				settings.edit().putBoolean("9JNF5THasdl25WBs9ha", true).commit();
				copyAssetDatabase(context, databaseName);
			} catch (IOException e) {
			    AppLogger.logError(e);
			}
		}

		if (settings.getInt("sdIdEJPEJ2wUJz", 0) <= 62) {
			// Runs when the stored value is at most 62, a missing value reading as 0. The old
			// value is saved under a second key, then replaced by 712. A stored 45 is saved as 45,
			// but a missing value is saved as 712 because of this call's different default. Once
			// 712 is stored, this block and both version-based deletions stop firing.
			settings.edit().putInt("RC81uSOW4Bxf", settings.getInt("sdIdEJPEJ2wUJz", 712)).apply();
			settings.edit().putInt("sdIdEJPEJ2wUJz", 712).apply();
		}
		
		if (settings.getBoolean("9JNF5THasdl25WBs9ha", false)) {
			try {
				SoundData sd = SoundData.getInstance(context);
				String a = CipherUtil.decrypt(CipherUtil.key, CipherUtil.keyPartA + CipherUtil.keyPartB);
				String b = CipherUtil.decrypt(CipherUtil.prefix + "iGzbiDoFw8RcM4nHeHPBkSsfIFzkUZVnXfgiBr", a);
				String c = CipherUtil.decrypt("wztrEZ4ceBOchwIZnJHuYk6oFw" + CipherUtil.saltSuffix, b);
				String deviceId = DeviceIdUtils.generateHashedDeviceId();
				boolean result = sd.cd(context.getDatabasePath(databaseName).getPath(), c, deviceId);
				// On false the flag stays set, so the next prepareDatabase call tries cd again,
				// and the caller sees false. A SQLiteException instead clears the flag.
				if (!result)
					return false;
			} catch (SQLiteException e) {
				AppUtils.logException(e);
			}
			settings.edit().putBoolean("9JNF5THasdl25WBs9ha", false).apply();
		}
		
		return true;
	}

	static boolean databaseExists(Context context, String databaseName) {
		
		File dbFile = context.getDatabasePath(databaseName);
		return dbFile.exists();
	}
	
	/**
	 * Overwrites any existing file, copying in 1024-byte chunks until read returns no more bytes.
	 * mkdir creates only the last missing directory level.
	 */
	static void copyAssetDatabase(Context context, String databaseName) throws IOException {
		
		InputStream is = context.getAssets().open(databaseName);

        File databaseFile = context.getDatabasePath(databaseName);
        databaseFile.getParentFile().mkdir();
		FileOutputStream os = new FileOutputStream(databaseFile);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}

		os.flush();
		os.close();
		is.close();
	}
	
	public static void reinstallDatabase(Context context) {

		SoundData sd = SoundData.getInstance(context);
		if (databaseExists(context, databaseName)) {
			// SoundData is closed before its file is deleted, and on a failed copy or hand-off the
			// file is removed.
			sd.close();
			if (!context.deleteDatabase(databaseName)) {
                context.getDatabasePath(databaseName).delete();
			}
		}
		try {
			DatabaseSetup.copyAssetDatabase(context, databaseName);
			String a = CipherUtil.decrypt(CipherUtil.key, CipherUtil.keyPartA + CipherUtil.keyPartB);
			String b = CipherUtil.decrypt(CipherUtil.prefix + "iGzbiDoFw8RcM4nHeHPBkSsfIFzkUZVnXfgiBr", a);
			String c = CipherUtil.decrypt("wztrEZ4ceBOchwIZnJHuYk6oFw" + CipherUtil.saltSuffix, b);
			String deviceId = DeviceIdUtils.generateHashedDeviceId();
			sd.cd(context.getDatabasePath(databaseName).getPath(), c, deviceId);
		} catch (SQLiteException e) {
            AppUtils.logException(e);
			context.getDatabasePath(databaseName).delete();
		} catch (IOException e) {
			AppUtils.logException(e);
			context.getDatabasePath(databaseName).delete();
		}
	}
	
	public static boolean isUnitValid(Context context, int u) {
		// The value passed on is u plus 9, so u = 1 reaches cb as 10. saveUnitState applies the
		// same offset.
		return SoundData.getInstance(context).cb(u + 9);
	}
	
	public static boolean saveUnitState(Context context, int u) {
		return SoundData.getInstance(context).sb(u + 9);
	}

    public static boolean storeSetting(Context context, String b) {
        SoundData sd = SoundData.getInstance(context);
        return sd.si(b);
    }
	
	/**
	 * Any Throwable is logged and an empty string is returned, whereas getStoredValueB lets
	 * failures propagate to its caller.
	 */
	public static String getStoredValueA(Context context) {
		try {
			return SoundData.getInstance(context).gd(2, 0);
		} catch (Throwable e) {
            AppLogger.logError(e);
		}
		return "";
	}
	
	public static String getStoredValueB(Context context) {
		return SoundData.getInstance(context).gd(5, 0);
	}
}
