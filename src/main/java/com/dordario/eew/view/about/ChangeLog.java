/*
 * Reads the saved version code at construction and compares it with the installed one. getLog
 * walks the changelog XML once, starting a ChangeLogRelease at each release tag it keeps and
 * adding each change tag's text to it. saveCurrentVersion, also called by onDeclined, stores the
 * installed version, which only a new ChangeLog reads back.
 */
package com.dordario.eew.view.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's release notes, read from res/xml/changelog.xml (newest release first), and the
 * version code for which the user last saw them.
 */
public class ChangeLog {
    private static final String LAST_VERSION_KEY = "changelog_last_version";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * -1 while no version has been saved.
     */
    private final int lastVersion;
    private final int currentVersion;

    public ChangeLog(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastVersion = prefs.getInt(LAST_VERSION_KEY, -1);
        int version = 0;
        try {
            // The version stays 0 when the package lookup fails.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logException(e);
        }
        currentVersion = version;
    }

    public boolean hasNewVersion() {
        // E.g. saved 41 and installed 42 gives true; a first run, with -1 saved, always does.
        return lastVersion < currentVersion;
    }

    /**
     * Without a saved version it is unknown which releases are new to the user, so all are shown.
     */
    public boolean isFullLogNeeded() {
        return lastVersion == -1;
    }

    /**
     * @param full every release, or only those newer than the version last saved
     */
    public List<ChangeLogRelease> getLog(boolean full) {
        List<ChangeLogRelease> releases = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.changelog);
        try {
            ChangeLogRelease release = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    // Reset for every release, so the change tags of a skipped release are not
                    // added to the previous kept one.
                    release = null;
                    // A release without a versioncode counts as 0. With 41 saved, releases 43, 42
                    // and 41 keep 43 and 42; with no saved version (-1) every release passes
                    // anyway.
                    if (full || parser.getAttributeIntValue(null, "versioncode", 0) > lastVersion) {
                        release = new ChangeLogRelease(parser.getAttributeValue(null, "version"));
                        releases.add(release);
                    }
                } else if ("change".equals(parser.getName()) && release != null) {
                    // nextText reads the tag's text and moves the parser to its end tag.
                    release.changes.add(parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error ends the loop, but the releases read so far are still returned.
            AppUtils.logException(e);
        } finally {
            parser.close();
        }
        return releases;
    }

    public void saveCurrentVersion() {
        // lastVersion is final, so this instance keeps answering hasNewVersion and getLog from the
        // old value.
        prefs.edit().putInt(LAST_VERSION_KEY, currentVersion).apply();
    }

    /**
     * Closing the log without asking for more counts as having read it.
     */
    public void onDeclined() {
        saveCurrentVersion();
    }

    /**
     * One release: its version name from the version attribute and its change texts in file order.
     */
    public static class ChangeLogRelease {
        public final String version;
        public final List<String> changes = new ArrayList<>();

        ChangeLogRelease(String version) {
            this.version = version;
        }
    }
}
