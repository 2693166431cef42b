/*
 * Runs the Audio557309 screen under Robolectric against a local HTTP server on port 8347, which
 * serves the M3U that adds a fifth row and the stream's status page, and checks playback, modes,
 * track info, sound setting, sharing, refresh and restarts. Every test calls launch first, which
 * starts the server and the AppHost and waits for the five-row list, and finish tears both down
 * afterwards. The helpers all read the shared fields screen, controller and host, so a test that
 * recreates or relaunches the activity must assign screen again. Status page requests are counted
 * and can be held on a latch, so a test can catch a lookup while it is still running.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio557309 started from its launcher entry, its list expanded from a server on
 * localhost:8347 (the M3U adds "Night Ride" as row 4; /7.html is the stream's status page).
 * Rows: 0 Campfire, 1 Harbour Lights (assets), 2 Desert Road (remote), 3 Guitar Radio (stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio557309Test {
    /**
     * Row 2's url. Metadata and exceptions for the shadow retriever are registered under this
     * exact string, so it must match the item's url character for character.
     */
    private static final String DESERT_ROAD = "http://localhost:8347/audio/557309/desert_road.ogg";
    /**
     * Group ids passed through select to AppHost.contextEntry, which picks the matching entry of a
     * row's context menu.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    /**
     * Volatile because the server handler reads it on the server's thread while a test changes it
     * on the test thread; the refresh test appends a line so the next expansion yields six rows.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:60,Night Ride\n/audio/557309/night_ride.ogg\n";
    /**
     * The tests expect its first field as the listener count and its last field appended to the
     * stream's title, e.g. "Guitar Radio", a blank line, then "Slow Blues".
     */
    private volatile String statusPage = "<html><body>12,1,30,100,20,128,Slow Blues</body></html>";
    /** While set, the status page waits for it: a lookup is then still running. */
    private volatile CountDownLatch statusHeld;
    /**
     * Counts every /7.html request whatever body it gets, so a test can show that the screen
     * stopped asking.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Audio557309 screen;

    /** Launches the screen once its list server is up; keepServer leaves the server running. */
    private void launch(boolean keepServer) throws Exception {
        // Every source plays as a one-minute track, so none ends during a test; external storage
        // is there, as on a phone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The handler runs on the server's thread; any path other than the playlist and the status
        // page passes a null body to AppHost.respond.
        server = AppHost.serve(8347, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/playlists/557309.m3u") ? m3u : path.equals("/7.html") ? statusPage : null;
            // The count is taken before holding, so statusRequests reaches 1 while the response is
            // still held back, which is the moment cancellingTheLookupShowsNoInfo waits for.
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                AppHost.hold(statusHeld);
            }
            AppHost.respond(exchange, body);
        });
        host = new AppHost();
        controller = host.launch("Audio557309");
        screen = (Audio557309) controller.get();
        // Five rows means the four resource tracks plus the M3U entry, so the expansion from the
        // server has finished and the server may now be stopped.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        // Only tests that fetch a status page or refresh pass true; in the others, later requests
        // find no server.
        if (!keepServer) stopServer();
    }

    private void stopServer() {
        // stop(0) closes at once without waiting for open exchanges; clearing the field lets
        // finish call this again after an earlier stop.
        if (server != null) server.stop(0);
        server = null;
    }

    /** The screen goes, as when its task is closed, so nothing of it runs on into later tests. */
    @After
    public void finish() {
        stopServer();
        // controller is still null when launch failed before assigning it.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Waits for the condition, then lets the screen follow what made it hold. */
    private void waitFor(BooleanSupplier condition) {
        host.waitFor(condition);
        host.settle(200);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position without a laid-out holder, so
        // this throws there; tests only ask for rows after the list has reached five items.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item, so tests that set its url (to "missing.ogg") change what
        // the screen later looks up.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // One second lets the service act on the click before the test checks its state.
        host.settle(1000);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Going through the toolbar's menu runs the screen's menu handler as a tap would.
        host.settle(1000);
    }

    private void select(int position, int group) {
        // Does not settle: callers either confirm a dialog, wait for a result or read a toast
        // right after.
        screen.onContextItemSelected(AppHost.contextEntry(screen, row(position), group));
    }

    private String title() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the track info dialog and returns its view. */
    private View infoDialog() {
        // Requiring title_text means a showing AlertDialog without the info layout, such as a
        // confirm dialog, does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses a button of the confirm dialog on screen. */
    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Only works while the latest dialog is the AlertDialog whose button is wanted.
        host.settle(300);
    }

    /** Answers the screen's storage permission request as the user does. */
    private void answerStorageRequest(boolean grant) {
        AppHost.answerStorageRequest(screen, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        host.settle(500);
    }

    private boolean soundSet(int type) {
        // A non-null default URI for the type counts as a sound having been set.
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null;
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so consecutive shares each read their own.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void play(int position) {
        row(position).performClick();
        waitFor(() -> service().isPlaying());
    }

    @Test
    public void theListShowsTheResourceTracksAndTheExpandedEntries() throws Exception {
        launch(false);
        assertEquals("Campfire", text(row(0), R.id.row_title));
        assertEquals("Night Ride", text(row(4), R.id.row_title));
        // Before anything plays the title reads "No track", while a stop leaves it empty.
        assertEquals("No track", title());
    }

    @Test
    public void tappingARowPlaysItThroughTheService() throws Exception {
        launch(false);
        play(2);
        assertEquals(DESERT_ROAD, service().getCurrentItem().url);
        assertEquals("Desert Road", title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows the indicator.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pauseAndPlayResumeTheTrack() throws Exception {
        launch(false);
        play(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // After pause and play the service still names the same track.
        assertEquals("Campfire", service().getNowPlayingText());
    }

    @Test
    public void stopFromTheMenuStopsAndBlanksTheTitle() throws Exception {
        launch(false);
        play(0);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stop blanks the title instead of showing "No track".
        assertEquals("", title());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() throws Exception {
        launch(false);
        play(1);
        // From row 1, next gives row 2 (Desert Road); the two prev clicks then step back through
        // row 1 to row 0.
        click(R.id.next);
        assertEquals("Desert Road", title());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Campfire", title());
        assertTrue(service().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        launch(false);
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true: 30000 ms into the 60000 ms
        // track set by the media info provider, so the clock shows 0:30 or slightly later after
        // settling, hence startsWith("0:3").
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle(300);
        assertTrue(service().getCurrentPosition() >= 30000);
        assertTrue(text(screen.getWindow().getDecorView(), R.id.time_current).startsWith("0:3"));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterARestart() throws Exception {
        launch(false);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The menu entries override what the buttons set: repeat goes from one track to all tracks
        // and shuffle goes off.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // A full destroy and a new launch, so the modes must come from saved state, not from the
        // old activity.
        controller.pause().stop().destroy();
        controller = host.launch("Audio557309");
        screen = (Audio557309) controller.get();
        // The server was stopped by launch(false), so these five rows come from saved data.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndUrlTracks() throws Exception {
        launch(false);
        // Campfire is an asset, so its metadata is keyed by the asset's data source rather than by
        // a url.
        ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource("Audio557309/campfire.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Embers");
        ShadowMediaMetadataRetriever.addMetadata(DESERT_ROAD, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(0, TRACK_INFO);
        View info = infoDialog();
        assertEquals("Campfire", text(info, R.id.title_text));
        assertEquals("The Embers", text(info, R.id.artist_text));
        // No year was registered for Campfire, so the year view is hidden rather than empty.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        confirm(DialogInterface.BUTTON_POSITIVE);

        // The remote track has a year but no artist, so the visibility of these two views is the
        // reverse of row 0's.
        select(2, TRACK_INFO);
        info = infoDialog();
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The description comes from the item, not from the tags.
        assertEquals("Electric guitar with a long echo.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAsksNoMoreAfterAFailedStatusPage() throws Exception {
        // The server is kept because the stream's info lookup fetches /7.html.
        launch(true);
        String r = System.getProperty("line.separator");
        select(3, TRACK_INFO);
        View info = infoDialog();
        // The stream's title, a blank line, then the last field of the status page.
        assertEquals("Guitar Radio" + r + r + "Slow Blues", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + r + "Listeners: 12 of 20 unique"));
        confirm(DialogInterface.BUTTON_POSITIVE);

        // A page that is no status page (-3) is remembered: the stream shows its title alone and
        // is not asked again.
        statusPage = "<html><body>Welcome</body></html>";
        // The first pass fetches the "Welcome" page; the second must not reach the server at all.
        for (int i = 0; i < 2; i++) {
            select(3, TRACK_INFO);
            info = infoDialog();
            assertEquals("Guitar Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            confirm(DialogInterface.BUTTON_POSITIVE);
        }
        // Two requests: the real status page and the "Welcome" page; the final pass made none.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        launch(false);
        // No asset has this name, so the tags cannot be read and the dialog falls back to title
        // and description.
        item(1).url = "missing.ogg";
        select(1, TRACK_INFO);
        View info = infoDialog();
        assertEquals("Harbour Lights", text(info, R.id.title_text));
        assertEquals("Nylon-string guitar with a slow pulse.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailedTagLookupShowsTheFailureToast() throws Exception {
        launch(false);
        // Every read of the remote source now fails, so the lookup ends in the failure toast
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(toDataSource(DESERT_ROAD), new IllegalArgumentException("unreadable"));
        select(2, TRACK_INFO);
        waitFor(() -> "Unable to get track info".equals(toast()));
        // Whatever dialog is latest must no longer be showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        launch(true);
        // Set before select so the status request blocks inside the handler.
        statusHeld = new CountDownLatch(1);
        select(3, TRACK_INFO);
        // Taken right after select so the test can follow this same task to its end.
        TrackInfoTask<?> lookup = screen.pendingTask;
        // The request has reached the server and is held, so the lookup is mid-way when the
        // progress dialog is cancelled.
        waitFor(() -> statusRequests.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle(300);
        // Releases the held response so the cancelled task can run to its end.
        statusHeld.countDown();
        waitFor(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        // No dialog opened after the cancelled progress dialog: it is still the latest and is
        // hidden.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsScreenAndTheStoragePermission() throws Exception {
        launch(false);
        // Without the write-settings grant, the screen first asks for confirmation and then opens
        // the system settings screen.
        host.allowWriteSettings(false);
        select(0, RINGTONE);
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.cytetix.bestinstrumental", settings.getDataString());
        host.allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet because the grant is now in place the screen goes on
        // to the storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerStorageRequest(true);
        waitFor(() -> soundSet(RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, the notification and alarm sounds are set without further
        // prompts.
        select(1, NOTIFICATION);
        select(0, ALARM);
        waitFor(() -> soundSet(RingtoneManager.TYPE_NOTIFICATION) && soundSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsAndUnsuitableTracksSetNoSound() throws Exception {
        launch(false);
        host.allowWriteSettings(false);
        select(0, ALARM);
        // Declining the confirmation opens no settings screen.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        select(0, ALARM);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // RESULT_OK is returned, but the grant is still missing, so no storage permission is
        // requested.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        host.allowWriteSettings(true);
        select(0, ALARM);
        answerStorageRequest(false);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(0, ALARM);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!soundSet(RingtoneManager.TYPE_ALARM));

        // Storage is granted so the remaining cases reach the stream and storage checks.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, ALARM);
        assertEquals("A live stream can't be set as the alarm sound", toast());
        // With storage removed, a downloadable asset is refused too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, NOTIFICATION);
        assertEquals("No external storage is available to save the notification sound", toast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone entry is not in the row's menu, so contextEntry returns
        // null.
        assertNull(AppHost.contextEntry(screen, row(0), RINGTONE));
        host.settle(500);
        assertTrue(!soundSet(RingtoneManager.TYPE_ALARM) && !soundSet(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        launch(false);
        menu(R.id.share);
        // With nothing playing, the menu share names the app.
        assertEquals("Listening to Best Instrumental", sharedText());
        select(2, SHARE);
        // A row's share adds its url after the title.
        assertEquals("Listening to Desert Road " + DESERT_ROAD, sharedText());
        play(0);
        menu(R.id.share);
        // Sharing a playing asset from the menu sends its title alone.
        assertEquals("Listening to Campfire", sharedText());
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() throws Exception {
        launch(true);
        // One more entry makes the next expansion six rows.
        m3u += "/audio/557309/late.ogg\n";
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries an action view as a spinner while the reload runs.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        assertNull(menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void aRestartReloadsTheSavedList() throws Exception {
        launch(false);
        AudioItem first = item(0);
        // Stop, then restart, not destroy: the same activity must reload its list.
        controller.pause().stop();
        host.settle(1000);
        controller.restart().resume();
        // A new object in row 0 shows that the list was reloaded rather than kept in memory.
        waitFor(() -> item(0) != first);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Night Ride", item(4).title);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launch(false);
        play(0);
        // Even with row 0 playing, the screen answers with this toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void aRotationKeepsTheInfoDialogAndTheTitle() throws Exception {
        launch(false);
        play(2);
        // Harbour Lights gets a url that cannot be opened, so its dialog shows only the title and
        // the description.
        item(1).url = "missing.ogg";
        select(1, TRACK_INFO);
        infoDialog();
        controller.recreate();
        // recreate builds a new activity, and every helper reads screen, so it must be reassigned.
        screen = (Audio557309) controller.get();
        assertEquals("Harbour Lights", text(infoDialog(), R.id.title_text));
        // The playing track's title comes back on the new activity once it reconnects.
        waitFor(() -> "Desert Road".equals(title()));
    }
}
