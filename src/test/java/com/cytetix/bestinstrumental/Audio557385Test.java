/*
 * Drives Audio557385 under Robolectric with a fixed 360x640 dp screen against a local HTTP server
 * that answers the screen's M3U and a stream status page. Setup only starts the server and the
 * host, and each test calls launch() itself, so that retriever tags and failures can be registered
 * before the screen exists. The hold latch, when set, makes every server request wait until it is
 * counted down; tests set it only after launch, so that a refresh or a track-info lookup can be
 * caught while it is still running. Helpers read rows, the info dialog, the share intent and the
 * confirm and permission screens, and the tests check the results on the shared AudioService, the
 * playlist manager and the system sound settings.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio557385 as its launcher entry starts it, with the playlist server of res/values/arrays.xml
 * on 127.0.0.1:8347: its M3U adds "Deep Blue", and the stream's status page answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio557385Test {
    /**
     * The playlist's one entry becomes the fifth row after the four resource tracks.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:300,Deep Blue\n/audio/557385/deep_blue.ogg\n";
    /**
     * Parsed by the screen into the stream's status: the assertions show 12 listeners of 20
     * unique, peak 30, maximum 100, 128 kbit/s and the song "Night Mix".
     */
    private static final String STATUS = "<html><body>12,1,30,100,20,128,Night Mix</body></html>";

    private HttpServer server;
    /** While set, the server answers no request until it is counted down. */
    private volatile CountDownLatch hold;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Audio557385 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = AppHost.serve(8347, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Runs before every answer; a test sets hold to keep refresh or status requests
            // waiting.
            AppHost.hold(hold);
            AppHost.respond(exchange, path.equals("/playlists/557385.m3u") ? M3U : path.equals("/7.html") ? STATUS : null);
        });
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the screen and waits for its list, which the manager expands on its own thread. */
    private void launch() throws Exception {
        controller = host.launch("Audio557385");
        screen = (Audio557385) controller.get();
        // rows() counts the laid-out children, so five means the expanded list has been bound on
        // screen.
        host.waitFor(() -> rows().size() == 5);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        // Reads laid-out children rather than the adapter; the fixed screen size is meant to keep
        // all five rows on screen.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // A child's index equals the adapter position only while the list is unscrolled from the
        // top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // A fixed settle instead of a condition: the checks after each click expect the service
        // and the views to have caught up by then.
        host.settle(500);
    }

    /** Long-presses a row as the adapter offers it and picks the entry of the group. */
    private void contextMenu(int position, int group) {
        MenuItem entry = AppHost.contextEntry(screen, row(position), group);
        // Fails the test, naming the group, when the long-press menu does not offer it.
        assertNotNull("no group " + group, entry);
        screen.onContextItemSelected(entry);
        host.settle(1000);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void theListShowsThePlaylistExpandedThroughItsManager() throws Exception {
        launch();
        assertEquals(List.of("Tide", "Glass Garden", "Cloud Drift", "Ambient Stream", "Deep Blue"), rows());
        // The manager reports the list as SAVED once it is expanded.
        assertEquals(PlaylistStatus.SAVED, Audio557385_PlaylistManager.getStatus(screen));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
        launch();
        row(1).performClick();
        host.settle(1000);
        assertTrue(service().isPlaying());
        assertEquals("Glass Garden", text(R.id.track_title));
        // The 60000 ms duration shows as "1:00" and becomes the seek bar's maximum.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());

        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Cloud Drift", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Glass Garden", text(R.id.track_title));

        // Seeking to 30000 of 60000 ms shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(500);
        assertTrue(service().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle(1000);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));

        // While the service holds another list, next moves only the screen's cursor.
        Playlist list = service().getPlaylist();
        // With null set, the service no longer plays this list, so next advances only the list's
        // index, from 1 to 2, and nothing starts.
        service().setPlaylist(null);
        click(R.id.next);
        assertTrue(service().isStopped());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatCycleFromTheButtonsAndTheMenuAndAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The button's toast and the service's mode change together; a second press turns shuffle
        // off again.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // A new screen shows the kept modes in its menu and on its list.
        controller.pause().stop().destroy();
        host.settle(500);
        launch();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The menu's checks are set in onPrepareOptionsMenu, so it is called before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The relaunched screen and the service both still hold the modes set from the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /** The info dialog's text of the view with the id, or null when that section is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Null covers both a missing view and a hidden section, so the tests can assert a section
        // is hidden with assertNull.
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsStatusFallbackAndFailure() throws Exception {
        // All tags and failures are registered before launch, since the lookups read them when a
        // dialog is asked for.
        DataSource asset = AppHost.assetSource("Audio557385/tide.ogg");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moon");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String cloud = "http://localhost:8347/audio/557385/cloud_drift.ogg";
        ShadowMediaMetadataRetriever.addMetadata(cloud, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skies");
        // Row 4's URL throws, which leads to the failure toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8347/audio/557385/deep_blue.ogg"),
                new IllegalArgumentException("unreadable"));
        launch();

        contextMenu(0, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tide", info(R.id.title_text));
        assertEquals("Moon", info(R.id.artist_text));
        // No album is registered for the asset, so that section is hidden.
        assertNull(info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("Slow synthesizer swells.", info(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(2, 6);
        // URL lookups finish later, so the test waits for the album instead of reading it at once.
        host.waitFor(() -> "Skies".equals(info(R.id.album_text)));
        assertNull(info(R.id.artist_text));
        assertEquals("Cloud Drift", info(R.id.title_text));

        contextMenu(3, 6);
        host.waitFor(() -> info(R.id.shoutcast_text) != null);
        // The stream's name and the status page's song, joined by a blank line.
        assertEquals("Ambient Stream\n\nNight Mix", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 20 unique\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", info(R.id.shoutcast_text));

        contextMenu(4, 6);
        host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An asset that can't be opened shows its own title and description.
        service().getPlaylist().getItem(1).url = "missing.ogg";
        contextMenu(1, 6);
        host.waitFor(() -> "Glass Garden".equals(info(R.id.title_text)));
        assertNull(info(R.id.artist_text));
        assertEquals("Bell tones over a soft drone.", info(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        launch();
        // Set after launch, so the list loaded freely and only the status request now blocks.
        hold = new CountDownLatch(1);
        contextMenu(3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        // The cancel comes before the held request is let go.
        host.settle(300);
        hold.countDown();
        host.settle(1000);
        // No dialog came after the progress dialog, and the cancelled lookup left trackInfoTitle
        // null.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(screen.trackInfoTitle);
    }

    @Test
    public void goToCurrentTrackAndARotationKeepingTheInfoDialogAndItsScroll() throws Exception {
        launch();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // A hundred lines give the dialog's scroll view room to scroll to 400.
        service().getPlaylist().getItem(0).description = "A long description.\n".repeat(100);
        contextMenu(0, 6);
        host.waitFor(() -> "Tide".equals(info(R.id.title_text)));
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 400);
        controller.recreate();
        screen = (Audio557385) controller.get();
        host.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tide", info(R.id.title_text));
        // The recreated dialog keeps its scroll offset as well as its title.
        assertEquals(400, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    /** Presses a button of the confirm dialog; returns the write-settings screen it asked for, or null. */
    private Intent confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Null means the pressed button started no settings screen, as the negative button does.
        if (settings == null) return null;
        // The write-settings screen is always asked for with request code 50.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        return settings.intent;
    }

    /** Answers the storage permission request through the system's permission screen. */
    private void answerStoragePermission(int result) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The runtime permission request is checked as an activity for result whose names extra
        // holds only WRITE_EXTERNAL_STORAGE.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(names));
        // Granted results are also applied to the application, so a later check of the permission
        // sees them.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(screen.getApplication()).grantPermissions(names);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        host.settle(500);
    }

    @Test
    public void soundsAreSetAfterTheWriteSettingsScreenAndTheStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        host.allowWriteSettings(false);
        contextMenu(0, 1);
        // The negative button starts no settings screen.
        assertNull(confirm(DialogInterface.BUTTON_NEGATIVE));
        contextMenu(0, 1);
        // Back from the settings screen without the right, nothing more happens.
        shadowOf(screen).receiveResult(confirm(DialogInterface.BUTTON_POSITIVE), Activity.RESULT_CANCELED, null);
        // A cancelled return without the right leads to no storage request.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        contextMenu(0, 1);
        Intent settings = confirm(DialogInterface.BUTTON_POSITIVE);
        host.allowWriteSettings(true);
        // Returning with the right moves on to the storage permission, which is then denied, so no
        // ringtone is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        contextMenu(0, 1);
        // The write-settings right is held now, so the entry goes straight to the storage request.
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // With both rights granted, row 1 is set as the alarm sound without further questions.
        contextMenu(1, 3);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        contextMenu(3, 2);
        // Row 3 is a live stream; it is refused with a toast and the notification sound stays
        // unset.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    private String sharedText() {
        // Reading the intent also takes it off the started-activity queue, so each call sees the
        // next share.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromARowAndFromTheMenuSendsTheListeningToText() throws Exception {
        launch();
        contextMenu(1, 4);
        // Row 1 is an asset, so its share text carries no URL.
        assertEquals("Listening to Glass Garden", sharedText());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Best Instrumental", sharedText());
        row(2).performClick();
        host.settle(500);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With a track playing, the menu's share names it and adds the URL of this non-asset
        // track.
        assertEquals("Listening to Cloud Drift http://localhost:8347/audio/557385/cloud_drift.ogg", sharedText());
    }

    @Test
    public void theShareTextNamesTheTagsThatAreSetAndTheUrlOfANonAssetTrack() throws Exception {
        launch();
        Playlist list = service().getPlaylist();
        list.getItem(0).artist = "Moon";
        list.getItem(1).album = "Garden";
        list.getItem(1).year = "1999";
        list.getItem(2).album = "Skies";
        list.getItem(2).artist = "Moon";
        list.getItem(2).year = "2001";
        list.getItem(3).title = "";
        // Set tags follow the title in parentheses, in the order album, artist, year. Only URL
        // tracks add their URL, and an empty title leaves only the stream's URL.
        String[] texts = {"Tide (Moon)", "Glass Garden (Garden, 1999)",
                "Cloud Drift (Skies, Moon, 2001) http://localhost:8347/audio/557385/cloud_drift.ogg",
                "http://localhost:8347/streams/ambient"};
        for (int i = 0; i < texts.length; i++) {
            contextMenu(i, 4);
            assertEquals("Listening to " + texts[i], sharedText());
        }
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndARestartLoadsTheSavedList() throws Exception {
        launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Set after launch, so only the refresh's M3U request blocks, which keeps the spinner in
        // view.
        hold = new CountDownLatch(1);
        screen.onOptionsItemSelected(refresh);
        host.settle(300);
        assertTrue(Audio557385_PlaylistManager.isExpanding(screen));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        hold.countDown();
        // Once the latch is released the expansion finishes and the spinner is taken away.
        host.waitFor(() -> refresh.getActionView() == null);
        assertEquals(5, rows().size());

        // The list saved on stop is loaded on restart, with no server to expand it from.
        Playlist shown = service().getPlaylist();
        controller.pause().stop();
        host.settle(500);
        // With the server gone, the list shown after restart can only be the one saved on stop.
        server.stop(0);
        controller.restart().resume();
        host.waitFor(() -> service().getPlaylist() != shown);
        assertEquals(List.of("Tide", "Glass Garden", "Cloud Drift", "Ambient Stream", "Deep Blue"), rows());
    }

    private void launchWith(int autoPlayTrack) {
        controller = Robolectric.buildActivity(Audio557385.class,
                host.launcherIntent("Audio557385").putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        screen = (Audio557385) controller.get();
    }

    @Test
    public void autoPlayTrackPlaysOnceAndALoadedListTakesTheServicesTrack() throws Exception {
        host.bindable(AudioService.class);
        launchWith(2);
        host.waitFor(() -> service().isPlaying());
        // AutoPlayTrack 2 starts row 2, "Cloud Drift".
        assertEquals("Cloud Drift", service().getNowPlayingText());
        controller.pause().stop().destroy();
        host.settle(500);
        // The list was saved at index 2; the service moves on to index 3.
        Playlist old = service().getPlaylist();
        // The next action moves the service from index 2 to 3 while no screen is running.
        screen.getApplication().startService(new Intent(service().getNextAction(), null, screen.getApplication(), AudioService.class));
        host.settle(500);

        // A playing service is left alone by AutoPlayTrack, and the loaded list takes its place.
        launchWith(0);
        host.waitFor(() -> service().getPlaylist() != old);
        Playlist loaded = service().getPlaylist();
        assertEquals("Ambient Stream", service().getNowPlayingText());
        // The loaded list takes the service's index 3 and its Playing state, and row 3 shows the
        // indicator.
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.row_indicator).getVisibility());
    }
}
