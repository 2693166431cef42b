/*
 * Runs the track info tasks against a local stream server and Robolectric's metadata retriever,
 * and records every callback as a string. One Recorder serves as listener, load callback, tag
 * callback and failure Runnable. run executes a task, waits for its background work, idles the
 * main looper so the results are delivered, and hands back what was recorded. The status page and
 * its HTTP code are fields that each test can change between runs.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * The fields are, in order, current listeners, status, peak, max, unique listeners, bitrate
     * and title. Reading the expected "Band - Song, Part 2 & 3|1,12,20,30,100,128" against
     * describe shows this order.
     */
    private static final String GOOD_PAGE =
            "<html><body>12,1,30,100,20,128,Band - Song, Part 2 &amp; 3</body></html>";

    private HttpServer server;
    private String stream;
    private String page = GOOD_PAGE;
    private int code = 200;
    private final List<String> reports = new ArrayList<>();

    /** Every callback the tasks take; each report is checked to come on the main thread. */
    private final Recorder recorder = new Recorder();

    private class Recorder implements TrackInfoTask.Listener, StreamInfoTask.LoadCallback, InfoCallback, Runnable {
        private void record(String report) {
            // Every callback must arrive on the main thread; a report from the background thread
            // fails the test here.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            reports.add(report);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            record(describe(info));
        }

        @Override
        public void onLoaded(TrackInfo info) {
            record("loaded " + describe(info));
        }

        @Override
        public void onStatus(String url, int status) {
            // The status is reported for the stream URL that was looked up, not for the status
            // page.
            assertEquals(stream, url);
            record("status " + status);
        }

        @Override
        public void onInfoLoaded(TrackMetadata m) {
            record(m == null ? "tags null" : "tags " + m.artist + "|" + m.album + "|" + m.year);
        }

        @Override
        public void run() {
            record("failed");
        }
    }

    private static String describe(TrackInfo info) {
        // empty is detected by reference to TrackInfo.empty(). Any other info prints the song
        // title, then status, current, unique, peak, max and bitrate.
        return info == TrackInfo.empty() ? "empty" : info.getSongTitle() + "|" + info.status + ","
                + info.currentListeners + "," + info.uniqueListeners + "," + info.peakListeners + ","
                + info.maxListeners + "," + info.bitrate;
    }

    /** A stream server that serves `page` with `code` at /7.html and 404 elsewhere. */
    @Before
    public void startServer() throws Exception {
        server = AppHost.serve(0, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only /7.html gets the chosen code, and every other path gets 404. All paths get the
            // page as their body.
            boolean statusPage = "/7.html".equals(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(statusPage ? code : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The stream path differs from /7.html, so the tasks must find the status page at the
        // server root.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task as the screens do, through a raw TrackInfoTask; delivers and returns its reports. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> run(TrackInfoTask task, Object[] sources) throws Exception {
        task.execute(sources);
        // get waits for the background work with a 20 s limit. Results posted to the main looper
        // arrive only at the idle below.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>(reports);
        // Clearing lets the next run start from an empty list.
        reports.clear();
        return got;
    }

    private StreamInfoTask streamTask(boolean loadCallback, boolean failureCallback) {
        // The cast picks which constructor runs; in these tests only LoadCallback tasks report a
        // status.
        StreamInfoTask task = loadCallback ? new StreamInfoTask((StreamInfoTask.LoadCallback) recorder)
                : new StreamInfoTask((TrackInfoTask.Listener) recorder);
        // With null the task has no failure callback, so a failed lookup is reported as empty
        // info.
        task.setFailureCallback(failureCallback ? recorder : null);
        return task;
    }

    @Test
    public void streamTaskReadsTheStatusPageAtTheRootOfTheStreamsServer() throws Exception {
        // The title keeps its comma and its entity is decoded.
        String info = "Band - Song, Part 2 & 3|1,12,20,30,100,128";
        assertEquals(List.of(info), run(streamTask(false, true), new String[]{stream}));
        assertEquals(List.of("loaded " + info), run(streamTask(true, true), new String[]{stream}));
    }

    @Test
    public void aFailedStreamLookupReportsWhyThenEmptyInfoOrTheFailureCallback() throws Exception {
        // A page with no data gives status -3; with a load callback, the empty info follows it.
        page = "<html><body><h1>Welcome, listener</h1></body></html>";
        assertEquals(List.of("empty"), run(streamTask(false, false), new String[]{stream}));
        assertEquals(List.of("status -3", "loaded empty"), run(streamTask(true, false), new String[]{stream}));
        // A non-numeric field ("many") also gives -3. With a failure callback set, the Runnable
        // runs instead of onLoaded.
        page = "<html><body>12,1,30,100,many,128,Song</body></html>";
        assertEquals(List.of("status -3", "failed"), run(streamTask(true, true), new String[]{stream}));

        page = GOOD_PAGE;
        // A 503 gives status -2.
        code = 503;
        assertEquals(List.of("status -2", "loaded empty"), run(streamTask(true, false), new String[]{stream}));

        // With the server stopped the connection fails, giving -1; the Listener-only task just
        // reports empty.
        server.stop(0);
        assertEquals(List.of("empty"), run(streamTask(false, false), new String[]{stream}));
        assertEquals(List.of("status -1", "failed"), run(streamTask(true, true), new String[]{stream}));
    }

    /** The app's asset, opened as the screens open it, with tags registered for that descriptor. */
    private static AssetFileDescriptor taggedAsset() throws Exception {
        // Tags are registered for the data source built from this descriptor's file, offset and
        // length, so a retriever given this descriptor finds them.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio557309/campfire.ogg");
        String[] tags = {"Campfire", "The Embers", "Night Songs", "1999"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(
                    toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), keys[i], tags[i]);
        }
        return afd;
    }

    @Test
    public void tagTasksReadTheTitleAsSongTitleAndTheRestAsMetadata() throws Exception {
        // As a Listener, the task makes the title tag the song title and reports all counts as
        // zero. As an InfoCallback, it reports artist, album and year.
        assertEquals(List.of("Campfire|0,0,0,0,0,0"),
                run(new AssetInfoTask((TrackInfoTask.Listener) recorder), new AssetFileDescriptor[]{taggedAsset()}));
        assertEquals(List.of("tags The Embers|Night Songs|1999"),
                run(new AssetInfoTask((InfoCallback) recorder), new AssetFileDescriptor[]{taggedAsset()}));

        // A URL whose file has only an artist tag: the missing tags read as "".
        String url = "http://127.0.0.1:8347/tracks/a.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solo");
        assertEquals(List.of("|0,0,0,0,0,0"), run(new MetadataFetchTask((TrackInfoTask.Listener) recorder), new String[]{url}));
        assertEquals(List.of("tags Solo||"), run(new MetadataFetchTask((InfoCallback) recorder), new String[]{url}));
    }

    @Test
    public void aFailedTagLookupRunsTheFailureCallbackOrReportsNoData() throws Exception {
        String url = "http://127.0.0.1:8347/tracks/broken.ogg";
        // Registering an exception for the URL makes the retriever fail on it.
        ShadowMediaMetadataRetriever.addException(toDataSource(url), new IllegalArgumentException("unreadable"));
        MetadataFetchTask task = new MetadataFetchTask((InfoCallback) recorder);
        task.setFailureCallback(recorder);
        // With a failure callback the Runnable runs. Without one, the tag callback gets null and a
        // Listener gets empty info.
        assertEquals(List.of("failed"), run(task, new String[]{url}));
        assertEquals(List.of("tags null"), run(new MetadataFetchTask((InfoCallback) recorder), new String[]{url}));
        assertEquals(List.of("empty"), run(new MetadataFetchTask((TrackInfoTask.Listener) recorder), new String[]{url}));
    }

    @Test
    public void aTaskCancelledBeforeItReportsReportsNothing() throws Exception {
        server.stop(0);
        StreamInfoTask task = streamTask(true, true);
        task.execute(new String[]{stream});
        task.get(20, TimeUnit.SECONDS);
        // The lookup has failed; its report waits on the main thread, where cancel runs first.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), reports);
    }
}
