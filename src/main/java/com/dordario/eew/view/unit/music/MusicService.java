/*
 * Plays word and reading audio files for a unit-based vocabulary screen through one MediaPlayer,
 * running as a bound foreground service with a custom playback notification. A client binds, gets
 * the service from MusicBinder, hands over mode, ids, play flags, paths and texts through the
 * setters, then calls prepareTrack; prepareAsync leads to onPrepared, which positions the clip,
 * starts playback and raises the foreground notification. Notification buttons broadcast action
 * strings to actionReceiver, which moves between tracks, units or words, pauses or closes the
 * service. Progress and state changes go back to the client as local broadcasts on one reused
 * Intent, keyed by the "send_result" extra.
 */
package com.dordario.eew.view.unit.music;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.NotificationHelper;
import com.dordario.eew.view.unit.UnitActivity;
import app.logging.AppLogger;
import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The service is its own listener for audio focus and for the MediaPlayer's completion, error and
 * prepared events, so all player callbacks land in the methods below on the main thread.
 */
public class MusicService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Each notification button sends one of these broadcast actions; actionReceiver is registered
     * for all six in onCreate.
     */
    private static final String ACTION_PREVIOUS = "com.dordario.eew.musicPlayer.action.previous";
    private static final String ACTION_STOP = "com.dordario.eew.musicPlayer.action.stop";
    private static final String ACTION_PLAY = "com.dordario.eew.musicPlayer.action.play";
    private static final String ACTION_PAUSE = "com.dordario.eew.musicPlayer.action.pause";
    private static final String ACTION_NEXT = "com.dordario.eew.musicPlayer.action.next";
    private static final String ACTION_CLOSE = "com.dordario.eew.musicPlayer.action.close";

    /**
     * Selects how prepareTrack picks a file, how onPrepared positions it and what the notification
     * shows: library plays indexed clips from audioPaths, reading plays one file per unit from the
     * book list, single and unit reading play the file in audioPath.
     */
    private static final int MODE_UNIT_READING = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_LIBRARY = 2;
    private static final int MODE_READING = 3;

    private LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private RemoteViews compactView;
    private RemoteViews expandedView;

    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;

    /**
     * The same Intent object is reused for every local broadcast, so extras put for one kind of
     * message stay on it for later ones unless overwritten; only "send_result" tells receivers
     * which kind it is.
     */
    private Intent progressIntent;

    /**
     * In library mode indexed by currentIndex, in reading mode by the unit number minus one; a
     * null list makes prepareTrack load it through loadTrackLists.
     */
    private ArrayList<String> audioPaths;
    private String audioPath = "";
    private ArrayList<Integer> startPositions;
    private ArrayList<Integer> endPositions;

    private final IBinder binder = new MusicBinder();

    /**
     * Read by index 0 to 7 in onPrepared, onTrackFinished and seekRunnable while in library mode,
     * so it must be set before a library track is prepared.
     */
    private int[] playFlags;
    private ArrayList<String> unitTexts;
    private ArrayList<String> readingTexts;

    private boolean loopAll;
    /**
     * True once mediaPlayer has been released; every direct player call checks it, since calls on
     * a released MediaPlayer throw IllegalStateException.
     */
    private boolean released;

    /**
     * Both Handlers are built on the thread that creates the service, so posted runnables run on
     * the main thread alongside the player callbacks.
     */
    private Handler progressHandler = new Handler();
    private Handler seekHandler = new Handler();
    private boolean paused;
    private boolean stopped;
    private boolean resumeOnFocus;
    /**
     * Becomes true only when prepareTrack has opened a file; until then notification actions other
     * than close and all focus changes are ignored.
     */
    private boolean active;
    private boolean looping;

    /**
     * ids[0] is sent as the "book_num" extra, ids[1] as "unit_id" and ids[2] is the one-based word
     * number in single mode; setIds replaces the array, so the caller's array is the one modified
     * by advanceUnit and advanceWord.
     */
    private int[] ids = {0, 0, 0};
    private int mode;
    private int currentIndex;

    @Override
    public void onCreate() {

        super.onCreate();

        currentIndex = 0;

        createPlayer();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setupMediaSession();

        // Clients listen for this action on the LocalBroadcastManager; the global receivers below
        // use ordinary broadcasts instead.
        progressIntent = new Intent("service.audioReceiver");

        // Registering the same receiver object again adds another filter, and the single
        // unregisterReceiver call in onDestroy removes them all.
        registerReceiver(actionReceiver, new IntentFilter(ACTION_PREVIOUS));
        registerReceiver(actionReceiver, new IntentFilter(ACTION_STOP));
        registerReceiver(actionReceiver, new IntentFilter(ACTION_PLAY));
        registerReceiver(actionReceiver, new IntentFilter(ACTION_PAUSE));
        registerReceiver(actionReceiver, new IntentFilter(ACTION_NEXT));
        registerReceiver(actionReceiver, new IntentFilter(ACTION_CLOSE));


        expandedView = new RemoteViews(getPackageName(), R.layout.audio_notification_expanded);
        compactView = new RemoteViews(getPackageName(), R.layout.audio_notification);

        // Each action has its own request code, and the compact and expanded views reuse the same
        // code for the same action, so both buttons fire the same PendingIntent.
        compactView.setOnClickPendingIntent(R.id.notification_button_previous, createActionIntent(
                10, ACTION_PREVIOUS));
        compactView.setOnClickPendingIntent(R.id.notification_button_play, createActionIntent(
                12, ACTION_PLAY));
        compactView.setOnClickPendingIntent(R.id.notification_button_next, createActionIntent(
                13, ACTION_NEXT));
        compactView.setOnClickPendingIntent(R.id.notification_button_close, createActionIntent(
                14, ACTION_CLOSE));

        expandedView.setOnClickPendingIntent(R.id.notification_button_previous, createActionIntent(
                10, ACTION_PREVIOUS));
        expandedView.setOnClickPendingIntent(R.id.notification_button_play, createActionIntent(
                12, ACTION_PLAY));
        expandedView.setOnClickPendingIntent(R.id.notification_button_next, createActionIntent(
                13, ACTION_NEXT));
        expandedView.setOnClickPendingIntent(R.id.notification_button_stop, createActionIntent(
                11, ACTION_STOP));
        expandedView.setOnClickPendingIntent(R.id.notification_button_close, createActionIntent(
                14, ACTION_CLOSE));

        setIconResource(compactView, R.id.notification_button_previous, R.drawable.ic_skip_previous_black_24dp);
        setIconResource(compactView, R.id.notification_button_next, R.drawable.ic_skip_next_black_24dp);
        setIconResource(compactView, R.id.notification_button_close, R.drawable.ic_close_black_24dp);

        setIconResource(expandedView, R.id.notification_button_previous, R.drawable.ic_skip_previous_black_24dp);
        setIconResource(expandedView, R.id.notification_button_close, R.drawable.ic_close_black_24dp);
        setIconResource(expandedView, R.id.notification_button_next, R.drawable.ic_skip_next_black_24dp);
        setIconResource(expandedView, R.id.notification_button_stop, R.drawable.ic_stop_black_24dp);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId;

        // From Android O a notification needs an existing channel, so one is created; on older
        // versions NotificationCompat ignores the id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = NotificationHelper.createPronunciationChannel(getApplicationContext());
        else
            channelId = "4000_words";

        notificationBuilder = new NotificationCompat.Builder(this, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.notification_small_icon);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Swiping the notification away sends this intent to NotificationDismissedReceiver, which
        // turns it into a close action.
        notificationBuilder.setDeleteIntent(createDismissIntent(this));

    }

    @Override
    public void onDestroy() {

        // Drops foreground state and the notification first, then cancels both pending runnables
        // so none runs against a released player after the service is gone.
        stopForeground(true);

        UnitActivity.removeRunnable(seekHandler, seekRunnable);
        UnitActivity.removeRunnable(progressHandler, progressRunnable);
        active = false;

        unregisterReceiver(actionReceiver);

        if (mediaSession != null) mediaSession.release();

        unregisterReceiver(noisyReceiver);

        abandonAudioFocus();

        super.onDestroy();

    }

    @Override
    public boolean onUnbind(Intent intent) {

        // The player is kept alive while audio is still playing, so playback continues after the
        // client unbinds; returning false means onRebind is not called on a later bind.
        if (!isPlaying()) {

            releasePlayer();

        }

        return false;

    }

    //////////////////////////////////////Player methods//////////////////////////////////////////////
    public boolean isPlaying() {

        boolean result = false;

        try {

            // Returns false for a released player rather than calling into it; an
            // IllegalStateException from other invalid states is logged and also yields false.
            if (!released) result = mediaPlayer.isPlaying();

        } catch (IllegalStateException e) {

            AppLogger.log(e);

        }

        return result;

    }

    /**
     * Frees the player and the media session and tells the client with result code 2188;
     * createPlayer must run before the player is used again, which prepareTrack does when released
     * is set.
     */
    public void releasePlayer() {

        if (mediaPlayer != null) {

            mediaPlayer.release();
            released = true;

        }

        UnitActivity.removeRunnable(seekHandler, seekRunnable);
        UnitActivity.removeRunnable(progressHandler, progressRunnable);

        progressIntent.putExtra("send_result", 2188);
        localBroadcastManager.sendBroadcast(progressIntent);

        mediaSession.release();

    }

    private void abandonAudioFocus() {

        try {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) audioManager.abandonAudioFocus(this);

        } catch (Exception e) {

            AppLogger.log(e);

        }

    }

    /**
     * The partial wake lock keeps the CPU running while audio plays with the screen off; resetting
     * released lets the guarded calls use the new instance.
     */
    public void createPlayer() {

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        released = false;

    }

    private void setupMediaSession() {

        // The session is given MusicMediaButtonReceiver for hardware media buttons and
        // MediaSessionCallback for transport controls, and is active from creation.
        ComponentName mediaButtonReceiver = new ComponentName(this, MusicMediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(this, "MusicService", mediaButtonReceiver, null);
        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCallback(this));
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MusicMediaButtonReceiver.class);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);

        // Headphone unplug and similar routing changes trigger noisyReceiver, which pauses
        // playback.
        IntentFilter audioNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, audioNoisyFilter);

    }

    private PendingIntent createActionIntent(int reqCode, String action){

        Intent actionIntent = new Intent(action);
        return PendingIntent.getBroadcast(this, reqCode, actionIntent, 0);

    }

    private static void setIconResource(RemoteViews views, int viewId, int resId) {

        views.setImageViewResource(viewId, resId);

    }

    private static PendingIntent createDismissIntent(Context context) {

        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("dismiss_notification", 101);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 101, intent, 0);

    }

    /**
     * Runs after prepareAsync succeeds; it decides the start position and an optional cut-off
     * time, starts playback, then shows the notification whose tap reopens UnitActivity with
     * extras for the current book, unit and mode.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_pause_black_24dp);
        setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_pause_black_24dp);

        Intent notificationIntent = new Intent(MusicService.this, UnitActivity.class);

        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("book_num", ids[0]);
        notificationIntent.putExtra("unit_id", ids[1]);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Outside library mode these defaults stay: play from position 0 with no cut-off.
        int pos = 0;
        int time = mp.getDuration();
        boolean delay = false;

        // Example with start 1500 and end 4000 for the current clip: flag 0 plays the whole clip
        // from 0; flag 1 plays from 0 and cuts after 4000 ms when flag 2 is set, else after 1500
        // ms; flag 2 alone seeks to 1500 and plays to the end if flag 3 is set, else cuts after
        // 4000 minus 1500, that is 2500 ms; with none of these it seeks to 4000 and plays on.
        if (mode == MODE_LIBRARY) {

            if (playFlags[0] == 1) {

                delay = false;
                time = 0;
                pos = 0;

            } else if (playFlags[1] == 1) {

                if (playFlags[2] == 1) {

                    delay = true;
                    pos = 0;
                    time = endPositions.get(currentIndex);

                } else {

                    delay = true;
                    pos = 0;
                    time = startPositions.get(currentIndex);

                }

            } else if (playFlags[2] == 1) {

                pos = startPositions.get(currentIndex);

                if (playFlags[3] == 1) {

                    time = -1; //play till end

                } else {

                    delay = true;
                    time = endPositions.get(currentIndex) - pos;

                }

            } else {

                delay = false;
                pos = endPositions.get(currentIndex);

            }

            mp.seekTo(pos);

            // seekRunnable cuts the clip short after the given time
            if (delay) UnitActivity.postRunnable(seekHandler, seekRunnable, time);

            // Tells the client which clip is playing, with result code 2001, so it can follow
            // along; flag 7 is passed on as "show_answer".
            if (playFlags[6] == 1) {

                progressIntent.putExtra("send_result", 2001);
                progressIntent.putExtra("position", currentIndex);
                progressIntent.putExtra("unit_id", ids[1]);
                progressIntent.putExtra("show_answer", playFlags[7] == 1);
                localBroadcastManager.sendBroadcast(progressIntent);

            }

        } else if (mode == MODE_READING) {

            // Reports the unit being read as currentIndex plus one, which prepareTrack set from
            // ids[1].
            if (playFlags[6] == 1) {

                progressIntent.putExtra("send_result", 2003);
                progressIntent.putExtra("unit_id", currentIndex + 1);
                progressIntent.putExtra("book_num", ids[0]);
                localBroadcastManager.sendBroadcast(progressIntent);

            }

            notificationIntent.putExtra("show_reading", true);

        } else if (mode == MODE_SINGLE) {

            // Single mode shows a stop icon on the compact play button; startPlayback sets the
            // same icon again after starting.
            setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_stop_black_24dp);

            notificationIntent.putExtra("word_id", ids[2] - 1);
            notificationIntent.putExtra("search", true);

        }

        // If audio focus is refused startPlayback returns without playing, but the notification
        // below is still built and shown as ongoing.
        startPlayback(mp);

        updateNotificationText();

        notificationBuilder.setContent(compactView);
        notificationBuilder.setCustomBigContentView(expandedView);
        notificationBuilder.setOngoing(true).setAutoCancel(false);

        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                MusicService.this, 22, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        startForeground(101, notificationBuilder.build());
        updateNotification(true);

    }

    public void startPlayback(MediaPlayer mp) {

        // Playback starts only with granted focus; the state flags are cleared so focus changes
        // and toggles treat the player as running.
        if (!released) {

            if (!requestFocus()) return;

            mp.start();
            paused = false;
            stopped = false;
            resumeOnFocus = false;

            // Progress ticks start immediately in every mode but library, where clips are short
            // and timed by seekRunnable instead.
            if (mode != MODE_LIBRARY) UnitActivity.postRunnable(progressHandler, progressRunnable, 0);

            if (mode == MODE_SINGLE) {

                setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_stop_black_24dp);

            } else {

                setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_pause_black_24dp);
                setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_pause_black_24dp);

            }

        }

    }

    /**
     * Chooses title and text from the current mode and list positions; any exception, such as a
     * null list or an index out of range, falls back to a fixed error title and text.
     */
    private void updateNotificationText() {

        String title;
        String contentText;

        try {

            switch (mode) {

                case MODE_READING:

                    title = getString(R.string.book) + " " + ids[0] + " " + getString(R.string.readings);
                    contentText = readingTexts.get(currentIndex);
                    break;

                case MODE_LIBRARY:

                    title = getString(R.string.unit) + " " + ids[1] + " " + getString(R.string.words);
                    contentText = unitTexts.get(currentIndex);
                    break;

                case MODE_SINGLE:

                    title = getString(R.string.word_loop);

                    // A word number of 0 is treated as word 1, so index 0 maps to the first text
                    // rather than -1.
                    int index = ids[2] == 0 ? 1 : ids[2];
                    contentText = unitTexts.get(index - 1);
                    break;

                default:

                    title = getString(R.string.unit) + " " + ids[1] + " " + getString(R.string.reading);

                    // Unit reading takes its text from readingTexts by unit number minus one, or
                    // shows just the unit label when no texts were given.
                    if (readingTexts != null && !readingTexts.isEmpty())
                        contentText = readingTexts.get(ids[1] - 1);
                    else contentText = getString(R.string.unit) + " " + ids[1];

                    break;


            }

        } catch (Exception e) {

            AppLogger.log(e);

            title = "Error";
            contentText = "Please try again!";

        }

        compactView.setTextViewText(R.id.notification_title, title);
        compactView.setTextViewText(R.id.notification_text, contentText);

        expandedView.setTextViewText(R.id.notification_title, title);
        expandedView.setTextViewText(R.id.notification_text, contentText);

    }

    /**
     * Ongoing keeps the service in the foreground with a notification the user cannot swipe;
     * otherwise foreground state is dropped but the notification stays, swipable and
     * auto-cancelling. On any failure the notification is removed with foreground state.
     */
    private void updateNotification(boolean ongoing) {

        notificationBuilder
                .setContent(compactView)
                .setCustomBigContentView(expandedView)
                .setOngoing(ongoing).setAutoCancel(!ongoing);

        try {

            if (ongoing) {

                startForeground(101, notificationBuilder.build());

            } else {

                stopForeground(false);
                notificationManager.notify(101, notificationBuilder.build());

            }

        } catch (Exception e) {

            AppUtils.logException(e);
            stopForeground(true);

        }

    }

    /**
     * Requests permanent focus on the music stream; a missing AudioManager or a refused request
     * both give false, which startPlayback treats as do not play.
     */
    private boolean requestFocus() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am == null)
            return false;

        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // With looping set the player restarts the file itself, so nothing is done; library and
        // reading modes move on to the next track, the others just show the play icon and a
        // dismissable notification.
        if (!looping) {

            if (mode == MODE_LIBRARY || (mode == MODE_READING && !released))
                onTrackFinished();
            else {

                UnitActivity.removeRunnable(progressHandler, progressRunnable);
                setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
                setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
                updateNotification(false);

            }

        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        AppLogger.log("Playback Error");

        // Returning false makes MediaPlayer also call onCompletion after this, which then sees
        // released set to true.
        releasePlayer();

        return false;

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus changes before the first prepared track, or after close, are ignored.
        if (!active) return;

        try {

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:

                    if (mediaPlayer != null) {

                        // resumeOnFocus is set only by a focus loss and cleared by a user pause or
                        // stop, so regaining focus never restarts audio the user paused. The volume
                        // comes back from a duck either way.
                        if (paused && resumeOnFocus) {

                            togglePlayback();

                        }

                        mediaPlayer.setVolume(1.0f, 1.0f);

                    }

                    break;

                // Ducking lowers the volume to 30 percent; AUDIOFOCUS_GAIN restores full volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    if (mediaPlayer != null) {

                        mediaPlayer.setVolume(0.3f, 0.3f);

                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    // A temporary or permanent loss both pause and mark the player for resuming,
                    // so a later regain of focus starts it again.
                    if (isPlaying()) {

                        resumeOnFocus = true;
                        pausePlayback();

                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS:

                    if (isPlaying()) {

                        resumeOnFocus = true;
                        pausePlayback();

                    }

                    break;

            }

        } catch (Exception e) {

            AppLogger.log(e);

        }

    }

    /**
     * Pauses only a live, playing player, but always cancels pending runnables, marks the state
     * paused and shows the play icon with a dismissable notification.
     */
    public void pausePlayback() {

        if (isPlaying() && !released) {

            try {

                mediaPlayer.pause();

            } catch (IllegalStateException e) {

                AppLogger.log(e);

            }

        }

        UnitActivity.removeRunnable(seekHandler, seekRunnable);
        UnitActivity.removeRunnable(progressHandler, progressRunnable);

        paused = true;

        setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
        setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
        updateNotification(false);

    }

    /**
     * Playing audio is paused; paused audio resumes in place only in the two reading modes, while
     * library and single mode prepare the current track again from its file and so restart it.
     */
    private void togglePlayback() {

        if (isPlaying()) {

            pausePlayback();

        } else if (paused) {

            // Resuming directly reuses the paused player and its position, then makes the
            // notification ongoing again.
            if (mode == MODE_UNIT_READING || mode == MODE_READING) {

                startPlayback(mediaPlayer);
                updateNotification(true);

            } else {

                prepareTrack();

            }

        } else {

            // Neither playing nor paused covers a stopped or never prepared player, which must be
            // prepared again before it can start.
            prepareTrack();

        }

        stopped = false;

    }

    /**
     * Resets the player and opens the file for the current mode; the outcome arrives later in
     * onPrepared, or in onError if preparing fails.
     */
    public void prepareTrack() {

        UnitActivity.removeRunnable(seekHandler, seekRunnable);
        UnitActivity.removeRunnable(progressHandler, progressRunnable);

        expandedView.setViewVisibility(R.id.notification_bar, View.INVISIBLE);

        // A player freed by releasePlayer or onError is replaced here, so prepareTrack is the one
        // place that can bring playback back.
        if (released) createPlayer();

        mediaPlayer.reset();

        FileInputStream fin = null;

        try {

            if (mode == MODE_LIBRARY || mode == MODE_READING) {

                if (audioPaths == null) loadTrackLists();

                if (audioPaths != null) {

                    if (mode == MODE_READING) {

                        // In reading mode the unit number picks the file; with 12 paths and ids[1]
                        // of 13 it is reset to 1 and currentIndex becomes 0.
                        if (ids[1] > audioPaths.size()) ids[1] = 1;

                        currentIndex = ids[1] - 1;

                    } else if (currentIndex >= audioPaths.size()) currentIndex = 0;

                    File file = new File(audioPaths.get(currentIndex));

                    fin = new FileInputStream(file);

                }

            } else {

                File file = new File(audioPath);
                fin = new FileInputStream(file);

            }

            // A null stream, left when the track list could not be loaded, skips preparing without
            // any message.
            if (fin != null) {

                // Playback counts as active as soon as a file opens, which enables notification
                // actions and focus handling.
                active = true;

                mediaPlayer.setDataSource(fin.getFD());

                fin.close();

                mediaPlayer.setLooping(looping);
                mediaPlayer.prepareAsync();

            }

        } catch (IOException e) {

            // A missing or unreadable file sends result code 2187 to the client, shows a toast and
            // leaves a play icon with a dismissable notification.
            progressIntent.putExtra("send_result", 2187);
            localBroadcastManager.sendBroadcast(progressIntent);

            Toasty.error(getApplicationContext(), getString(R.string.no_sound),
                    Toast.LENGTH_SHORT).show();

            setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
            setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);

            updateNotificationText();
            updateNotification(false);

        } catch (Exception ex) {

            AppUtils.logException(ex);

        } finally {

            // Closes the stream also when setDataSource failed; a second close does nothing.
            try {
                if (fin != null) fin.close();
            } catch (IOException e) {
                AppLogger.log(e);
            }

        }

    }

    /**
     * The two reading modes use the whole book's audio list, the other modes the list for the unit
     * in ids[1]; start and end positions and unit texts come from database columns 10, 11 and 3
     * for the same book and unit.
     */
    private void loadTrackLists() {

        if (mode == MODE_UNIT_READING || mode == MODE_READING)
            setAudioPaths(AudioFiles.listBookAudioPaths(MusicService.this, ids[0]));
        else
            setAudioPaths(AudioFiles.listChapterAudioPaths(MusicService.this, ids[0], ids[1]));

        setStartPositions(DatabaseHelper.queryIntColumn(this, ids[0], ids[1], 10));
        setEndPositions(DatabaseHelper.queryIntColumn(this, ids[0], ids[1], 11));
        setUnitTexts(DatabaseHelper.queryStringColumn(this, ids[0], ids[1], 3));

    }

    public void setAudioPaths(ArrayList<String> list) {

        audioPaths = list;

    }

    public void setStartPositions(ArrayList<Integer> list) {

        startPositions = list;

    }

    public void setEndPositions(ArrayList<Integer> list) {

        endPositions = list;

    }

    public void setUnitTexts(ArrayList<String> list) {

        unitTexts = list;

    }

    /**
     * Unit numbers wrap within 1 to 30: forward from 30 gives 1, back from 1 gives 30; if the new
     * unit is then refused, 11 becomes 1 and any other value becomes 10, so going back from 1
     * lands on 10.
     */
    private void advanceUnit(boolean forward) {

        if (forward) ids[1] = ids[1] == 30 ? 1 : ids[1] + 1;
        else ids[1] = ids[1] == 1 ? 30 : ids[1] - 1;

        if (isDatabaseLimited(ids[1])) ids[1] = ids[1] == 11 ? 1 : 10;

    }

    /**
     * Only book 1 is limited, and only when DatabaseSetup reports its unit 1 data as invalid; then
     * units above 10 are refused with a long error toast.
     */
    private boolean isDatabaseLimited(int unit) {

        if (ids[0] != 1) return false;

        if (!DatabaseSetup.isUnitValid(this, 1) && unit > 10) {

            Toasty.error(this, getString(R.string.no_database_error), Toast.LENGTH_LONG).show();
            return true;

        }

        return false;

    }

    /**
     * Library mode steps through indices 0 to 19; after index 19 it wraps to 0 when loopAll is
     * set, otherwise goes to the next unit if flag 5 is set, or stops. Reading mode always goes on
     * to the next unit.
     */
    private void onTrackFinished() {

        if (mode == MODE_LIBRARY) {

            currentIndex++;

            if (currentIndex > 19) {

                if (loopAll) {

                    currentIndex = 0;

                } else {

                    if (playFlags[5] == 1)
                        advanceWord(true);
                    else
                        stopPlayback();

                    return;

                }

            }

            prepareTrack();

        } else if (mode == MODE_READING) {

            advanceWord(true);

        }

    }

    /**
     * Single mode moves the word number within 1 to 20 and looks up that word's file; the other
     * modes change unit, reload the lists and in unit reading mode take the path for the new unit,
     * before the track is prepared again.
     */
    private void advanceWord(boolean forward) {

        if (mode == MODE_SINGLE) {

            if (forward) ids[2] = ids[2] == 20 ? 1 : ids[2] + 1;
            else ids[2] = ids[2] == 1 ? 20 : ids[2] - 1;

            audioPath = AudioFiles.getAudioPath(this, ids[0], ids[1], ids[2], false);

        } else {

            if (mode == MODE_LIBRARY) currentIndex = 0;

            advanceUnit(forward);

            loadTrackLists();

            if (mode == MODE_UNIT_READING) audioPath = audioPaths.get(ids[1] - 1);

        }

        prepareTrack();

    }

    /**
     * Removes the notification and leaves the foreground, while the player state stays as it is.
     */
    public void clearNotification() {

        notificationManager.cancel(101);
        stopForeground(true);

    }

    /**
     * After stop the MediaPlayer must be prepared again; clearing paused makes the next
     * togglePlayback go through prepareTrack. The client is told with result code 2188.
     */
    public void stopPlayback() {

        if (!released) {

            try {

                mediaPlayer.stop();

            } catch (IllegalStateException e) {

                AppLogger.log(e);

            }

        }

        paused = false;
        stopped = true;

        UnitActivity.removeRunnable(seekHandler, seekRunnable);
        UnitActivity.removeRunnable(progressHandler, progressRunnable);

        expandedView.setProgressBar(R.id.notification_bar, 100, 0, false);

        setIconResource(compactView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);
        setIconResource(expandedView, R.id.notification_button_play, R.drawable.ic_play_arrow_black_24dp);

        updateNotification(false);

        progressIntent.putExtra("send_result", 2188);
        localBroadcastManager.sendBroadcast(progressIntent);


    }

    public void seekPlayback(int position) {

        // Seeking is skipped on a released or stopped player, where MediaPlayer does not allow it.
        if (!released && !stopped) mediaPlayer.seekTo(position);

    }

    public void setLooping(boolean loop) {

        looping = loop;

    }

    /**
     * Both getters return 0 instead of calling a released player.
     */
    public int getDuration() {

        int result = 0;

        if (!released) result = mediaPlayer.getDuration();

        return result;

    }

    public int getCurrentPosition() {

        int result = 0;

        if (!released) result = mediaPlayer.getCurrentPosition();

        return result;

    }

    public int getMode() {

        return mode;

    }

    public boolean isPaused() {

        return paused;

    }

    public void setPlayFlags(int[] flags) {

        playFlags = flags;

    }

    public void setReadingTexts(ArrayList<String> list) {

        readingTexts = list;

    }

    public void setLoopAll(boolean loop) {

        loopAll = loop;

    }

    public void setCurrentIndex(int value) {

        currentIndex = value;

    }

    public void setAudioPath(String path) {

        audioPath = path;

    }

    public void setIds(int[] ids) {

        this.ids = ids;

    }

    public void setMode(int value) {

        mode = value;

    }


    //////////////////////////////////////Runnables//////////////////////////////////////////////
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            try {

                // Every 700 ms sends the position and duration with result code 8344, moves the
                // notification progress bar and keeps the service in the foreground; it stops
                // posting itself once paused or stopped.
                if (!released) {

                    progressIntent.putExtra("send_result", 8344);
                    progressIntent.putExtra("progress", mediaPlayer.getCurrentPosition());
                    progressIntent.putExtra("max_progress", mediaPlayer.getDuration());
                    localBroadcastManager.sendBroadcast(progressIntent);

                    expandedView.setViewVisibility(R.id.notification_bar, View.VISIBLE);
                    expandedView.setProgressBar(R.id.notification_bar, mediaPlayer.getDuration(),
                            mediaPlayer.getCurrentPosition(), false);
                    updateNotification(true);

                    if (!paused && !stopped) UnitActivity.postRunnable(progressHandler, this, 700);

                }

            } catch (IllegalStateException ignored) {

            }

        }

    };

    /**
     * Posted by onPrepared in library mode to end a clip early.
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {

            try {

                if (!released) {

                    // With flag 1 set, flag 2 clear and flag 3 set, onPrepared played from 0 up to
                    // the start position; this jump then skips ahead to the end position and lets
                    // the clip play on. In every other case the clip is over and the next track
                    // follows.
                    if (playFlags[1] == 1 && playFlags[2] == 0 && playFlags[3] == 1)
                        mediaPlayer.seekTo(endPositions.get(currentIndex));
                    else
                        onTrackFinished();

                }

            } catch (Exception ignored) {

            }

        }

    };

    /**
     * Static, so the system can create it from the manifest without a running service instance.
     */
    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getExtras() == null) return;

            // Only the dismiss intent built by createDismissIntent carries this extra value, so
            // other broadcasts reaching this receiver do nothing.
            if (intent.getExtras().getInt("dismiss_notification") == 101) {

                Intent closeIntent = new Intent(ACTION_CLOSE);
                context.sendBroadcast(closeIntent);

            }

        }

    }

    //////////////////////////////////////Broadcast//////////////////////////////////////////////
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // All actions but close require active, so buttons on a notification left over from
            // before the first prepared track are ignored.
            if (intent.getAction() == null) return;

            try {

                switch (intent.getAction()) {

                    case ACTION_PREVIOUS:

                        if (active) advanceWord(false);
                        break;

                    case ACTION_STOP:

                        if (active) {

                            resumeOnFocus = false;
                            stopPlayback();

                        }
                        break;

                    case ACTION_PLAY:

                        if (active) togglePlayback();
                        break;

                    case ACTION_PAUSE:

                        if (isPlaying() && active) {

                            // A user pause clears resumeOnFocus, so a later focus gain does not
                            // restart playback.
                            resumeOnFocus = false;
                            pausePlayback();

                        }
                        break;

                    case ACTION_NEXT:

                        if (active) advanceWord(true);
                        break;

                    case ACTION_CLOSE:

                        // Close works even when inactive: it frees the player and session, tells
                        // the client with result code 2186, gives up audio focus and ends the
                        // service, which leads to onDestroy.
                        releasePlayer();

                        progressIntent.putExtra("send_result", 2186);
                        localBroadcastManager.sendBroadcast(progressIntent);

                        active = false;
                        stopForeground(true);
                        abandonAudioFocus();
                        stopSelf();
                        break;

                }

            } catch (Exception e) {

                AppLogger.log(e);

            }

        }

    };

    /**
     * Any player that is playing gets paused, but resumeOnFocus is left unchanged, so a pending
     * focus resume can still restart it.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isPlaying()) pausePlayback();

        }
    };

    //////////////////////////////////////Service methods//////////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {

        // Every client gets the same binder, through which it calls the public methods directly on
        // this instance.
        return binder;

    }

    /**
     * Only for clients in the same process, since it returns the service object itself rather than
     * a remote interface.
     */
    public class MusicBinder extends Binder {

        public MusicService getService() {

            return MusicService.this;

        }

    }

}
