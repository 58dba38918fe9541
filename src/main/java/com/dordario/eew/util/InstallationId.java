/*
 * Returns a random per-installation UUID kept in the file ACRA-INSTALLATION in the app's files
 * directory. The first call writes the file if it is absent, reads it back and caches the text in
 * a static field. The method is synchronized so concurrent first calls cannot both create the
 * file. On failure it returns a fixed message string and caches nothing, so the next call tries
 * again.
 */
package com.dordario.eew.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import app.logging.AppLogger;

public final class InstallationId {
    private static String installationId;

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "ACRA-INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                installationId = readInstallationFile(installation);
            } catch (IOException e) {
                AppLogger.logMessage("Couldn't retrieve InstallationId for " + context.getPackageName() + e);
                return "Couldn't retrieve InstallationId";

            } catch (RuntimeException e) {
                AppLogger.logMessage("Couldn't retrieve InstallationId for " + context.getPackageName() + e);
                return "Couldn't retrieve InstallationId";

            }
        }
        return installationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into one array, so the id is the file's full content, decoded with
        // the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        try {
            f.readFully(bytes);
        } finally {
            try {
                f.close();
            } catch (IOException ignored) {
            }
        }
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            // Writes the 36-character UUID text with no trailing newline.
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
