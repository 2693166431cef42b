/*
 * Exercises the Audio557307 screen end to end against a local HTTP server. It covers loading and
 * reloading the playlist, and the track-info dialog for asset tracks with fake tags, for a live
 * stream's status page, and for a track whose tags fail. The server's handler shares statusPage,
 * held and statusAnswers with the tests, so a test can change the page, hold an answer on a latch
 * and count the answers sent. Each test starts from launch, which brings the screen up and waits
 * for its five rows; trackInfo and shownInfo drive the long-press menu and wait for the info
 * dialog.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio557307 as the launcher starts it, with its playlist's server on 127.0.0.1:8347: the M3U
 * entry it expands and the live stream's status page (/7.html).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio557307Test {
    /**
     * One extended entry, whose title becomes the fifth row; the handler answers its track path
     * with 404.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Night Piano\nhttp://localhost:8347/audio/557307/night.ogg\n";

    private HttpServer server;
    /**
     * volatile because the server thread reads it while the test thread replaces it between
     * lookups.
     */
    private volatile String statusPage = "<html><body>7,1,21,50,12,128,Blue Hour</body></html>";
    /**
     * Null until a test sets it, so status answers go out at once.
     */
    private volatile CountDownLatch held;
    /**
     * Incremented only after the answer is fully written, so a count of 2 means the second answer
     * has been sent.
     */
    private final AtomicInteger statusAnswers = new AtomicInteger();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        server = AppHost.serve(8347, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/playlists/557307.m3u") ? M3U : path.equals("/7.html") ? statusPage : null;
            // The reference comparison makes only status page answers held and counted; the hold
            // runs on the server thread before anything is sent.
            if (body == statusPage) AppHost.hold(held);
            AppHost.respond(exchange, body);
            if (body == statusPage) statusAnswers.incrementAndGet();
        });
        host = new AppHost();
        controller = host.launch("Audio557307");
        activity = controller.get();
        // Five rows mean the playlist has been loaded with its M3U entry expanded.
        host.waitFor(() -> list().getChildCount() == 5);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Long-presses the row and picks Track info, the one item of its menu, headed by the track's title. */
    private void trackInfo(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the five
        // rows awaited at launch are all laid out.
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.performLongClick());
        // The context menu shows as a framework AlertDialog, unlike the support AlertDialog that
        // shownInfo waits for.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(((TextView) row.findViewById(R.id.row_title)).getText(), shadowOf(menu).getTitle());
        ListView items = menu.getListView();
        assertEquals(1, items.getCount());
        assertEquals("Track info", ((MenuItem) items.getItemAtPosition(0)).getTitle());
        // Clicking the first child with its position and id does what a tap on the menu item does.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
    }

    private Dialog shownInfo() {
        // The support AlertDialog type tells the info dialog apart from the progress dialog and
        // the menu, both framework dialogs, which are the latest dialog until the info dialog
        // replaces them.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field the dialog hides reads as null, so a null expectation checks that the row is
        // hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theLauncherEntryShowsTheExpandedPlaylistAndReloadsItAfterARestart() {
        assertEquals("Piano Moods", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        String[] titles = {"Morning Keys", "Rain Etude", "Nocturne", "Piano Radio", "Night Piano"};
        for (int i = 0; i < titles.length; i++) {
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // The first item is kept to detect a reload: the reloaded adapter holds new item objects,
        // compared by reference.
        Object first = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        // Pausing, stopping, restarting and resuming is the path of leaving the screen and coming
        // back, after which the playlist is loaded again.
        controller.pause().stop().restart().resume();
        host.waitFor(() -> ((PlaylistAdapter) list().getAdapter()).getItem(0) != first);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsKeepsThemOnRotationAndFallsBackForAMissingAsset() throws Exception {
        // Tags registered under this key reach the screen, because its own descriptor of the asset
        // maps to the same offset-based key.
        DataSource asset = AppHost.assetSource("Audio557307/morning_keys.ogg");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Keys");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = shownInfo();
        // The progress dialog is dismissed by the time the info dialog shows.
        assertFalse(progress.isShowing());
        assertEquals("Morning Keys", text(info, R.id.title_text));
        assertEquals("Ann Keys", text(info, R.id.artist_text));
        // No album tag was added, so the album row is hidden.
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        // The description comes from the track's entry, not from the tags, which held no
        // description.
        assertEquals("A slow piano theme in C major.", text(info, R.id.description_text));

        // recreate rebuilds the activity as a rotation does, and the info dialog must come back
        // with the same tags.
        controller.recreate();
        activity = controller.get();
        info = shownInfo();
        assertEquals("Morning Keys", text(info, R.id.title_text));
        assertEquals("Ann Keys", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // button1 is the dialog's positive button, and clicking it closes the dialog.
        info.findViewById(android.R.id.button1).performClick();

        host.waitFor(() -> list().getChildCount() == 5);
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).url = "missing.ogg";
        // The item was pointed at an asset that does not exist, so its tag lookup fails, yet the
        // dialog still shows the title and description, only without tag rows.
        trackInfo(1);
        info = shownInfo();
        assertEquals("Rain Etude", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.year_text));
        assertEquals("Light left-hand figures under a simple melody.", text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPageCancelsAndIsNotAskedAgainAfterABadPage() throws Exception {
        trackInfo(3);
        Dialog info = shownInfo();
        // The dialog joins its lines with the platform separator, so the expected text is built
        // with it.
        String n = System.getProperty("line.separator");
        // The title is followed by a blank line and the song title, which the page gives after the
        // numbers.
        assertEquals("Piano Radio" + n + n + "Blue Hour", text(info, R.id.title_text));
        // From the page 7,1,21,50,12,128: current listeners 7, status 1 (online), peak 21, maximum
        // 50, unique 12, bitrate 128.
        assertEquals("Stream is online" + n + "Listeners: 7 of 12 unique" + n + "Peak listeners: 21" + n
                + "Maximum listeners: 50" + n + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));
        info.findViewById(android.R.id.button1).performClick();

        // Cancelling the progress dialog stops the lookup: its answer shows nothing.
        held = new CountDownLatch(1);
        // The latch set just before holds this second status answer until after the cancel, so the
        // lookup is still running when it is cancelled.
        trackInfo(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        held.countDown();
        // Waiting for the second answer to go out and then settling gives a late result every
        // chance to show.
        host.waitFor(() -> statusAnswers.get() == 2);
        host.settle(1000);
        // The earlier info dialog is checked as well, so the late result did not reopen it.
        assertFalse(progress.isShowing() || info.isShowing());

        // A page that is not a status page shows the stream's own title and description, and the
        // stream is not asked again.
        statusPage = "<html><body>Not here</body></html>";
        // The page now has no numbers, so this lookup fails.
        trackInfo(3);
        info = shownInfo();
        assertEquals("Piano Radio", text(info, R.id.title_text));
        // With no status data the stream's status row is hidden.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("Solo piano around the clock.", text(info, R.id.description_text));
        info.findViewById(android.R.id.button1).performClick();
        // This lookup must not reach the server; the count stays at three: the first page, the
        // cancelled lookup and the bad page.
        trackInfo(3);
        assertEquals("Piano Radio", text(shownInfo(), R.id.title_text));
        assertEquals(3, statusAnswers.get());
    }

    @Test
    public void aTrackWhoseTagsCannotBeReadGivesTheFailureToast() {
        // The exception is keyed by the track's URL, so the retriever fails for this track only.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8347/audio/557307/nocturne.ogg"),
                new IllegalArgumentException("unreadable"));
        trackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so no info dialog was opened after the
        // failure.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
