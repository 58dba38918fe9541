/*
 * Keeps one process-wide instance of a class with native methods. On the first request it loads
 * native libraries through ReLinker, then calls ni with the path of the DatabaseSetup.databaseName
 * database and the result of DeviceIdUtils.generateHashedDeviceId(). If any step throws, the
 * exception is logged, and the partly set up instance is still kept and returned.
 */
package com.dordario.eew.database;

import android.content.Context;

import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.DeviceIdUtils;
import com.getkeepsafe.relinker.ReLinker;

public class SoundData {

    int xp = 0;
    private static SoundData instance;

    public static synchronized SoundData getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new SoundData();
                instance.loadNativeLibraries(context);
                instance.ni(context.getDatabasePath(DatabaseSetup.databaseName).getPath(), DeviceIdUtils.generateHashedDeviceId());
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        return instance;
    }

    private void loadNativeLibraries(Context context) {
        ReLinker.loadLibrary(context, "stlport_shared");
        // sqlcipher is loaded only when AppUtils.isBelowLollipop() is true; stlport_shared and
        // sqlcipher_ariya are loaded in every case.
        if (AppUtils.isBelowLollipop()) ReLinker.loadLibrary(context, "sqlcipher");
        ReLinker.loadLibrary(context, "sqlcipher_ariya");
    }

    private native void ni(String path, String key);

    public native void close();

    public native boolean cb(int item_id);
    public native boolean sb(int item_id);
    public native boolean cd(String sqlite3_fullpath_prev, String sqlite3_fullpath_new, String key);

    public native boolean si(String sound_id);

    public native String[] gab();
    public native String gd(int item_id, int total_item);
}
