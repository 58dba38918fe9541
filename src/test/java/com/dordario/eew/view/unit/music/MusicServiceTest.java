/*
 * Drives the unit screen's playback end to end: the activity, the play dialog, the bound
 * MusicService, its MediaPlayer and its notification. Each test first hosts a created service and
 * registers its binder, so the activity's bind connects to that instance. The test then opens the
 * unit screen and plays through the dialog. Because the main looper is paused, idle must run after
 * every action before asserting. SoundHost makes every sound a known path with a fixed duration,
 * so advancing the clock moves playback from track to track.
 */
package com.dordario.eew.view.unit.music;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.view.unit.UnitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Application app;
    private MusicService service;
    private UnitActivity activity;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        SoundHost.install(app);
    }

    /** The system's part: it creates the service that the unit screen starts and binds. */
    private void hostService() {
        // create() runs the service's onCreate. The binder it returns from onBind is then
        // registered, so a later bindService from the activity gets this same instance.
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
    }

    private void openUnit(int unit, int position) {
        // The service is hosted before the activity is built, because the activity binds during
        // its own setup.
        hostService();
        Intent intent = new Intent(app, UnitActivity.class).putExtra("book_num", 1)
                .putExtra("unit_id", unit).putExtra("word_id", position).putExtra("search", true);
        activity = Robolectric.buildActivity(UnitActivity.class, intent).setup().get();
        // Runs what the setup posted to the main looper, such as the delivery of the service
        // connection.
        idle(0);
    }

    /** Opens the unit menu's play dialog of the given item, ticks the boxes and presses Play. */
    private DialogFragment play(int menuItem, int... boxes) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle(0);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Play_pronounce");
        View content = dialog.getDialog().getWindow().getDecorView();
        // Each click toggles one box or label, in the given order, so the order matters when one
        // box changes another.
        for (int box : boxes) content.findViewById(box).performClick();
        // The dialog's confirm button is a private field, reached by reflection and clicked
        // directly.
        ReflectionHelpers.<View>getField(dialog, "positiveButton").performClick();
        idle(0);
        return dialog;
    }

    private static void idle(int ms) {
        // Advances the paused main looper's clock by ms and runs every task due within that time.
        // With 0 it runs only the tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer player() {
        // Reads the service's private mediaPlayer field anew on each call, so the player is always
        // the one the service holds at that moment.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /** A tap on a button of the expanded notification. */
    private void tap(int button) {
        // 101 is the id the service posts its notification under. Only the expanded bigContentView
        // carries these buttons.
        Notification notification = shadowOf(notificationManager()).getNotification(101);
        // The RemoteViews are inflated into a throwaway parent. Clicking the inflated button fires
        // what the notification attached to that button.
        notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        idle(0);
    }

    /** A media button pressed while the session doesn't take it: the app's receiver gets it. */
    private void mediaButton(int key) {
        // setPackage limits the broadcast to this app's receivers. Only an ACTION_DOWN event is
        // sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        idle(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Reads the collapsed contentView of the latest foreground notification, not the expanded
        // one.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void playDialogPlaysTheUnitsWordsWithTheChosenParts() {
        openUnit(2, 4);
        play(R.id.menu_play_words, R.id.play_all_word, R.id.play_all_def, R.id.play_all_show_unit,
                R.id.play_all_show_answer);

        // The dialog starts the service as well as using the bound instance.
        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Words with word and definition ticked run in mode 2, starting at the word the screen
        // showed.
        assertEquals(2, service.getMode());
        assertEquals(SoundHost.sound(app, "1_2_5.ogg"), SoundHost.source(player()));
        assertTrue(player().isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Unit 2 words", notificationText(R.id.notification_title));
        assertEquals("word025", notificationText(R.id.notification_text));

        // Word and definition: 0 to 2000 ms, then the next word, which the unit screen shows.
        idle(2000);
        assertEquals(SoundHost.sound(app, "1_2_6.ogg"), SoundHost.source(player()));
        Bundle shown = activity.getSupportFragmentManager().findFragmentById(R.id.unit_word_container)
                .getArguments();
        assertEquals(6, shown.getInt("word_id"));
        assertTrue(shown.getBoolean("show_answer"));
    }

    @Test
    public void playDialogNeedsAPartAndKeepsLoopAndNextUnitApart() {
        openUnit(2, 4);
        // In the reading dialog the parts layout is hidden, so no part is chosen. Play shows the
        // error toast and leaves the dialog open.
        DialogFragment dialog = play(R.id.menu_play_reading, R.id.play_all_show_unit);
        View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals(View.GONE, content.findViewById(R.id.play_all_parts_layout).getVisibility());
        assertEquals(app.getString(R.string.play_all_choose_one_error), TestHost.toast());
        dialog.dismiss();

        // Clicking a label toggles its box. Next unit clears loop even though loop was clicked
        // first, so the two never stay checked together. Showing the unit also makes the
        // show-answer box available to tick.
        dialog = play(R.id.menu_play_words, R.id.play_all_loop, R.id.play_all_next_unit_txt,
                R.id.play_all_show_unit_txt, R.id.play_all_show_answer);
        content = dialog.getDialog().getWindow().getDecorView();
        assertFalse(((CheckBox) content.findViewById(R.id.play_all_loop)).isChecked());
        assertTrue(((CheckBox) content.findViewById(R.id.play_all_next_unit)).isChecked());
        assertTrue(((CheckBox) content.findViewById(R.id.play_all_show_answer)).isChecked());
        // Unticking show unit also clears show answer and hides its row.
        content.findViewById(R.id.play_all_show_unit).performClick();
        assertFalse(((CheckBox) content.findViewById(R.id.play_all_show_answer)).isChecked());
        assertEquals(View.GONE, content.findViewById(R.id.play_all_show_answer_layout).getVisibility());
        assertTrue(dialog.isAdded());
        // No word part was ticked, so Play neither closes the dialog nor starts the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachChoiceStartsItsMode() {
        openUnit(2, 4);
        // Exam with loop runs in mode 1 and repeats the current word's file.
        play(R.id.menu_play_words, R.id.play_all_exam, R.id.play_all_loop);
        assertEquals(1, service.getMode()); // one word, looped
        assertEquals(SoundHost.sound(app, "1_2_5.ogg"), SoundHost.source(player()));
        assertTrue(player().isLooping());
        assertEquals("Word loop", notificationText(R.id.notification_title));
        assertEquals("word025", notificationText(R.id.notification_text));

        play(R.id.menu_play_reading, R.id.play_all_loop);
        // Reading with loop runs in mode 0 on the unit's reading file 1_2.ogg.
        assertEquals(0, service.getMode()); // the unit's reading, looped
        assertEquals(SoundHost.sound(app, "1_2.ogg"), SoundHost.source(player()));
        assertTrue(player().isLooping());
        assertEquals("Unit 2 reading", notificationText(R.id.notification_title));
        assertEquals("Reading 2", notificationText(R.id.notification_text));
        // After 700 ms of playback the screen's progress bar shows, scaled to the file's DURATION
        // and past zero.
        idle(700);
        ProgressBar progress = activity.findViewById(R.id.unit_audio_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(SoundHost.DURATION, progress.getMax());
        assertTrue(progress.getProgress() > 0);

        // The reading dialog is opened again, so this is a new mode that replaces the looped
        // reading.
        play(R.id.menu_play_reading, R.id.play_all_next_unit, R.id.play_all_show_unit);
        // Reading with next unit runs in mode 3 and doesn't loop. Once the 3000 ms file ends, it
        // moves to 1_3.ogg and retitles the screen Unit 3. The pager stays on item 1.
        assertEquals(3, service.getMode()); // the book's readings from this unit on
        assertEquals(SoundHost.sound(app, "1_2.ogg"), SoundHost.source(player()));
        assertFalse(player().isLooping());
        assertEquals("Book 1 readings", notificationText(R.id.notification_title));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.unit_pager)).getCurrentItem());
        idle(SoundHost.DURATION);
        assertEquals(SoundHost.sound(app, "1_3.ogg"), SoundHost.source(player()));
        assertEquals("Unit 3", activity.getSupportActionBar().getTitle());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.unit_pager)).getCurrentItem());
    }

    @Test
    public void bookOnesTrialKeepsPlaybackWithinUnitsOneToTen() {
        // Position 19 is the 20th word, the last of unit 10.
        openUnit(10, 19);
        play(R.id.menu_play_words, R.id.play_all_word, R.id.play_all_next_unit, R.id.play_all_show_unit);
        assertEquals(SoundHost.sound(app, "1_10_20.ogg"), SoundHost.source(player()));

        // Past unit 10 the trial refuses to advance with the no_database_error toast, and playback
        // wraps to unit 1's first word.
        idle(1000); // the headword of the unit's last word, then the next unit: refused
        assertEquals(app.getString(R.string.no_database_error), TestHost.toast());
        assertEquals(SoundHost.sound(app, "1_1_1.ogg"), SoundHost.source(player()));
        assertEquals("Unit 1", activity.getSupportActionBar().getTitle());

        // Previous from unit 1 goes back to unit 10 and starts at its first word, 1_10_1.ogg.
        tap(R.id.notification_button_previous); // back from unit 1: unit 10
        assertEquals(SoundHost.sound(app, "1_10_1.ogg"), SoundHost.source(player()));
    }

    @Test
    public void notificationAndMediaButtonsActOnThePlayer() {
        openUnit(2, 4);
        play(R.id.menu_play_reading, R.id.play_all_loop);

        // The play button toggles. While paused, the notification loses FLAG_ONGOING_EVENT, so it
        // can be dismissed.
        tap(R.id.notification_button_play);
        assertFalse(player().isPlaying());
        assertEquals(0, shadowOf(notificationManager()).getNotification(101).flags & Notification.FLAG_ONGOING_EVENT);
        tap(R.id.notification_button_play);
        assertTrue(player().isPlaying());

        // The app's media button receiver gets the pause key and pauses the player.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        // The system hands the key to the service's media session.
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mediaSession"), "mImpl"), "mSessionObj");
        MediaSession.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle(0);
        assertTrue(player().isPlaying());

        // Next moves to unit 3's reading and previous back to unit 2's, in both the notification
        // and the media key paths.
        tap(R.id.notification_button_next);
        assertEquals(SoundHost.sound(app, "1_3.ogg"), SoundHost.source(player()));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(SoundHost.sound(app, "1_2.ogg"), SoundHost.source(player()));

        // Stop leaves the player in STOPPED and hides the screen's progress bar.
        tap(R.id.notification_button_stop);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertEquals(View.GONE, activity.findViewById(R.id.unit_audio_progress).getVisibility());
        // The activity's controller, read from its private field, starts playback again after the
        // stop.
        ReflectionHelpers.<MusicServiceController>getField(activity, "musicController").startPlayback();
        idle(0);
        assertTrue(player().isPlaying());

        // Close stops the service itself, removes all its notifications and is recorded as a
        // stopped service.
        tap(R.id.notification_button_close);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void audioFocusLossAndNoisyOutputPause() {
        openUnit(2, 4);
        play(R.id.menu_play_reading, R.id.play_all_loop);
        // The focus listener the service registered with its last focus request, called directly
        // to simulate the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // Ducking lowers the left channel to 0.3, and regaining focus while still playing restores
        // 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, shadowOf(player()).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // regained while still playing
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A transient loss after ducking pauses. Regaining focus resumes at full volume, not at
        // the ducked level.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.01f);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(player().isPlaying());
        // The noisy broadcast paused the player, not a focus loss, so regaining focus leaves it
        // paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // only a focus loss resumes
        assertFalse(player().isPlaying());
    }

    @Test
    public void aMissingFileIsReportedAndASwipeClosesTheService() throws Exception {
        // Removing the unit's word file makes the word loop find no sound.
        assertTrue(new File(SoundHost.sound(app, "1_2_5.ogg")).delete());
        openUnit(2, 4);
        play(R.id.menu_play_words, R.id.play_all_word, R.id.play_all_loop);
        assertEquals(app.getString(R.string.no_sound), TestHost.toast());
        Notification notification = shadowOf(notificationManager()).getNotification(101);
        // After the missing-file toast the notification is left without FLAG_ONGOING_EVENT, so it
        // can be swiped away.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

        // cancel plus sending the deleteIntent is what a swipe does. The service then stops
        // itself.
        notificationManager().cancel(101); // swiped away: the system removes it and tells the app
        notification.deleteIntent.send();
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
