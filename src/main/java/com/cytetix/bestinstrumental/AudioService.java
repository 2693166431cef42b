package com.cytetix.bestinstrumental;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers call its static hooks from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Called after a playlist file was read. The playback service fills this in. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called with the playlist as it was before expansion. The playback service fills this in. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
