/*
 * Turns a media-button broadcast into the app's own player broadcast. It accepts only
 * ACTION_MEDIA_BUTTON intents, reads the KeyEvent from EXTRA_KEY_EVENT, ignores everything but
 * key-down, maps the key code to an action word and rebroadcasts that word under a fixed action
 * prefix.
 */
package com.dordario.eew.view.unit.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons that MusicService's session routes to the app and turns each key
 * press into the player action that MediaSessionCallback sends for the same key.
 */
public class MusicMediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down is acted on, as each press also delivers an up event.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

        String action;
        // Headset hook and play/pause both map to "play", so a toggle key never yields "pause";
        // any key outside this list ends the method with no broadcast.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "previous";
                break;
            default:
                return;
        }
        // The action word becomes the suffix, e.g. KEYCODE_MEDIA_NEXT sends
        // "com.dordario.eew.musicPlayer.action.next".
        context.sendBroadcast(new Intent("com.dordario.eew.musicPlayer.action." + action));
    }
}
