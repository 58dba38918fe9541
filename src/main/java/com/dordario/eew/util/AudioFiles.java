/*
 * Builds paths to OGG files under the sounds directory from StorageUtils, opens them, and fills
 * that directory from the app's bundled assets. A path is book<book>/<book>_<chapter>.ogg when
 * single is true, which ignores the paragraph, and book<book>/<book>_<chapter>_<paragraph>.ogg
 * otherwise. Each method reads the sounds directory afresh, so a changed app directory applies at
 * the next call.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.logging.AppLogger;

public class AudioFiles {

    /**
     * Returns null, after logging, when the file cannot be opened; a non-null stream must be
     * closed by the caller. E.g. book 2, chapter 3, paragraph 4 with single false opens
     * book2/2_3_4.ogg.
     */
    public static FileInputStream openAudioStream(Context ctx, int book, int chapter, int paragraph, boolean single) {
        FileInputStream stream = null;
        try {
            String file;
            if (single)
                file = StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_" + chapter + ".ogg";
            else
                file = StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_" + chapter + "_" + paragraph + ".ogg";
            File f = new File(file);
            stream = new FileInputStream(f);
        } catch (IOException ex) {
            AppLogger.logError(ex);
        }
        return stream;
    }

    /**
     * Uses the same path rule as openAudioStream without checking that the file exists.
     */
    public static String getAudioPath(Context ctx, int book, int chapter, int paragraph, boolean single) {
        String st;
        if (single)
            st = StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_" + chapter + ".ogg";
        else
            st = StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_" + chapter + "_" + paragraph + ".ogg";
        return st;
    }

    /**
     * Always returns 20 paths, paragraphs 1 to 20, whether or not the files exist.
     */
    public static ArrayList<String> listChapterAudioPaths(Context ctx, int book, int chapter) {
        ArrayList<String> list = new ArrayList<>();

        String base = (StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_" + chapter);
        for (int i = 1; i <= 20; i++) {
            list.add(base + "_" + i + ".ogg");
        }

        return list;
    }

    /**
     * Always returns 30 paths, <book>_1.ogg to <book>_30.ogg, with no existence check.
     */
    public static ArrayList<String> listBookAudioPaths(Context ctx, int book) {
        ArrayList<String> list = new ArrayList<>();

        String base = (StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book" + book + "/" + book + "_");
        for (int i = 1; i <= 30; i++) {
            list.add(base + i + ".ogg");
        }

        return list;
    }

    /**
     * Opens paragraph 1 of book 1, chapter 1; returns null after logging when the file is missing.
     */
    public static FileInputStream openDefaultAudio(Context ctx) {
        FileInputStream stream = null;
        try {
            String file = StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book1/1_1_1.ogg";
            File f = new File(file);
            stream = new FileInputStream(f);
        } catch (IOException ex) {
            AppLogger.logError(ex);
        }
        return stream;
    }

    /**
     * The presence of book1/1_5.ogg means the bundled sounds were already copied. Until that file
     * exists, every call copies again. The book1 folder must already exist, and a file that fails
     * to copy is removed and skipped silently.
     */
    public static void copyBundledSounds(Context ctx) {
        File file = new File(StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book1", "1_5.ogg");
        if (file.exists())
            return;
        AssetManager assets = ctx.getAssets();
        String[] files = null;
        try {
            files = assets.list("sounds");
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        // A failed asset listing is logged and leaves nothing copied.
        if (files == null) return;
        for (String filename : files) {
            InputStream in;
            OutputStream out;
            // Each asset keeps its own file name inside the book1 folder.
            File target = new File(StorageUtils.getSoundsDir(ctx.getApplicationContext()) + "book1", filename);
            try {
                in = assets.open("sounds/" + filename);
                out = new FileOutputStream(target);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException ignored) {
                // A part copy is removed, so the next call copies the file again.
                target.delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream; neither stream is closed here.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Deletes bootanim0.raw and bootanim1.raw from the book 1 sounds folder; a missing file only
     * makes deleteRecursively return false.
     */
    public static void deleteBootAnimations(Context ctx) {
        for (int i = 0; i < 2; i++) {
            File nativeFile = new File(StorageUtils.getBookSoundsDir(ctx.getApplicationContext(), 1) + "bootanim" + i + ".raw");
            StorageUtils.deleteRecursively(nativeFile);
        }
    }
}
