/*
 * Starts SetRingtoneService for three sound types from three kinds of source, then checks through
 * MediaStore that each default sound points at a copy of the campfire asset. set sends one request
 * and takes the first answer AppHost has collected, so answers are consumed in order. A local HTTP
 * server on a free port serves the same asset bytes for the remote case. A missing asset ends the
 * test with an ERROR answer.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/** Starts SetRingtoneService as the screens do and reads its answer from the local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.cytetix.bestinstrumental.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> answers = host.broadcasts(PREFIX, "RINGTONE_SET", "ERROR");

    /** Sets the item as the sound of the type and returns the broadcast answer. */
    private Intent set(AudioItem item, String folder, int type) {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        // waitFor gets the condition that an answer has arrived; removing that answer keeps the
        // next call from reading it again.
        host.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void setsTheDefaultSoundOfEachType() throws Exception {
        byte[] campfire;
        // These bytes are the expected content of every copied file, including the downloaded one.
        try (InputStream in = app.getAssets().open("Audio557309/campfire.ogg")) {
            campfire = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = AppHost.serve(0, exchange -> {
            exchange.sendResponseHeaders(200, campfire.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(campfire);
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/alarm.ogg";
        AudioItem[] items = {new AudioItem("Campfire", "campfire.ogg", "", AudioItem.TrackType.ASSET),
                new AudioItem("Campfire", "Audio557309/campfire.ogg", "", AudioItem.TrackType.ASSET),
                new AudioItem("Alarm", url, "", AudioItem.TrackType.REMOTE)};
        // The three cases are a bare asset name with its folder, a path that already holds the
        // folder with an empty folder, and a remote URL with no folder.
        String[] folders = {"Audio557309", "", null};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try {
            for (int i = 0; i < 3; i++) {
                Intent answer = set(items[i], folders[i], types[i]);
                assertEquals(answer.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", answer.getAction());
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    File file = new File(row.getString(0));
                    // The copy must lie in the public directory that matches the type, such as
                    // Ringtones for TYPE_RINGTONE.
                    assertEquals(dirs[i], file.getParentFile().getName());
                    assertArrayEquals(campfire, Files.readAllBytes(file.toPath()));
                    // Exactly one flag is set, for example "100" for the ringtone.
                    assertEquals("is_ringtone, is_notification, is_alarm", i == 0 ? "100" : i == 1 ? "010" : "001",
                            "" + row.getInt(1) + row.getInt(2) + row.getInt(3));
                }
            }
        } finally {
            server.stop(0);
        }
        // The app has no such asset, so the service answers with ERROR and a message.
        Intent error = set(new AudioItem("Gone", "gone.ogg", "", AudioItem.TrackType.ASSET), "Audio557309", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra(PREFIX + "ERROR_MESSAGE"));
    }
}
