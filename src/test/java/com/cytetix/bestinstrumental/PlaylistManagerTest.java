/*
 * Drives the playlist manager services by starting them with intents under Robolectric, then
 * checks the local broadcasts and static state they leave behind. start builds and starts a
 * service after registering the receiver for that manager's broadcast names. intent turns
 * name/value pairs into extras, and next idles the main looper until one broadcast lands in the
 * queue. serve puts an HTTP server on port 8347 whose m3u answer, and optional pause inside it,
 * feed the EXPAND tests. tearDown unregisters the receiver, destroys every started controller and
 * stops the server.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the playlist managers through their intents, as Android starts an IntentService, and
 * reads their answers from the local broadcasts. Audio557309's manager carries the shared flow.
 * EXPAND fetches the playlist entries of the real resource arrays, which point at
 * localhost:8347, so the test's HTTP server listens on 127.0.0.1:8347.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix whichever manager is started, unlike actions and broadcasts,
     * which use prefix(manager).
     */
    private static final String EXTRA = "com.cytetix.bestinstrumental.PlaylistManager.extra.";
    private static final String FILE = "Audio557309_playlist.json";
    /**
     * Three entries: a path relative to the server with a 215 s duration, one with duration -1,
     * and a bare URL with no EXTINF line. The expand test expects them as REMOTE, STREAM and
     * REMOTE, titled Night Ride, Live Set and plain.ogg.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:215,Night Ride\n/audio/557309/night_ride.ogg\n"
            + "#EXTINF:-1,Live Set\nhttp://localhost:8347/streams/live\nhttp://localhost:8347/audio/plain.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and drained by next; it is a blocking queue so
     * next can poll with a timeout.
     */
    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<Intent>();
    /**
     * Every controller started in a test, kept so tearDown can destroy them.
     */
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private HttpServer server;
    /**
     * When set, the server counts requested down on the m3u request and passes released to
     * AppHost.hold before answering. This lets cancelStopsARunningExpansion catch an expansion
     * mid-fetch; both latches stay null in the other tests.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch released;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static String prefix(Class<?> manager) {
        // Audio557309_PlaylistManager gives
        // "com.cytetix.bestinstrumental.Audio557309.PlaylistManager.", the base of its actions and
        // broadcasts.
        return "com.cytetix.bestinstrumental." + manager.getSimpleName().replace("_", ".") + ".";
    }

    /** Starts a new instance of the manager with the action and extras (name, value pairs). */
    private ServiceController<? extends Service> start(Class<? extends Service> manager, String action, Object... extras) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration, so a receiver from an earlier start is
        // not added twice and the filter holds only this manager's broadcast names.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ServiceController<? extends Service> service = Robolectric.buildService(manager, intent(manager, action, extras)).create();
        services.add(service);
        // Every start uses start id 1. The cancel test sends its second command with id 2, so the
        // first request's stopSelf(1) no longer stops the service.
        service.startCommand(0, 1);
        return service;
    }

    private Intent intent(Class<?> manager, String action, Object... extras) {
        Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager);
        // Extras come as name, value pairs. An odd count runs past the array, and a value that is
        // not a String, Long or Integer is cast to Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            String name = EXTRA + extras[i];
            if (value instanceof String) intent.putExtra(name, (String) value);
            else if (value instanceof Long) intent.putExtra(name, (Long) value);
            else if (value instanceof Integer) intent.putExtra(name, (Integer) value);
            else intent.putExtra(name, (Boolean) value);
        }
        return intent;
    }

    /** Runs the main looper until the next broadcast arrives and checks its action and status. */
    private Intent next(String broadcast, String status) throws InterruptedException {
        // Allows 10 s in all. Each round idles the main looper so broadcasts posted there reach
        // the receiver, then waits up to 10 ms on the queue.
        long end = System.currentTimeMillis() + 10000;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = broadcasts.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no " + broadcast, intent);
        assertTrue(intent.getAction(), intent.getAction().endsWith("broadcast." + broadcast));
        // A null status asserts that the broadcast carries no STATUS extra.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        return intent;
    }

    private Playlist threeTracks(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = key;
        // Three tracks of types asset, remote and stream, built from four parallel arrays of
        // files, titles, descriptions and types.
        return builder.addTracks(new String[] {"a.ogg", "http://h/b.ogg", "http://h/live"}, new String[] {"A", "B", "C"},
                new String[] {"a", "b", "c"}, new String[] {"asset", "remote", "stream"}).build();
    }

    private void serve() throws Exception {
        server = AppHost.serve(8347, exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/playlists/557309.m3u");
            if (found && requested != null) {
                requested.countDown();
                AppHost.hold(released);
            }
            // Every other path is answered with null, which the failing 557385 expansion relies
            // on.
            AppHost.respond(exchange, found ? M3U : null);
        });
    }

    private void expand557309() {
        Playlist.PlaylistBuilder screen = new Playlist.PlaylistBuilder(app);
        // Only the key is set, so the expanded list comes wholly from the resource arrays and the
        // fetched m3u.
        screen.key = "Audio557309/playlist_999841_766788_557309";
        Audio557309_PlaylistManager.setCurrentPlaylist(screen.build());
        start(Audio557309_PlaylistManager.class, "EXPAND", "FILES_RES_ID", R.array.Audio557309_track_files,
                "TITLES_RES_ID", R.array.Audio557309_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio557309_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio557309_track_types, "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveThenLoadGivesBackTheSameList() throws Exception {
        Playlist saved = threeTracks("Audio557309/list");
        // The list is shuffled and given a current index and both modes, so the round trip must
        // keep order, position and modes, not just the tracks.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio557309_PlaylistManager.setCurrentPlaylist(saved);
        start(Audio557309_PlaylistManager.class, "SAVE", "FILENAME", FILE);
        assertEquals(FILE, next("PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio557309_PlaylistManager.getStatus(app));

        // Clearing the current list ensures the assertions below see what LOAD read from the file.
        Audio557309_PlaylistManager.setCurrentPlaylist(null);
        start(Audio557309_PlaylistManager.class, "LOAD", "FILENAME", FILE);
        assertEquals("Audio557309/list", next("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio557309_PlaylistManager.getStatus(app));
        Playlist loaded = Audio557309_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio557309", loaded.folder);
        assertEquals(saved.getItem(0).type, loaded.getItem(0).type);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        start(Audio557309_PlaylistManager.class, "LOAD", "FILENAME", FILE);
        next("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A file stamped 25 hours ago is stale under the one-day default, and loads with no limit.
        new Playlist.PlaylistLoader(threeTracks("Audio557309/list")).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // 90,000,000 ms is 25 hours, more than the 86,400,000 ms in one day.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        write(json.toString());
        start(Audio557309_PlaylistManager.class, "LOAD", "FILENAME", FILE);
        next("PLAYLIST_NOT_LOADED", "STALE");
        start(Audio557309_PlaylistManager.class, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        next("PLAYLIST_LOADED", null);

        // Truncated JSON: with no age limit the file is read and parsing fails, giving
        // ERROR_LOADING under PLAYLIST_NOT_LOADED.
        write("{\"timestamp\": 1, \"id\":");
        start(Audio557309_PlaylistManager.class, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        next("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // Without a FILENAME extra the answer is the generic ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        start(Audio557309_PlaylistManager.class, "LOAD");
        next("ERROR", "ERROR_LOADING");
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandFetchesThePlaylistEntryAndSaves() throws Exception {
        serve();
        expand557309();
        assertEquals("Audio557309/playlist_999841_766788_557309", next("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio557309_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio557309", expanded.folder);
        // Seven entries: the first four titles come from the resource arrays, and the last three
        // come from M3U in its order.
        assertEquals(7, expanded.size());
        String[] titles = {"Campfire", "Harbour Lights", "Desert Road", "Guitar Radio", "Night Ride", "Live Set", "plain.ogg"};
        AudioItem.TrackType[] types = {AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET, AudioItem.TrackType.REMOTE,
                AudioItem.TrackType.STREAM, AudioItem.TrackType.REMOTE, AudioItem.TrackType.STREAM, AudioItem.TrackType.REMOTE};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(types[i], expanded.getItem(i).type);
        }
        // The relative path in the m3u is resolved against the server it was fetched from.
        assertEquals("http://localhost:8347/audio/557309/night_ride.ogg", expanded.getItem(4).url);
        assertEquals("Further guitar tracks from the server.", expanded.getItem(4).description);

        // The save requested by SAVE_AFTER_EXPANDING is announced after PLAYLIST_EXPANDED.
        next("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio557309_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandFailsWithoutAListOrWhenAPlaylistEntryCannotBeFetched() throws Exception {
        Audio557309_PlaylistManager.setCurrentPlaylist(null);
        start(Audio557309_PlaylistManager.class, "EXPAND");
        // With no current list there is nothing to expand, and the error carries no PLAYLIST_ID.
        assertNull(next("ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // The server has no 557385.m3u: the whole expansion fails and nothing is saved.
        serve();
        Playlist.PlaylistBuilder screen = new Playlist.PlaylistBuilder(app);
        screen.key = "Audio557385/playlist_999841_766788_557385";
        Audio557385_PlaylistManager.setCurrentPlaylist(screen.build());
        start(Audio557385_PlaylistManager.class, "EXPAND", "FILES_RES_ID", R.array.Audio557385_track_files,
                "TITLES_RES_ID", R.array.Audio557385_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio557385_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio557385_track_types, "FILENAME", "Audio557385_playlist.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals(screen.key, next("ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio557385_PlaylistManager.getStatus(app));
        // The failed expansion leaves the current list as it was set, with no entries.
        assertEquals(0, Audio557385_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(app.getFileStreamPath("Audio557385_playlist.json").exists());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        requested = new CountDownLatch(1);
        released = new CountDownLatch(1);
        serve();
        expand557309();
        // Waiting for the request guarantees the service is inside the fetch, so the three status
        // checks see an expansion in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio557309_PlaylistManager.isExpanding(app));
        assertTrue(Audio557309_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio557309_PlaylistManager.isSavingOrExpanding(app));

        // CANCEL goes to the same service instance with start id 2 before released is counted
        // down, so the fetch finishes into an expansion already cancelled.
        services.get(0).withIntent(intent(Audio557309_PlaylistManager.class, "CANCEL")).startCommand(0, 2);
        released.countDown();
        next("ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio557309_PlaylistManager.getStatus(app));
        assertFalse(Audio557309_PlaylistManager.isLoadingOrExpanding(app));
        // A cancelled expansion is not saved, even though SAVE_AFTER_EXPANDING was asked for.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void theOtherManagersSaveAndLoad() throws Exception {
        List<Class<? extends Service>> managers = new ArrayList<Class<? extends Service>>();
        managers.add(Audio557307_PlaylistManager.class);
        managers.add(Audio557311_PlaylistManager.class);
        managers.add(Audio557369_PlaylistManager.class);
        managers.add(Audio557385_PlaylistManager.class);
        // One list is set on all four managers. Each manager saves it to a file named after its
        // class and loads it back.
        Playlist saved = threeTracks("Audio5573xx/list");
        Audio557307_PlaylistManager.setCurrentPlaylist(saved);
        Audio557311_PlaylistManager.setCurrentPlaylist(saved);
        Audio557369_PlaylistManager.setCurrentPlaylist(saved);
        Audio557385_PlaylistManager.setCurrentPlaylist(saved);
        for (Class<? extends Service> manager : managers) {
            String file = manager.getSimpleName() + ".json";
            start(manager, "SAVE", "FILENAME", file);
            next("PLAYLIST_SAVED", null);
            start(manager, "LOAD", "FILENAME", file);
            assertEquals("Audio5573xx/list", next("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        assertTrue(Audio557385_PlaylistManager.getCurrentPlaylist().hasSameOrder(saved));
        // The loaded list keeps the track order but does not match the saved one, just as matches
        // fails for two separately built lists in PlaylistTest.
        assertFalse(Audio557385_PlaylistManager.getCurrentPlaylist().matches(saved));
    }
}
