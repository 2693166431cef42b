/*
 * Runs the Audio557311 screen under Robolectric with a server on a free port started in setUp.
 * Most tests save a five-entry playlist through Playlist.PlaylistLoader under the file name the
 * screen reads, then launch, so the screen loads that list instead of expanding one. The first
 * test also serves the M3U on port 8347, the address used for the first run. Every response waits
 * on the hold latch, status requests are counted after it, and soundAnswers collects
 * SetRingtoneService's answers so sound() can tell when a request ended.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio557311 started from its launcher entry. Most tests start it with a saved list, as after a
 * first run, whose stream points at a local status page; the first-run expansion uses the
 * resources' server address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio557311Test {
    /**
     * The first-start test's expansion adds Garden Suite as row 4.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,Garden Suite\n/audio/557311/garden.ogg\n";
    /**
     * Group ids passed through pick to AppHost.contextEntry to choose a row's context menu entry.
     */
    private static final int INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    /**
     * Declared before soundAnswers because field initializers run in order and soundAnswers is
     * built from host.
     */
    private final AppHost host = new AppHost();
    private ActivityController<? extends Activity> controller;
    private Audio557311 screen;
    private HttpServer server;
    private String base;
    private volatile String page = "<html><body>12,1,30,100,20,128,Evening Concert</body></html>";
    /**
     * A latch with count zero lets every response through at once until a test replaces it with
     * one of count 1.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Filled as SetRingtoneService's RINGTONE_SET or ERROR broadcasts arrive; sound() waits for it
     * to grow.
     */
    private final List<Intent> soundAnswers = host.broadcasts("com.cytetix.bestinstrumental.SetRingtoneService.", "RINGTONE_SET", "ERROR");

    @Before
    public void setUp() throws Exception {
        // Every source plays as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the real port so the saved
        // urls reach this server.
        server = serve(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The screen's receivers leave the local broadcast manager, whose one instance later tests use too.
        if (controller != null) controller.pause().stop().destroy();
        // Frees any handler thread still blocked in hold before the server stops.
        hold.countDown();
        server.stop(0);
        // Clears the data sources registered in one test, so its metadata and exceptions do not
        // carry into the next.
        DataSource.reset();
    }

    /** Serves the M3U, and the stream's status page once hold is released. */
    private HttpServer serve(int port) throws Exception {
        return AppHost.serve(port, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Unlike the first file's server, every path waits on hold here, including the M3U,
            // which keeps the first-start spinner up.
            String body = path.equals("/7.html") ? page : path.equals("/playlists/557311.m3u") ? M3U : null;
            AppHost.hold(hold);
            // Counted after the hold, so a held status request counts only once released: the
            // cancel test sees 1 only after countDown.
            if (path.equals("/7.html")) statusRequests.incrementAndGet();
            AppHost.respond(exchange, body);
        });
    }

    /** Saves the list as a first run leaves it, then starts the screen, which loads it. */
    private void launchSaved() throws Exception {
        // Rows: two assets, a remote file and a stream on base, then missing.ogg, which no asset
        // provides.
        Playlist saved = new Playlist.PlaylistBuilder("Audio557311/playlist_999841_766788_557311", "Strings and Winds")
                .addTracks(new String[] {"meadow.ogg", "old_bridge.ogg", base + "/audio/high_fields.ogg", base + "/streams/strings", "missing.ogg"},
                        new String[] {"Meadow", "Old Bridge", "High Fields", "Chamber Radio", "Lost Reel"},
                        new String[] {"Flute over a string quartet.", "Cello.", "Oboe.", "Chamber music live.", "Gone."},
                        new String[] {"asset", "asset", "remote", "stream", "asset"}).build();
        // Saved under the name the screen loads at start, so launch shows this list without any
        // expansion.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio557311_playlist.json");
        launch();
        loaded();
    }

    /** Runs the screen until its list shows the five rows; the playlist manager works on a thread of its own. */
    private void loaded() {
        // Counts laid-out children rather than adapter items, so row() finds holders for all five.
        host.waitFor(() -> ((RecyclerView) view(R.id.recycler)).getChildCount() == 5);
    }

    private void launch() throws Exception {
        controller = host.launch("Audio557311");
        screen = (Audio557311) controller.get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View v) {
        v.performClick();
        host.settle(1000);
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        // Calls the handler directly instead of going through the toolbar's menu.
        screen.onOptionsItemSelected(optionsItem(id));
        host.settle(1000);
    }

    private void pick(int position, int group) {
        screen.onContextItemSelected(AppHost.contextEntry(screen, row(position), group));
    }

    /** Asks for a row's track info and runs the screen until the info dialog or a toast shows. */
    private void lookUp(int position) {
        pick(position, INFO);
        // Either result ends the wait, so a failed lookup that only shows a toast does not hang.
        host.waitFor(() -> dialog() instanceof AlertDialog || toast() != null);
    }

    /** The latest dialog while it shows, else null. */
    private Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Null also when the latest dialog has been dismissed, so tests can assert that nothing
        // shows.
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The text of a view of the info dialog on screen, or null while the view is hidden. */
    private String info(int id) {
        View v = dialog().findViewById(id);
        // Hidden views give null, so assertNull checks that a tag is absent.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        host.settle(500);
    }

    /** Runs the screen until SetRingtoneService answers; the title of the default sound of the type. */
    private String sound(int type) throws Exception {
        // Takes the count first so only an answer to this request ends the wait; the default URI's
        // TITLE column then names the track, e.g. "Old Bridge" for row 1.
        int before = soundAnswers.size();
        host.waitFor(() -> soundAnswers.size() > before);
        try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private void noSoundStarted() {
        // No started service means no sound request was sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFirstStartExpandsTheListBehindTheSpinnerAsRefreshDoesAndARestartReloadsIt() throws Exception {
        // The resources point the first-run expansion at port 8347, so a second server is started
        // there.
        HttpServer resources = serve(8347);
        Playlist shown;
        try {
            // Holding the M3U response keeps the expansion running long enough to see the spinner.
            hold = new CountDownLatch(1);
            launch();
            host.waitFor(() -> optionsItem(R.id.refresh).getActionView() != null);
            assertNotNull(optionsItem(R.id.refresh).getActionView());
            hold.countDown();
            host.waitFor(() -> optionsItem(R.id.refresh).getActionView() == null);
            loaded();
            assertEquals("Garden Suite", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

            // Kept so the refresh can be shown to replace the playlist object.
            shown = Audio557311_PlaylistManager.getCurrentPlaylist();
            hold = new CountDownLatch(1);
            menu(R.id.refresh);
            assertNotNull(optionsItem(R.id.refresh).getActionView());
            hold.countDown();
            host.waitFor(() -> optionsItem(R.id.refresh).getActionView() == null);
            // Arguments are evaluated left to right, so the old playlist is compared with the new
            // one and then shown takes the new value.
            assertNotSame(shown, shown = Audio557311_PlaylistManager.getCurrentPlaylist());
        } finally {
            // In finally so the fixed port is free for later tests even after a failed assertion.
            resources.stop(0);
        }
        controller.pause().stop();
        // The restart below must load the list that was saved here.
        host.waitFor(() -> Audio557311_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        controller.restart().start().resume();
        Playlist before = shown;
        // before is effectively final, so the lambda can capture it while shown is reassigned.
        host.waitFor(() -> before != Audio557311_PlaylistManager.getCurrentPlaylist());
        assertNotSame(shown, Audio557311_PlaylistManager.getCurrentPlaylist());
        assertEquals("Garden Suite", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPausePlayStepSeekAndStop() throws Exception {
        launchSaved();
        click(row(0));
        assertTrue(service().isPlaying());
        assertEquals("Meadow", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_indicator).getVisibility());
        click(view(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.play));
        assertTrue(service().isPlaying());
        click(view(R.id.next));
        assertEquals("Old Bridge", text(R.id.track_title));
        click(view(R.id.prev));
        assertEquals("Meadow", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // 30000 ms into the 60000 ms track shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(500);
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(service().getCurrentPosition() >= 30000);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptForTheNextStart() throws Exception {
        launchSaved();
        // Shuffle is turned on by the menu, then the button turns it off and on again, and each
        // change shows its toast.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", toast());
        click(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", toast());
        click(view(R.id.indicator_repeat));
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The menu overrides the button's repeat of one track.
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        launch();
        loaded();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Called so the checked states follow the restored modes before they are read.
        screen.onPrepareOptionsMenu(((Toolbar) view(R.id.toolbar)).getMenu());
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked() && optionsItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndUrlTracks() throws Exception {
        launchSaved();
        // Assets are looked up by their asset data source, so both tags are registered under it.
        DataSource asset = AppHost.assetSource("Audio557311/meadow.ogg");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Meadow Trio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        lookUp(0);
        assertEquals("Meadow", info(R.id.title_text));
        assertEquals("Meadow Trio", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        // No album was registered for the asset, so the album view is hidden.
        assertNull(info(R.id.album_text));
        assertEquals("Flute over a string quartet.", info(R.id.description_text));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The remote track is keyed by its url and has only an album.
        ShadowMediaMetadataRetriever.addMetadata(base + "/audio/high_fields.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Fields");
        lookUp(2);
        assertEquals("High Fields", info(R.id.title_text));
        assertEquals("Fields", info(R.id.album_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void aStreamShowsItsStatusAndAPageThatIsNoStatusPageIsNotAskedForAgain() throws Exception {
        launchSaved();
        lookUp(3);
        String nl = System.lineSeparator();
        assertEquals("Chamber Radio" + nl + nl + "Evening Concert", info(R.id.title_text));
        // The fields of the status page appear as 12 of 20 unique listeners, a peak of 30, a
        // maximum of 100 and 128 kbit/s.
        assertEquals("Stream is online" + nl + "Listeners: 12 of 20 unique" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", info(R.id.shoutcast_text));
        page = "<html><body>Welcome</body></html>";
        lookUp(3);
        assertEquals("Chamber Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        lookUp(3);
        assertEquals("Chamber Radio", info(R.id.title_text));
        // The first page and the "Welcome" page; the third lookup made no request.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void anUnreadableAssetShowsItsTitleAFailedLookupATooltipAndCancelEndsTheLookup() throws Exception {
        launchSaved();
        // missing.ogg cannot be opened, yet the dialog still shows the saved title and
        // description.
        lookUp(4);
        assertEquals("Lost Reel", info(R.id.title_text));
        assertEquals("Gone.", info(R.id.description_text));
        assertNull(info(R.id.artist_text));
        answer(DialogInterface.BUTTON_POSITIVE);

        // The remote source now fails, so its lookup ends in the failure toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/audio/high_fields.ogg"), new IllegalArgumentException());
        lookUp(2);
        assertEquals("Unable to get track info", toast());
        assertNull(dialog());

        // Holds every response so the stream's lookup is still running when its progress dialog is
        // cancelled.
        hold = new CountDownLatch(1);
        pick(3, INFO);
        TrackInfoTask lookup = screen.pendingTask;
        dialog().cancel();
        hold.countDown();
        host.waitFor(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        // The held request counted once it was released, and no further request followed.
        assertEquals(1, statusRequests.get());
        assertNull(dialog());
    }

    @Test
    public void aRotationKeepsTheInfoDialogAndTheShownTitle() throws Exception {
        launchSaved();
        click(row(1));
        // Row 1 plays while row 0's info dialog is open, so the two titles differ.
        lookUp(0);
        controller.recreate();
        screen = (Audio557311) controller.get();
        // Gives the new activity time to reopen the dialog and reconnect to the service.
        host.settle(1500);
        assertEquals("Meadow", info(R.id.title_text));
        assertEquals("Flute over a string quartet.", info(R.id.description_text));
        assertEquals("Old Bridge", text(R.id.track_title));
    }

    @Test
    public void aSoundIsSetAfterTheSettingsAndStoragePermissionSteps() throws Exception {
        launchSaved();
        host.allowWriteSettings(false);
        pick(1, RINGTONE);
        // Without the write-settings grant, confirming opens the system settings screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.cytetix.bestinstrumental", settings.getDataString());
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        AppHost.answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        // Row 1 is Old Bridge, so the default ringtone takes that title.
        assertEquals("Old Bridge", sound(RingtoneManager.TYPE_RINGTONE));
        // Both grants are now in place, so the next sounds need no prompts.
        pick(0, NOTIFICATION);
        assertEquals("Meadow", sound(RingtoneManager.TYPE_NOTIFICATION));
        pick(1, ALARM);
        assertEquals("Old Bridge", sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsAreRefusedWhenAStepIsDeclinedForStreamsWithoutStorageOrWithoutAPhone() throws Exception {
        launchSaved();
        host.allowWriteSettings(false);
        pick(0, ALARM);
        // Declining the confirmation opens no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        host.allowWriteSettings(true);
        pick(0, ALARM);
        // A denied storage request sends no sound request.
        AppHost.answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
        noSoundStarted();
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, NOTIFICATION);
        // The toast names the sound type through a format argument of the string resource.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "notification sound"), toast());
        // Without mounted storage even an asset is refused, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "notification sound"), toast());
        noSoundStarted();
        // The ringtone entry exists while the phone type is left unchanged and disappears once
        // there is no phone.
        assertNotNull(AppHost.contextEntry(screen, row(0), RINGTONE));
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextEntry(screen, row(0), RINGTONE));
    }

    @Test
    public void shareSendsARowsTrackAndFromTheMenuThePlayingOne() throws Exception {
        launchSaved();
        pick(2, SHARE);
        Intent send = shadowOf(screen).getNextStartedActivity();
        // Checks the action and the MIME type together.
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals("Listening to High Fields " + base + "/audio/high_fields.ogg", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        // With nothing playing, the menu share names the app.
        assertEquals("Listening to Best Instrumental", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(row(0));
        menu(R.id.share);
        // Once row 0 plays, the menu share names it without a url.
        assertEquals("Listening to Meadow", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launchSaved();
        click(row(0));
        // Even with row 0 playing, the screen answers with this toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }
}
