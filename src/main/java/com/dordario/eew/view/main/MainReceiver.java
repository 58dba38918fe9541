/*
 * Reacts to broadcasts by setting the launcher badge and the widget badge to the number of due
 * cards. After a boot or unlock broadcast it then reschedules the review reminder; for any other
 * broadcast it may start the reminder service and copy the card database to a backup file. A
 * backup runs only when a master preference and the preference for today's weekday are both on,
 * and backupDatabase is public so other code can call it directly. Failures are logged rather than
 * thrown.
 */
package com.dordario.eew.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.todayCards.ReviewCardsReminderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import app.logging.AppLogger;
import me.leolin.shortcutbadger.ShortcutBadger;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BookDatabase cardsOpenHelper = BookDatabase.getInstance(context);
            Cursor cursor = cardsOpenHelper.queryDueCards(context);

            // The due count is the cursor's row count, and the cursor is closed right away because
            // no row data is read.
            int dueCount = cursor.getCount();
            cursor.close();
            ShortcutBadger.applyCount(context, dueCount);
            AppUtils.updateWidgetBadge(context, dueCount);

            // After a reboot or unlock only the reminder is rescheduled; the reminder service and
            // the backup run for every other action.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
                MainActivity.scheduleReminder(context);
            else {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                // The reminder service starts only when cards are due and its preference is on,
                // which it is by default.
                if (dueCount != 0 && preferences.getBoolean("5Pi42NKjNs", true)) {
                    Intent service = new Intent(context, ReviewCardsReminderService.class);
                    context.startService(service);
                }

                // Each weekday has its own preference key, and all default to off except the
                // Friday key. With untouched settings, an automatic backup therefore runs on
                // Fridays only, and only while the master preference, which defaults to on, stays
                // set.
                if (preferences.getBoolean("k71MfHeW5y", true))
                    switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            if (preferences.getBoolean("nS2hJdByyx", false))
                                backupDatabase(context);
                            break;
                        case Calendar.MONDAY:
                            if (preferences.getBoolean("BBw205fwsx", false))
                                backupDatabase(context);
                            break;
                        case Calendar.TUESDAY:
                            if (preferences.getBoolean("ZRTx0ZmaDh", false))
                                backupDatabase(context);
                            break;
                        case Calendar.WEDNESDAY:
                            if (preferences.getBoolean("qDx1k9wOaH", false))
                                backupDatabase(context);
                            break;
                        case Calendar.THURSDAY:
                            if (preferences.getBoolean("F7ooFUJbF5", false))
                                backupDatabase(context);
                            break;
                        case Calendar.FRIDAY:
                            if (preferences.getBoolean("5TgSjWtBOS", true))
                                backupDatabase(context);
                            break;
                        case Calendar.SATURDAY:
                            if (preferences.getBoolean("Uk8N7CkMvg", false))
                                backupDatabase(context);
                            break;
                    }
            }
        } catch (Exception e) {
            AppLogger.log(e);
        }
    }

    public static void backupDatabase(Context context) {
        try {
            File backupDirectory = new File(StorageUtils.loadBackupDirectory(context));

            if (!backupDirectory.exists() || !backupDirectory.isDirectory()) {
                backupDirectory.mkdirs();
            }

            Time time = new Time();
            time.setToNow();
            // With true, format3339 gives the date only, so every auto backup made on the same day
            // gets the same name and the existence check below keeps just the first one.
            String date = time.format3339(true);

            String title = String.format(Locale.ENGLISH, "backup-%s-%s", date, "Auto backup");

            // The file path is the directory string followed directly by the title, with no
            // separator added here.
            String outFileName = StorageUtils.loadBackupDirectory(context) + title;

            File targetFile = new File(outFileName);
            if (!targetFile.exists()) {
                // Copies the raw cards_db file byte for byte, without going through the database
                // API.
                try {

                    // Open your local db as the input stream
                    InputStream myInput = new FileInputStream(context.getDatabasePath("cards_db"));

                    OutputStream myOutput = new FileOutputStream(targetFile);

                    // Transfer bytes from the input file to the output file
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop, and each pass writes
                    // only the bytes actually read into the 1024-byte buffer.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    // Close the streams
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                } catch (IOException e) {
                    AppLogger.log(e);
                }
            }
        } catch (Exception e) {
            AppLogger.log(e);
        }
    }
}
