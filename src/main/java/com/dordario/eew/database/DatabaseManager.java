/*
 * Holds one process-wide SQLCipher connection to DatabaseHelper's file and hands it out.
 * openDatabase and getDatabase reuse that connection while it is open. Otherwise they open it with
 * different passphrases, the hashed device id or a CipherUtil-derived string, so whichever call
 * opens first sets the passphrase until closeDatabase clears the handle.
 */
package com.dordario.eew.database;

import android.content.Context;

import com.dordario.eew.util.DeviceIdUtils;
import com.dordario.eew.util.crypto.CipherUtil;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private Context appContext;
    private static DatabaseManager instance;

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // SQLCipher's native libraries are loaded here once, before the first helper and
            // connection exist.
            SQLiteDatabase.loadLibs(context);
            instance = new DatabaseManager();
            instance.setHelper(DatabaseHelper.getInstance(context));
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    public void setHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (!isDatabaseOpen()) {
            database = DatabaseHelper.openWritable(helper, DeviceIdUtils.generateHashedDeviceId());
        }
        return database;
    }

    public synchronized boolean isDatabaseOpen(){
        return database != null && database.isOpen();
    }

    public static synchronized boolean isInstanceCreated() {
        return instance != null;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (!isDatabaseOpen()) {
            String a = CipherUtil.decrypt(CipherUtil.key, CipherUtil.keyPartA + CipherUtil.keyPartB);
            String b = CipherUtil.decrypt(CipherUtil.prefix + "iGzbiDoFw8RcM4nHeHPBkSsfIFzkUZVnXfgiBr", a);
            // Opens with the derived string rather than the device id.
            database = DatabaseHelper.openWritable(helper, CipherUtil.decrypt("wztrEZ4ceBOchwIZnJHuYk6oFw" + CipherUtil.saltSuffix, b));
        }
        return database;
    }

    /**
     * Clearing the field makes isDatabaseOpen false, so the next open call opens a new connection.
     */
    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
