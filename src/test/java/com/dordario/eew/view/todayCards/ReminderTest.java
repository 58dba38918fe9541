/*
 * Checks the background side of the review reminders under Robolectric: the home-screen widget's
 * badge and click, the daily alarm set by MainActivity.scheduleReminder and what MainReceiver does
 * when it fires, and the weekly automatic backup. MainReceiver is called directly with the intent
 * each path would deliver, and its effects are read back through Robolectric shadows (broadcasts,
 * started services, the posted notification and the alarm list). Due cards come from due(), which
 * schedules a new book 1 card at grade 0. The WidgetHost shadow is installed through @Config so
 * that updates sent by provider reach the widgets the test created.
 */
package com.dordario.eew.view.todayCards;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.SpacedScheduler;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.view.main.MainActivity;
import com.dordario.eew.view.main.MainReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderTest.WidgetHost.class)
public class ReminderTest {

    /** The home screen's widget host: an update by provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards the provider-wide update to the id-based overload with every id registered
            // for that provider, so a view fetched by getViewFor after MainReceiver runs shows the
            // new badge.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * A fresh folder per test holds the backup directory, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void due(int word) {
        // Schedules a new book 1 card at grade 0 and saves it; the tests count such a card as due,
        // both in the badge and in the reminder.
        BookDatabase.getInstance(app).saveCard(new SpacedScheduler().schedule(new LearningData(word, 1), 0, false));
    }

    private static String badge(View widget) {
        TextView badge = widget.findViewById(R.id.widget_badge);
        // Returns the badge text, or null while the badge view is not VISIBLE, which is how an
        // empty count reads.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void widgetShowsTheDueCountOpensTheReviewAndIsPushedWhenTheCountChanges() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayCardsWidgetProvider.class, R.layout.today_card_widget_icon);
        View widget = widgets.getViewFor(id);
        // A fresh widget with nothing due keeps its badge hidden.
        assertNull(badge(widget));
        // Clicking the image starts TodayCardsActivity, recorded on the application's shadow.
        widget.findViewById(R.id.widget_image).performClick();
        assertEquals(TodayCardsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        due(1);
        due(2);
        // A plain intent to MainReceiver pushes the widget update, and the badge now reads the two
        // due cards.
        new MainReceiver().onReceive(app, new Intent(app, MainReceiver.class));
        assertEquals("2", badge(widgets.getViewFor(id)));
    }

    /** The launcher of this device, which takes badge counts by broadcast. */
    private static void launcher(Application app) {
        // Registers a fake home activity (MAIN, HOME, DEFAULT) and a BADGE_COUNT_UPDATE receiver
        // in the same package, so the badge code finds a launcher that takes the count by
        // broadcast.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("test.launcher", "test.launcher.Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
        ComponentName badges = new ComponentName("test.launcher", "test.launcher.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    private int badgeCount() {
        // Scans the broadcasts newest first and returns the latest badge_count sent; -1 means none
        // carried that extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).hasExtra("badge_count")) return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }

    @Test
    public void reminderAtTheSetTimeNotifiesWhenCardsAreDueAndBadgesTheLauncher() {
        launcher(app);
        // Two preference values, 7 and 45, are stored before scheduling; the alarm read below must
        // fall at 07:45.
        prefs.edit().putInt("xyM79dIdEJhbkNEssaQ5", 7).putInt("6BtFbtiin0c3", 45).commit();
        MainActivity.scheduleReminder(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Whatever the current time, the trigger is the next 07:45: strictly in the future and at
        // most one day ahead.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        due(1);
        // The intent kept in the alarm's PendingIntent is replayed by hand, just as the alarm
        // would deliver it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new MainReceiver().onReceive(app, fired);
        // With one card due, the badge broadcast carries 1 and the reminder service is started.
        assertEquals(1, badgeCount());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReviewCardsReminderService.class.getName(), service.getComponent().getClassName());
        // The service is built with that intent and onHandleIntent is called directly; it posts
        // notification 1, whose content intent opens TodayCardsActivity.
        Robolectric.buildService(ReviewCardsReminderService.class, service).create().get().onHandleIntent(service);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(TodayCardsActivity.class.getName(), open.getComponent().getClassName());

        // Reminders off, or nothing due: no reminder, but the badge follows the count.
        prefs.edit().putBoolean("5Pi42NKjNs", false).commit();
        new MainReceiver().onReceive(app, fired);
        // With reminders off, no service starts for the same fired intent.
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("5Pi42NKjNs", true).commit();
        // After deleteByBook(0) the test expects no due card: no service starts and the badge
        // falls to 0.
        BookDatabase.getInstance(app).deleteByBook(0);
        new MainReceiver().onReceive(app, fired);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, badgeCount());

        // After boot the alarm is set again.
        alarms.getScheduledAlarms().clear();
        // A boot-completed broadcast schedules the alarm again without starting the reminder
        // service.
        new MainReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void weeklyBackupIsMadeOnTheChosenDaysOnly() throws Exception {
        // One boolean key per weekday index 0 to 6; today's index is Calendar.DAY_OF_WEEK minus
        // one, so Sunday is 0.
        String[] days = {"nS2hJdByyx", "BBw205fwsx", "ZRTx0ZmaDh", "qDx1k9wOaH", "F7ooFUJbF5", "5TgSjWtBOS", "Uk8N7CkMvg"};
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        File dir = folder.newFolder("backups");
        due(1);
        SharedPreferences.Editor edit = prefs.edit().putString("rs9RyM79U62FccQB", dir.getPath() + "/");
        // Every day but today is chosen, so the first receive must write no file.
        for (int d = 0; d < 7; d++) edit.putBoolean(days[d], d != today);
        edit.commit();
        new MainReceiver().onReceive(app, new Intent(app, MainReceiver.class));
        assertEquals(0, dir.list().length);

        // Turning today on, together with one more flag, makes the next receive write exactly one
        // file.
        prefs.edit().putBoolean(days[today], true).putBoolean("k71MfHeW5y", true).commit();
        new MainReceiver().onReceive(app, new Intent(app, MainReceiver.class));
        File[] made = dir.listFiles();
        assertEquals(1, made.length);
        // The file's name ends in "Auto backup", and it is a valid database holding the card
        // table.
        assertTrue(made[0].getName().endsWith("Auto backup"));
        assertTrue(BookDatabase.isValidDatabase(made[0].getPath(), BookDatabase.CARD_TABLE));
    }
}
