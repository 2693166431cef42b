/*
 * Tests the audio cache service end to end against a local HTTP server started afresh for each
 * test. Each test starts the service with intents, or calls it directly, and then settles the
 * host. It then checks four things: the broadcasts the host gathers into replies, the server's
 * request count, the files under the app's cache dir and the notification shadow. events() and
 * lastAction() empty replies, so each assertion sees only what came after the previous read.
 * last() leaves replies as they are, so it must run before them.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cytetix.bestinstrumental.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService through its start commands and its helper services, against a local HTTP
 * server: *.ogg paths are audio, other paths an HTML page, /missing* a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key, both the ones sent to the service and the ones read from its
     * broadcasts.
     */
    private static final String EXTRA = "com.cytetix.bestinstrumental.extra.";
    /**
     * 20000 bytes, each set to 7 in setUp; a download passes only if the file on disk equals it
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The list the host fills with broadcasts whose action is this prefix plus one of the names
     * after it; the test empties it by hand.
     */
    private final List<Intent> replies = host.broadcasts("com.cytetix.bestinstrumental.AudioCache.broadcast.",
            "STATUS_CHANGE", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED");
    /**
     * Counts every request the handler sees, including 404s and HTML pages. Its value shows
     * whether a cache hit or an offline refusal still reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 is passed, and url() reads the port actually bound back from the server.
        server = AppHost.serve(0, exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Audio is chosen by suffix alone, so /page.ogg.html gets a 200 HTML page, and the
            // test expects the service to refuse it.
            boolean audio = path.endsWith(".ogg");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/ogg" : "text/html; charset=utf-8");
            // /missing.ogg still gets the audio type and body, but with a 404 status, so only the
            // status marks it as failed.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        // Stops with no delay so the next test binds a fresh server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends only FROM_URI, so DOWNLOAD and DELETE here run without the autoplay extras.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(EXTRA + "FROM_URI", uri));
        host.settle(5000);
    }

    /** The service's replies since the last call, as ACTION or STATUS_CHANGE:STATE. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent reply : replies) {
            String action = reply.getAction().replace("com.cytetix.bestinstrumental.AudioCache.broadcast.", "");
            // A status change becomes, for example, "STATUS_CHANGE:QUEUED"; any other reply is
            // just its action, for example "DOWNLOADED".
            events.add(action.equals("STATUS_CHANGE") ? action + ":" + reply.getStringExtra(EXTRA + "STATUS") : action);
        }
        // Emptying the list here is what lets each assertion see only the replies that followed
        // the last call.
        replies.clear();
        return events;
    }

    private Intent last() {
        // Reads without emptying, so callers take extras from it before events() clears the list.
        return replies.get(replies.size() - 1);
    }

    private String lastAction() {
        List<String> events = events();
        return events.get(events.size() - 1);
    }

    private PendingIntent play() {
        // A broadcast of test.PLAY, counted by plays(); the test checks that the service fires it
        // only once per autoplay download.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private int plays() {
        int plays = 0;
        // Counts every test.PLAY broadcast the shadow application has recorded since the test
        // began, not only the new ones.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            plays += sent.getAction().equals("test.PLAY") ? 1 : 0;
        }
        return plays;
    }

    private boolean downloadNotificationShows() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification that was never posted or was later cancelled both read as null here.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadPlaysOnceAndKeepsTheFileUntilDeleted() throws Exception {
        String uri = url("/audio/track.ogg");
        // AUTOPLAY and AUTOPLAY_INTENT ask the service to fire play() once the file is stored.
        Intent download = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play());
        app.startService(download);
        host.settle(5000);
        // The last reply is DOWNLOADED, whose TO_PATH names the stored file; it is read before
        // events() empties the list.
        String path = last().getStringExtra(EXTRA + "TO_PATH");
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events());
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(AUDIO, readAll(path));
        assertEquals(1, plays());
        assertFalse(downloadNotificationShows());

        // Asked again, the file is found in the cache and not fetched again.
        send("DOWNLOAD", uri);
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events());
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
        assertFalse(downloadNotificationShows());

        // A path that can't be deleted (a folder with a file in it) is reported and kept.
        File file = new File(path);
        // java.io.File.delete fails on a folder that is not empty, so this swaps the file for such
        // a folder to force the service's delete to fail.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        send("DELETE", uri);
        assertEquals("Unable to delete " + path, last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("ERROR"), events());
        assertTrue(file.exists());

        // Restores a plain empty file at the path so the next DELETE can succeed.
        assertTrue(new File(file, "inside").delete() && file.delete() && file.createNewFile());
        send("DELETE", uri);
        assertEquals(path, last().getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), events());
        assertFalse(file.exists());
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() {
        send("DOWNLOAD", url("/missing.ogg"));
        // The 404 fails only after the download started, so QUEUED and DOWNLOADING come before
        // ERROR.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:ERROR", "ERROR"), events());
        send("DOWNLOAD", url("/page.ogg.html"));
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:ERROR", "ERROR"), events());
        // Both bad downloads reached the server; the refusal comes from the response, not from the
        // URL.
        assertEquals(2, requests.get());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service answers with a bare ERROR: no status change, and no
        // new request, so the count stays at 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("DOWNLOAD", url("/audio/track.ogg"));
        assertEquals("Unable to download " + url("/audio/track.ogg"), last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("ERROR"), events());
        assertEquals(2, requests.get());

        // None of the three failures left a file, partial or whole, in the audio folder.
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void theCacheFileTellsANewServiceInstanceWhatWasDownloaded() {
        String kept = url("/audio/kept.ogg");
        String handedOver = url("/audio/handed_over.ogg");
        // Created but never started, so the test drives the service by direct calls.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        // A change made before the first cache file is chosen is kept in that file's map.
        service.setItemValue(kept, 5);
        service.setCacheFile("a.dat");
        // The value set before setCacheFile is still readable after a.dat is chosen.
        assertEquals(5, service.getItem(kept).value);
        host.settle(5000);
        assertTrue(service.download(kept));
        host.settle(5000);
        // Joins the FILENAME extra of the last reply with the drained last action, so the saved
        // file name and the SAVED reply are checked together.
        assertEquals("a.dat SAVED", last().getStringExtra(EXTRA + "FILENAME") + " " + lastAction());

        // A download that ends after the service moved to another cache file is recorded in the
        // file it started under (AudioCacheUpdater). The new map holds the uri too: it plays once.
        service.download(handedOver, false, true, play());
        service.setCacheFile("b.dat");
        // Marks the uri as QUEUED in b.dat's map; the download begun under a.dat must still be
        // recorded there.
        service.setItemState(handedOver, CacheState.QUEUED);
        host.settle(5000);
        // Autoplay fires once even though both maps hold the uri.
        assertEquals(1, plays());
        first.destroy();

        // As in a new process, no map is left in memory.
        AudioCacheService.putCacheMap("a.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCacheFile("a.dat");
        host.settle(5000);
        // LOADED shows that the map came from the file and not from memory.
        assertEquals("LOADED", lastAction());
        for (String uri : new String[] {kept, handedOver}) {
            CacheItem item = second.getItem(uri);
            assertTrue(second.isItemDownloaded(uri));
            assertEquals(CacheState.DOWNLOADED, item.state);
            // getCachePath turns the item's stored file name back into a path; the bytes read
            // there must equal AUDIO.
            assertArrayEquals(AUDIO, readAll(second.getCachePath(item.fileName)));
        }

        // A delete that ends after the service is gone still marks the item in the file's map.
        ServiceController<AudioCacheService> third = Robolectric.buildService(AudioCacheService.class).create();
        third.get().setCacheFile("a.dat");
        // destroy runs before settle, so the delete finishes after this instance is gone; the
        // check then reads a.dat's map statically.
        assertTrue(third.get().deleteFromCache(kept));
        third.destroy();
        host.settle(5000);
        assertFalse(AudioCacheService.getCacheMap("a.dat").isDownloaded(kept));
    }

    /**
     * Turns IOException into AssertionError so a missing file fails the test and callers need not
     * declare it.
     */
    private static byte[] readAll(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
