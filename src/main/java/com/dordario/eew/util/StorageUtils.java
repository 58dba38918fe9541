/*
 * Resolves the app's folders on external storage and offers size, free-space, delete and copy
 * helpers. The app and backup folders start from built-in defaults and are replaced by values
 * stored in the default preferences whenever loadAppDirectory or loadBackupDirectory runs, so
 * every sounds or files path follows the stored choice. The setters change only the in-memory
 * fields, and the next load overwrites them when a preference is stored.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import app.logging.AppLogger;

public class StorageUtils {
    /**
     * Computed once at class load from the primary external storage path, with a trailing slash.
     */
    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static String appDir = externalRoot + ".Publisher/4000 Essential English Words";
    private static final String baseDir = externalRoot + "4000 Essential English Words/";
    public static final String DEFAULT_BACKUP_DIR = baseDir + "BackUps/";
    /**
     * DEFAULT_BACKUP_DIR keeps the built-in value, while backupDir can be changed by the setter or
     * by loadBackupDirectory.
     */
    public static String backupDir = baseDir + "BackUps/";

    public static void setAppDirectory(String dir) {
        appDir = dir;
    }
    public static void setBackupDirectory(String dir) {
        backupDir = dir;
    }

    /**
     * The current field is the fallback, so the last set or loaded directory stays in effect when
     * no preference is stored.
     */
    public static String loadAppDirectory(Context ctx) {
        appDir = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                .getString("z4qwxyM79U62FcQBbB8c", appDir);
        return appDir;
    }

    public static String loadBackupDirectory(Context ctx) {
        backupDir = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).
                getString("rs9RyM79U62FccQB", backupDir);
        return backupDir;
    }

    /**
     * Reads preferences on every call through loadAppDirectory; the default appDir has no trailing
     * slash, hence the leading slash here.
     */
    public static String getSoundsDir(Context ctx) {
        return loadAppDirectory(ctx) + "/Sounds/";
    }

    /**
     * E.g. book 3 gives <appDir>/Sounds/book3/ ending in the platform separator.
     */
    public static String getBookSoundsDir(Context ctx, int book) {
        return getSoundsDir(ctx) + "book" + book + File.separator;
    }

    public static String getFilesDir(Context ctx) {
        return loadAppDirectory(ctx) + "/files/";
    }

    /**
     * Remote paths and URLs also use File.separator, which is / on Android.
     */
    public static String getRemoteSoundsPath(int book) {
        return "/app-4000/Sounds/book" + book + File.separator;
    }

    public static String getRemoteImagesUrl(int book) {
        return "http://dl.publisher.example/app-4000/Images/book" + book + File.separator;
    }

    public static boolean isExternalMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The block count is widened to long before multiplying so large volumes do not overflow int;
     * a path StatFs rejects throws inside it and returns false.
     */
    public static boolean hasFreeSpace(String path, long min) {
        StatFs stat;
        try {
            stat = new StatFs(path);
            long bytesAvailable = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
            return (bytesAvailable >= min);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Walks directories breadth-first with a list as a queue instead of recursion, adding every
     * child's length, directories included; a plain file gives its own length and a missing one
     * gives 0.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();

        List<File> dirs = new LinkedList<>();
        dirs.add(file);

        long result = 0;

        while (!dirs.isEmpty()) {
            File dir = dirs.remove(0);
            if (!dir.exists())
                continue;
            File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0)
                continue;

            for (File child : listFiles) {
                result += child.length();
                if (child.isDirectory())
                    dirs.add(child);
            }
        }

        return result;
    }

    /**
     * Creates the sounds folder with parents first, because the book1 to book6 folders are made
     * with mkdir, which needs the parent to exist.
     */
    public static void ensureDirectories(Context ctx) {
        File file = new File(getSoundsDir(ctx));
        if (!file.exists() || !file.isDirectory())
            file.mkdirs();
        for (int i = 1; i < 7; i++) {
            File bookFile = new File(getBookSoundsDir(ctx, i));
            if (!bookFile.exists() || !bookFile.isDirectory())
                bookFile.mkdir();
        }
    }

    /**
     * E.g. 1572864 gives 1.5 MB in an English locale, 2048 gives 2 KB and 500 gives 500 B; integer
     * division means 1048575 still shows as 1023 KB.
     */
    public static String formatSize(long size) {
        if (size / (1024 * 1024) > 0)
            return new DecimalFormat("#.##").format(size / (1024 * 1024f)) + " MB";
        long k = size / 1024;
        if (k > 0)
            return k + " KB";
        return size + " B";
    }

    /**
     * Returns false when the node is missing or a directory cannot be listed; otherwise true only
     * if every child and the node itself were deleted. After a directory is deleted the isFile
     * check is false, so no node is deleted twice.
     */
    public static boolean deleteRecursively(File node) {
        boolean done = true;
        if (!node.exists())
            return false;
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children == null)
                return false;
            for (File file : children) {
                done &= deleteRecursively(file);
            }
            done &= node.delete();
        }
        if (node.isFile())
            done &= node.delete();
        return done;
    }

    /**
     * Stops at the first file that fails to copy and returns false, leaving files already copied
     * in place; a directory that cannot be listed counts as success.
     */
    public static boolean copyRecursively(File src, File dest) {
        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdirs();
            }

            //list all the directory contents
            String files[] = src.list();
            if(files == null)
                return true;

            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy; a file that fails stops the copy
                if (!copyRecursively(srcFile,destFile))
                    return false;
            }

        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            try {
                copyFile(src, dest);
            } catch (IOException ex) {
                AppLogger.logError(ex);
                return false;
            }

        }
        return true;
    }

    /**
     * Overwrites destFile in 1024-byte chunks and closes the streams in the finally block even
     * when the copy throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        int read;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

}
