/*
 * Turns media-session button intents into the app's music player broadcasts. A headset-noisy
 * intent becomes a pause broadcast, and key-down media keys become play, pause, stop, next or
 * previous broadcasts sent through the stored context. Every path ends in the superclass handler,
 * so the session's default handling still runs after any broadcast.
 */
package com.dordario.eew.view.unit.music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class MediaSessionCallback extends MediaSessionCompat.Callback {
    private Context context;

    MediaSessionCallback(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // A null intent or null action skips the broadcasts and goes straight to the default
        // handling.
        if ((mediaButtonEvent == null) || (mediaButtonEvent.getAction() == null)) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        // Audio output is about to become noisy, e.g. the headset was unplugged.
        if (mediaButtonEvent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.pause"));

        // Media button press
        } else if (mediaButtonEvent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (mediaButtonEvent.getExtras() == null) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            // Only key-down sends a broadcast, so a press and release pair produces one action
            // rather than two.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            switch (keyEvent.getKeyCode()) {
                // Headset hook and play/pause send the same play action as plain play. No pause is
                // chosen here from the current playback state.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.play"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.play"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.pause"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.stop"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.next"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action.previous"));
                    break;

                // Other key codes send nothing but still reach the superclass below.
                default:
                    break;
            }
        }

        // The return value is whatever the superclass reports, not whether a broadcast was sent.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }
}
