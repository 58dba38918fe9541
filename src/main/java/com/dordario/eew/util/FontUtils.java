/*
 * Loads typefaces from the app's assets and caches them by asset path in a static, synchronized
 * Hashtable, so each font file is created once per process. The helpers build paths of the form
 * Fonts4000/<name>.otf and leave the text view unchanged when loading fails.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Locale;

import app.logging.AppLogger;

public class FontUtils {
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface getTypeface(String assetPath, Context context) {
        // Failures are not cached, so a missing asset is retried on every call and returns null
        // each time.
        Typeface tf = typefaceCache.get(assetPath);
        if (tf == null) {
            try {
                Context resourceContext = context.getApplicationContext();
                AssetManager am = resourceContext.getAssets();
                tf = Typeface.createFromAsset(am, assetPath);
                typefaceCache.put(assetPath, tf);
            } catch (Exception e) {
                AppLogger.logError(e);
                return null;
            }
        }
        return tf;
    }

    public static Typeface getTypefaceByResId(int resId, Context context) {
        return getTypeface(String.format(Locale.ENGLISH, "Fonts4000/%s.otf", context.getString(resId)), context);
    }

    public static void applyTypeface(TextView textView, String assetPath, Context context) {
        if (assetPath == null)
            return;
        Typeface typeFace = getTypeface(assetPath, context);
        if (typeFace != null) {
            textView.setTypeface(typeFace);
        }
    }

    /**
     * A value of -1 means no font, which keeps the view's current typeface.
     */
    public static void applyTypefaceRes(TextView textView, int rid, Context context) {
        if (rid == -1)
            return;
        Typeface typeFace = getTypeface(String.format(Locale.ENGLISH, "Fonts4000/%s.otf", context.getString(rid)), context);
        if (typeFace != null) {
            textView.setTypeface(typeFace);
        }
    }
}
