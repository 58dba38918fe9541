/*
 * Keeps a launch count, the first-launch time and an opt-out flag in a private preferences file
 * and mirrors them in static fields. onStart must run first in each process, since
 * shouldShowRateDialog reads only the static fields. setOptOut and clearSharedPreferences change
 * both copies.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Decides when to ask for a rating: once the app has been launched LAUNCH_TIMES times or installed
 * for INSTALL_DAYS days, unless the user opted out. onStart counts a launch and loads the state
 * that shouldShowRateDialog reads.
 */
public class RateThisApp {

    private static final String PREF_NAME = "rate_prompt";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_count";
    private static final String KEY_OPT_OUT = "opt_out";

    private static final int INSTALL_DAYS = 7;
    private static final int LAUNCH_TIMES = 10;

    /**
     * Defaults until onStart loads the stored values.
     */
    private static long installDate = new Date().getTime();
    private static int launchTimes = 0;
    private static boolean optOut = false;

    public static void onStart(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = new Date().getTime();
        // The first onStart stores the current time as the install date; later ones keep it.
        installDate = pref.getLong(KEY_INSTALL_DATE, now);
        launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        optOut = pref.getBoolean(KEY_OPT_OUT, false);
        pref.edit().putLong(KEY_INSTALL_DATE, installDate).putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
    }

    public static boolean shouldShowRateDialog() {
        if (optOut)
            return false;
        // Whole days since install, rounded down: 6.9 days gives 6, so at that point only the
        // launch count can trigger the dialog.
        long days = (new Date().getTime() - installDate) / (24L * 60 * 60 * 1000);
        return launchTimes >= LAUNCH_TIMES || days >= INSTALL_DAYS;
    }

    public static void setOptOut(Context context, boolean optOut) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
        RateThisApp.optOut = optOut;
    }

    /**
     * "Later": the launch count and the install date start again from now.
     */
    public static void clearSharedPreferences(Context context) {
        // The opt-out flag is left as it was.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply();
        installDate = new Date().getTime();
        launchTimes = 0;
    }
}
