/*
 * Adapts a bound MusicService to the MediaController.MediaPlayerControl interface. The public
 * bound flag and service reference are set from outside this class. The getters report zero or
 * false unless both are set and the service is playing, while pause, seekTo and setRepeat call the
 * service directly. unbindAndStop clears both fields before it unbinds and stops the service.
 */
package com.dordario.eew.view.unit.music;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.MediaController;

public class MusicServiceController implements MediaController.MediaPlayerControl {
    public boolean bound = false;
    public MusicService service;

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Position reads 0 while paused rather than the paused position, because a service that is
        // not playing is treated like a disconnected one.
        if ((service == null) || (!bound) || (!(service.isPlaying()))) {
            return 0;
        } else {
            return service.getCurrentPosition();
        }
    }

    @Override
    public int getDuration() {
        // This uses the same guard as getCurrentPosition, so the duration is also 0 while paused.
        if ((service == null) || (!bound) || (!(service.isPlaying()))) {
            return 0;
        } else {
            return service.getDuration();
        }
    }

    @Override
    public boolean isPlaying() {
        return ((service != null) && (bound) && (service.isPlaying()));
    }

    @Override
    public void pause() {
        // There is no null or bound check here, so callers must only call this while service is
        // set.
        service.pausePlayback();
    }

    public void startPlayback() {
        if ((service != null) && (bound)) {
            service.prepareTrack();
        }
    }

    /**
     * Returns -1 when there is no service. The bound flag is not checked here.
     */
    public int getMode() {
        if (service != null) {
            return service.getMode();
        } else {
            return -1;
        }
    }

    @Override
    public void seekTo(int pos) {
        try {
            service.seekPlayback(pos);
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }
    }

    public boolean isPaused() {
        return ((service != null) && (service.isPaused()));
    }

    public void unbindAndStop(Context context, ServiceConnection serviceConnection) {
        try {
            // The fields are cleared first, so the getters report a disconnected state even if
            // unbinding or stopping throws and is only logged.
            bound = false;
            service = null;
            context.unbindService(serviceConnection);
            context.stopService(new Intent(context, MusicService.class));
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void start() {
    }

    public void setRepeat(boolean repeat) {
        service.setLooping(repeat);
    }
}
