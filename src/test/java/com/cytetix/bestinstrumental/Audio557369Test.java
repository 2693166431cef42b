/*
 * Drives Audio557369 under Robolectric against a local HTTP server that serves the screen's M3U
 * playlist and a stream status page, and counts the requests to each. The @Before step gives every
 * media source a 60000 ms duration, starts the server, launches the screen and waits until its
 * list holds five rows. Each test then acts through the row, menu and dialog helpers and checks
 * the shared AudioService, toasts and dialogs. Two controls run on the server's thread: the
 * volatile status-page text changes what the status page answers, and the holding flag makes that
 * answer wait on a latch. @After counts the latch down before stopping the server, so a request
 * still waiting there is let go.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio557369 as its launcher entry starts it, with the playlists' server on 127.0.0.1:8347: the
 * M3U adds "Late Set", and /7.html is the live stream's status page. Audio557385's tests carry
 * the paths the screens share; these keep to this screen's own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio557369Test {
    /**
     * Prefix of the extra names on the intent that starts the ringtone service; the tests append
     * RINGTONE_TYPE, AUDIO_ITEM and AUDIO_FOLDER to it.
     */
    private static final String RINGTONE = "com.cytetix.bestinstrumental.SetRingtoneService.";
    /**
     * URL of row 2, "After Hours"; the retriever's tags, its failure and the share text in these
     * tests are keyed on it.
     */
    private static final String REMOTE = "http://localhost:8347/audio/557369/after_hours.ogg";

    private HttpServer server;
    /**
     * Read on the server's thread and replaced by a test, so it is volatile. The assertions tie
     * its fields to the dialog: 5 listeners of 7 unique, peak 9, maximum 100, 128 kbit/s, and
     * "Take Five" as the song.
     */
    private volatile String statusPage = "<html><body>5,1,9,100,7,128,Take Five</body></html>";
    /**
     * Counts status-page requests, so a test can tell whether the screen asked the server again.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Counts M3U requests: launch makes one, and refresh makes a second.
     */
    private final AtomicInteger listHits = new AtomicInteger();
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Checked per status request on the server's thread; set only by the test that cancels a
     * running lookup.
     */
    private volatile boolean holding;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Audio557369 screen;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        // Every source gets a 60000 ms duration, so seeking to 30000 lands at half a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = AppHost.serve(8347, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = null;
            // The M3U's one entry is added after the four resource tracks, which makes the fifth
            // row.
            if (path.equals("/playlists/557369.m3u")) {
                listHits.incrementAndGet();
                body = "#EXTM3U\n#EXTINF:120,Late Set\n/audio/557369/late_set.ogg\n";
            } else if (path.equals("/7.html")) {
                statusHits.incrementAndGet();
                body = statusPage;
                // The body is already chosen before the wait, so a later change to statusPage does
                // not affect a request that is being held.
                if (holding) AppHost.hold(hold);
            }
            AppHost.respond(exchange, body);
        });
        host = new AppHost();
        controller = host.launch("Audio557369");
        screen = (Audio557369) controller.get();
        service = host.service(AudioService.class);
        // Five rows means the resource tracks and the M3U entry have both been loaded, and tests
        // may now address rows 0 to 4.
        host.waitFor(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 5);
    }

    @After
    public void stopServer() {
        hold.countDown();
        server.stop(0);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled there first and the test waits for the holder to be bound.
        screen.recyclerView.scrollToPosition(position);
        host.waitFor(() -> screen.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry of the group; false when it is not offered. */
    private boolean choose(int position, int group) {
        // Null means the long-press menu did not offer the group; otherwise the result is whatever
        // onContextItemSelected returns for the entry.
        MenuItem entry = AppHost.contextEntry(screen, row(position), group);
        return entry != null && screen.onContextItemSelected(entry);
    }

    private void play(int position, String title) {
        row(position).performClick();
        // Waits for both the service and the shown title, because the service reports playing
        // before the screen updates.
        host.waitFor(() -> service.isPlaying() && title.equals(text(R.id.track_title)));
    }

    private void showInfo(int position) {
        // Group 6 is the track-info entry. The wait needs title_text, so it passes only once the
        // info dialog has replaced the progress dialog.
        choose(position, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler may post further work, such as starting the settings screen, so the
        // main looper is drained before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Tags are registered for the asset's data source but no title, so the dialog's title can only
     * come from the list item.
     */
    private void tagAsset(String file) throws Exception {
        DataSource asset = AppHost.assetSource("Audio557369/" + file);
        String[] tags = {"The Quartet", "Corners", "1959"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(asset, keys[i], tags[i]);
        }
    }

    @Test
    public void theListHoldsTheResourceTracksAndThePlaylistsEntries() {
        assertEquals("Blue Corner", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Late Set", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the title shows "No track"; after a stop it is blank instead.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndPauseAndPlayToggleIt() {
        play(1, "Velvet Steps");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Pause and play keep the same track index, 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void prevAndNextStepTheServicesTrackAndTheSeekBarSeeks() {
        play(0, "Blue Corner");
        screen.findViewById(R.id.next).performClick();
        host.waitFor(() -> service.isPlaying() && "Velvet Steps".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        host.waitFor(() -> service.isPlaying() && "Blue Corner".equals(text(R.id.track_title)));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag: 30000 ms is half the 60000 ms duration, and the time
        // text then starts with "0:3".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.waitFor(() -> service.getCurrentPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));
    }

    @Test
    public void stopFromTheMenuStopsAndBlanksTheTitle() {
        play(2, "After Hours");
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor(() -> service.isStopped() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // After a stop the title is empty, not the "No track" shown at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // With shuffle on, each tapped row still plays its own title, so a tap picks that row and
        // not a shuffled one.
        for (int i = 0; i < 5; i++) {
            play(i, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", toast());
        // The button has set ONE_TRACK; the menu entry then moves straight to ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        controller.recreate();
        screen = (Audio557369) controller.get();
        // After recreate the new menu has to show the modes kept in the service, checked.
        host.waitFor(() -> toolbarMenu().findItem(R.id.shuffle_mode_on) != null && toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndUrlTracks() throws Exception {
        // Row 0 is an asset; its title and description come from the list item and its artist and
        // year from the registered tags.
        tagAsset("blue_corner.ogg");
        showInfo(0);
        assertEquals("Blue Corner", dialogText(R.id.title_text));
        assertEquals("The Quartet", dialogText(R.id.artist_text));
        assertEquals("1959", dialogText(R.id.year_text));
        assertEquals("Brushed drums, upright bass and piano.", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();

        // Only the album is registered for the URL track, so the artist section is hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Midnight");
        showInfo(2);
        assertEquals("After Hours", dialogText(R.id.title_text));
        assertEquals("Midnight", dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatus() {
        showInfo(3);
        // A stream's title joins its own name and the status page's song with a blank line.
        assertEquals("Jazz Radio\n\nTake Five", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 of 7 unique\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                dialogText(R.id.shoutcast_text));
    }

    /** This screen records a stream without a status page and shows its details from then on without asking. */
    @Test
    public void aStreamWithoutAStatusPageFallsBackToItsDetailsAndIsNotAskedAgain() {
        // A page with no comma fields gives no status, so the dialog falls back to the stream's
        // own name and description.
        statusPage = "<html><body>Welcome</body></html>";
        showInfo(3);
        assertEquals("Jazz Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();

        showInfo(3);
        assertEquals("Jazz Radio", dialogText(R.id.title_text));
        assertEquals("Jazz around the clock.", dialogText(R.id.description_text));
        // The second dialog is shown without a new status request: one hit in total.
        assertEquals(1, statusHits.get());
    }

    /** The lookup's failure gives the callback's toast; an asset that can't be opened gives the screen's own. */
    @Test
    public void failedLookupsToastTheirOwnTexts() {
        // The retriever throws for the URL track, which ends in the callback's "Unable to get
        // track info" toast.
        ShadowMediaMetadataRetriever.addException(toDataSource(REMOTE), new IllegalArgumentException("unreadable"));
        choose(2, 6);
        host.waitFor(() -> "Unable to get track info".equals(toast()));
        assertFalse(screen.showingTrackInfo);

        // pendingItem and dialog id 3 are set directly; "gone.ogg" is not an asset, so the screen
        // gives its own toast and clears pendingItem.
        screen.pendingItem = new AudioItem("Gone", "gone.ogg", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        host.waitFor(() -> "Track info is unavailable".equals(toast()));
        assertNull(screen.pendingItem);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        // The status request now blocks on the latch, so the progress dialog is still open when it
        // is cancelled.
        holding = true;
        choose(3, 6);
        // One hit shows the lookup has reached the server and is waiting there.
        host.waitFor(() -> statusHits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Letting the answer through after the cancel checks that a late result is dropped.
        hold.countDown();
        host.settle(1000);
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);
        assertFalse(screen.showingTrackInfo);
        // No info dialog was opened after the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsScreenAndTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings right, the ringtone entry asks first through a confirm
        // dialog.
        host.allowWriteSettings(false);
        assertTrue(choose(1, 1));
        confirm();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet the flow carries on, because the right has been
        // granted by then.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // The ringtone's storage request uses request code 1; once granted, the ringtone service
        // is started.
        assertEquals(1, AppHost.answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED).requestCode);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Velvet Steps", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // The folder extra carries the screen's name.
        assertEquals("Audio557369", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void notificationAndAlarmSoundsAndTheirRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.allowWriteSettings(true);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both rights granted, group 2 starts the service with the notification type at once.
        choose(0, 2);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        choose(3, 3);
        // Row 3 is a live stream, which is refused as an alarm sound.
        assertEquals("A live stream can't be set as the alarm sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals("No external storage is available to save the alarm sound", toast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone entry is not offered, so choose gives false.
        assertFalse(choose(0, 1));

        // Refused: the write-settings screen comes back without the grant; the storage request is denied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.allowWriteSettings(false);
        choose(0, 3);
        confirm();
        // The settings screen comes back without the right, so nothing more is asked.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.allowWriteSettings(true);
        shadowOf(screen).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, a confirm dialog comes before the storage request.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, 2);
        confirm();
        // The notification flow's request code is 2; the denial leaves no service started since
        // the one checked earlier.
        assertEquals(2, AppHost.answerStorageRequest(screen, PackageManager.PERMISSION_DENIED).requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareFromARowAndFromTheMenu() {
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A URL track's share text ends with its URL.
        assertEquals("Listening to After Hours " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        // With no current track, the menu's share names the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        // Nothing is playing, so the menu's share names the app.
        assertEquals("Listening to Best Instrumental", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() {
        host.waitFor(() -> toolbarMenu().findItem(R.id.refresh) != null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the list is expanded again, the refresh item shows an action view as its spinner.
        assertNotNull(toolbarMenu().findItem(R.id.refresh).getActionView());
        host.waitFor(() -> toolbarMenu().findItem(R.id.refresh).getActionView() == null);
        // Two M3U requests: one at launch and one from refresh.
        assertEquals(2, listHits.get());
    }

    /** The reloaded list takes over the track the service moved to while the screen was stopped. */
    @Test
    public void aRestartReloadsTheSavedListKeepingTheServicesTrack() {
        play(1, "Velvet Steps");
        controller.pause().stop();
        host.settle(1000);
        Playlist before = service.getPlaylist();
        // While the screen is stopped, the service receives its next action and moves from index 1
        // to 2.
        screen.startService(new Intent(service.getNextAction(), null, screen, AudioService.class));
        host.settle(500);
        controller.restart().resume();
        host.waitFor(() -> service.getPlaylist() != before && "After Hours".equals(text(R.id.track_title)));
        // The reloaded list is a new object but the same playlist, and it keeps the service's
        // index 2.
        assertTrue(service.getPlaylist().isSamePlaylist(before));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Still one M3U request: the restart loads the saved list without asking the server.
        assertEquals(1, listHits.get());
    }

    /** A launch's AutoPlayTrack starts its track, once the list is loaded, unless the service plays. */
    @Test
    public void anAutoPlayTrackLeavesAPlayingServiceAlone() {
        Intent intent = host.launcherIntent("Audio557369").putExtra("AutoPlayTrack", 2);
        Robolectric.buildActivity(Audio557369.class, intent).setup();
        // AutoPlayTrack 2 picks row 2, the URL track.
        host.waitFor(() -> service.isPlaying() && service.getCurrentItem().url.equals(REMOTE));

        play(0, "Blue Corner");
        // The same intent while row 0 is playing must leave that track alone.
        Audio557369 third = Robolectric.buildActivity(Audio557369.class, intent).setup().get();
        host.waitFor(() -> third.recyclerView.getAdapter() != null && third.recyclerView.getAdapter().getItemCount() == 5);
        host.settle(500);
        assertEquals("Blue Corner", service.getCurrentItem().title);
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        play(0, "Blue Corner");
        // Even while a track plays, this screen's entry only toasts that there is none.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void aRotationKeepsTheInfoDialogAndTheShownTitle() throws Exception {
        play(0, "Blue Corner");
        tagAsset("blue_corner.ogg");
        showInfo(0);
        // The info dialog stays open across the recreate, with its tags, and the new screen shows
        // the playing title.
        controller.recreate();
        screen = (Audio557369) controller.get();
        host.waitFor(() -> "Blue Corner".equals(text(R.id.track_title)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Quartet", dialogText(R.id.artist_text));
        assertEquals("Blue Corner", dialogText(R.id.title_text));
    }
}
