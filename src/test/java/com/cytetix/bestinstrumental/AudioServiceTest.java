/*
 * Tests the playback service the way the screens drive it: each command is a start command on one
 * ServiceController. The service instance used for queries comes from the binder that onBind
 * returns. Every local broadcast is recorded as a short string together with the service's state
 * at arrival. The main looper is advanced by hand, so the shadow player's position moves by
 * exactly the time idled. With every source set to 1000 ms in setUp, a track ends one second after
 * it starts.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService through its intents as the screens do, with the app's asset tracks.
 * Robolectric's MediaPlayer plays every source as a track of one second, prepared at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key read from the broadcasts and sent with the commands.
     */
    private static final String EXTRA = "com.cytetix.bestinstrumental.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast, with its extra; a state with getNowPlayingText, a text with getState, as they were on arrival. */
    private final List<String> events = new ArrayList<String>();
    /**
     * Destroyed after each test so no player runs into the next test.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Each source is given a 1000 ms duration and no preparation delay, so a track is prepared
        // within the same idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.cytetix.bestinstrumental.broadcast." + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets the default-category broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                // substring(39) strips "com.cytetix.bestinstrumental.broadcast.", leaving for
                // example "STATE_CHANGED". The service's current text is appended, giving
                // "STATE_CHANGED Playing/Campfire". This reads service, which is only set after
                // registration, but before any broadcast is sent.
                events.add(intent.getAction().substring(39) + (state != null ? " " + state + "/" + service.getNowPlayingText() : "")
                        + (text != null ? " " + text + "/" + service.getState() : "")
                        + (position != -1 ? " " + position : "") + (error != null ? " " + error : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind's result is cast to ServiceBinder and its serviceRef read, so assertions query
        // the same instance that the commands reach.
        service = (AudioService) ((ServiceBinder) controller.get()
                .onBind(new Intent(Intent.ACTION_MAIN, null, app, AudioService.class))).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Playlist list(String[] files, String[] titles, String[] types) {
        // titles is passed twice, filling both of addTracks' middle arguments.
        return new Playlist.PlaylistBuilder("Audio557309/playlist_test", "Test").addTracks(files, titles, titles, types).build();
    }

    private Playlist twoTracks() {
        return list(new String[] {"campfire.ogg", "harbour_lights.ogg"}, new String[] {"Campfire", "Harbour Lights"},
                new String[] {"asset", "asset"});
    }

    /** Starts the service with the action and TRACK_INDEX, then lets the player run for the time. */
    private void command(String action, int index, long millis) {
        // Every command uses flags 0 and startId 1. Idling afterwards moves the clock forward: 400
        // ms of idle puts the playing track at position 400.
        controller.withIntent(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index))
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        // TRACK_INDEX is -1 here, and the first track is the one that plays.
        command(service.getPlayAction(), -1, 400);
        // The text change and TRACK_CHANGED come before Preparing, and Playing follows in the same
        // idle because preparation takes no time.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Campfire/Preparing", "TRACK_CHANGED",
                "STATE_CHANGED Preparing/Campfire", "STATE_CHANGED Playing/Campfire"), events);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(400, service.getCurrentPosition());

        events.clear();
        command(service.getPauseAction(), -1, 300);
        assertTrue(service.isPaused());
        // Paused for 300 ms, the position stays at 400.
        assertEquals(400, service.getCurrentPosition());
        // PLAY on the paused track resumes it: the events show Playing without a new
        // TRACK_CHANGED.
        command(service.getPlayAction(), 0, 0);
        service.seekTo(100);
        // Runs the main looper so the seek's POSITION_CHANGED is delivered before the events are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Paused/Campfire", "STATE_CHANGED Playing/Campfire", "POSITION_CHANGED 100"), events);
        assertEquals(100, service.getCurrentPosition());

        command(service.getNextAction(), -1, 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Harbour Lights", service.getNowPlayingText());
        command(service.getPrevAction(), -1, 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        events.clear();
        command(service.getStopAction(), -1, 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped/Campfire"), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        // After stop no track is held, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        StringBuilder seen = new StringBuilder();
        // The expected string follows the enum's order: OFF, ONE_TRACK, ALL_TRACKS.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // Track 0 ends at 1000 ms, so after 1500 ms the next track in each mode is 500 ms in.
            command(service.getPlayAction(), 0, 1500);
            seen.append(mode).append(' ').append(playlist.getCurrentIndex()).append(service.getState()).append(service.getCurrentPosition());
            // 1000 ms more ends that track too. OFF stops after the last item (1Stopped-1).
            // ONE_TRACK replays item 0 (0Playing500). ALL_TRACKS wraps to item 0 (0Playing500).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            seen.append(' ').append(playlist.getCurrentIndex()).append(service.getState()).append(service.getCurrentPosition()).append(", ");
        }
        assertEquals("OFF 1Playing500 1Stopped-1, ONE_TRACK 0Playing500 0Playing500, ALL_TRACKS 1Playing500 0Playing500, ",
                seen.toString());
    }

    @Test
    public void streamsByUrlAndReportsATrackItCannotPlay() {
        service.setPlaylist(list(new String[] {"http://localhost:8347/streams/live", "missing.ogg"}, new String[] {"Live", "Missing"},
                new String[] {"stream", "asset"}));
        command(service.getPlayAction(), 0, 100);
        // A stream type with a URL counts as streaming; the media info set in setUp answers for
        // this source too.
        assertTrue(service.isPlaying() && service.isStreaming());
        command(service.getNextAction(), -1, 0);
        // Only the last two events are checked: Stopped with Missing as the text, then ERROR with
        // the message.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped/Missing", "ERROR Unable to play Missing"),
                events.subList(events.size() - 2, events.size()));
        assertTrue(service.isStopped());
    }

    /** The cache service's PLAY for a list the service does not hold: the list is loaded from its file, then played. */
    @Test
    public void playOfAnUnloadedListLoadsItThenPlays() throws Exception {
        Playlist saved = twoTracks();
        // Saves the playlist to the app's files under the name the load intent will read.
        new Playlist.PlaylistLoader(saved).save(app, "Audio557309_playlist.json");
        Intent load = Audio557309_PlaylistManager.createLoadIntent(app, "Audio557309_playlist.json");
        // The PLAY names a playlist the service does not hold yet, and passes a PendingIntent that
        // loads it. TRACK_INDEX 1 must survive the load.
        controller.withIntent(new Intent("com.cytetix.bestinstrumental.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0))).startCommand(0, 1);
        // Right after the command nothing is loaded, so the load and play come later.
        assertNull(service.getPlaylist());
        AppHost host = new AppHost();
        // Waits on isPlaying, since the load finishes outside this command.
        host.waitFor(() -> service.isPlaying());
        assertTrue(service.isPlaying());
        // The played list is the manager's current one, so it came from the file and not from
        // setPlaylist.
        assertSame(Audio557309_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Harbour Lights", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void blinkTimerKeepsOneBeatUntilStopped() {
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // The second start must not add a second beat: over 1000 ms the count is expected to be 2.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        timer.stop();
        // After stop, a further 1000 ms adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
