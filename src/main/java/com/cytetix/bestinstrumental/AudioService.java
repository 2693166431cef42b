/*
 * Playback service driven by start commands and bound calls. onStartCommand routes PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT. play(Intent) may hand off to an external playlist load, and
 * onPlaylistLoaded resumes the play through the pending id and index. playTrack releases the old
 * MediaPlayer, broadcasts the new track and Preparing, and prepares it asynchronously. onPrepared
 * starts the track only if the state is still Preparing, which is how a pause during preparation
 * takes effect. Completion, errors and focus changes feed back into playTrack, stop and pause.
 */
package com.cytetix.bestinstrumental;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. It plays the playlist a screen hands it with setPlaylist, one track at a
 * time through a MediaPlayer, on the commands the screens start it with, and tells them what
 * happens through local broadcasts. Its state and queries belong to the main thread. The playlist
 * managers call its static hooks from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Prefixes for command actions, broadcast actions and extra keys; senders and receivers
     * elsewhere must build the same strings.
     */
    private static final String ACTION = "com.cytetix.bestinstrumental.audio.action.";
    private static final String BROADCAST = "com.cytetix.bestinstrumental.broadcast.";
    private static final String EXTRA = "com.cytetix.bestinstrumental.extra.";

    /** The service while it is created, for the static hooks. */
    private static volatile AudioService running;

    /** The player type the last play command asked for, a PlayerType ordinal; STATE_CHANGED carries it. */
    public int playerType;

    /**
     * Bound to the main looper, so runnables posted by the static hooks from worker threads run on
     * the thread that owns the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set only by onPrepared and cleared by releasePlayer. MediaPlayer calls such as start and
     * getDuration are valid only once the track is prepared.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only when focus comes back; onAudioFocusChange sets it on a loss, and setAutoResume
     * sets it from outside.
     */
    private boolean autoResume;
    /** A play command waiting for its playlist to be loaded: the list's id and the track index. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;

    /**
     * Called after a playlist file was read. When the running service waits for this list to play
     * a track of it, it takes the list and plays the track, on its main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // running is read once, so the null check and the post use the same instance.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread. A command that arrived in the meantime has
                    // cleared pendingPlaylistId, and then the loaded list is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called with the expanded playlist. Nothing is needed here: every screen
     * hands the expanded list to the service itself when PLAYLIST_EXPANDED arrives, keeping the
     * track that is playing.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks; onDestroy clears it only if no newer instance has
        // replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Every bind, whatever its action, gets the service itself. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any command replaces a play that waits for its playlist to be loaded.
        pendingPlaylistId = null;
        // The constant action comes first in every comparison, so a null action matches no branch.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        // The system does not restart the service after killing it, so there is no redelivered
        // intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** Keeps the caller's list itself, or null; the list's modes and current index are shared. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track that plays, or played last; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset();
    }

    /** True when a track is prepared in the player, so its duration and position can be read. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** The title of the current track, set before the broadcasts of a new track go out. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves the prepared track to the position, in milliseconds, and broadcasts POSITION_CHANGED. */
    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /** The repeat mode is the playlist's: it decides what follows a track's end. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback paused by a passing loss of audio focus (a call, another app's sound)
     * resumes when the focus comes back. The service turns it on when such a loss pauses it.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays the TRACK_INDEX of the playlist (-1: its current index, or 0). A list given by
     * PLAYLIST_ID that the service does not hold is loaded first through PLAYLIST_LOAD_INTENT;
     * onPlaylistLoaded then plays the track.
     */
    private void play(Intent intent) {
        // Without a PLAYER_TYPE extra, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is needed only when the command names a list other than the one held. With an id
        // but no load intent, the index is applied to the held list instead.
        if (load != null && id != null && (playlist == null || !id.equals(playlist.id))) {
            try {
                pendingPlaylistId = id;
                pendingIndex = index;
                // The pending id and index are set before send, so the later onPlaylistLoaded can
                // match them. A cancelled intent drops the pending play.
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /** Resumes the track paused at the index, or else plays the track at the index from its start. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A list with no current index returns a negative one, so for example -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // A track resumes only when the service is paused on this same index and the item there is
        // still the loaded track, by url and type. Anything else restarts through playTrack.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (prepared) {
                startPlayer();
            } else {
                // Paused while still preparing: going back to Preparing lets onPrepared start the
                // player once it is ready.
                setState(PlaybackState.Preparing);
            }
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        }
    }

    /**
     * Makes the track at the index current and prepares it: an asset from the app's assets at
     * folder/url, any other track from its URL. getNowPlayingText and getState describe the new
     * track before NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and STATE_CHANGED (Preparing) go out.
     * onPrepared starts it.
     */
    private void playTrack(int index) {
        // Releasing first keeps a single MediaPlayer alive and keeps prepared false until the new
        // track reports ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Preparing is set before the new player exists, so the state reads Preparing throughout
        // the asynchronous prepare.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Without a folder the url alone is the asset path; with folder "music" and url
                // "a.mp3" it is "music/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, including when
                    // setDataSource throws.
                    file.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here, such as a missing asset or a bad url, takes the same onError path as
            // an asynchronous one: STATE_CHANGED Stopped, then ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Pauses a playing track; a track still preparing then waits, prepared, for play. */
    private void pause() {
        // player is non-null whenever the state is Playing, because only startPlayer sets Playing
        // and it runs on a prepared player.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // No player call is made here. onPrepared then finds the state is no longer Preparing
            // and leaves the track prepared but not started.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    private void startPlayer() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, so hasTrack is false after any
        // release.
        prepared = false;
    }

    /** The held playlist carries the state too, so the screens' rows can show it. */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The shared Playlist object is updated in place, so every holder of it sees the new
            // state.
            playlist.playerState = state;
        }
        // Every call broadcasts, even when the state did not change, and always carries the
        // current playerType.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent broadcast) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must include it to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // If the track was paused or stopped meanwhile, it stays prepared and waits; play(int)
        // later starts it directly.
        if (state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    /**
     * At a track's end the repeat mode decides: ONE_TRACK plays it again, otherwise the next
     * track in the list's order follows; after the last, ALL_TRACKS starts over and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 without a playlist; then no index is valid and playback stops.
        int next = playlist != null ? playlist.getCurrentIndex() : -1;
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            next++;
        }
        // Example with five tracks and current index 4: under OFF, next is 5, which is invalid, so
        // playback stops. ALL_TRACKS wraps 5 to 0. ONE_TRACK keeps 4. Shuffle mode is not
        // consulted here.
        if (playlist != null && next == playlist.size() && getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
            next = 0;
        }
        if (playlist != null && playlist.isValidIndex(next)) {
            playTrack(next);
        } else {
            stop();
        }
    }

    /** A track that cannot be played stops playback; ERROR follows STATE_CHANGED (Stopped). */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // stop runs first, and nowPlayingText still names the track that failed.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    /**
     * A passing loss of audio focus pauses playback and turns auto-resume on; the focus coming
     * back resumes it while auto-resume is still on. A lasting loss pauses it for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only a paused, prepared track resumes on gain.
            if (autoResume && state == PlaybackState.Paused && prepared) {
                startPlayer();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            // AUDIOFOCUS_LOSS turns autoResume off. Transient losses, such as
            // AUDIOFOCUS_LOSS_TRANSIENT or AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, turn it on.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
}
