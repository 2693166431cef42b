/*
 * Launches one screen through AppHost and lets it settle. It then draws the window into a PNG
 * under target/screens and prints every visible, non-empty text, followed by the latest toast if
 * there is one. Before the screen runs, start sets up the media player shadow and a file server
 * over stubs/server, and it stops the server afterwards even if the screen fails.
 */
package com.cytetix.bestinstrumental;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts one screen under Robolectric the way the launcher does, saves a PNG of what it shows
 * and prints the texts on it (README: "Start a screen"), with stubs/server as the playlists'
 * server. Not a test: run it by name with -Dtest=StartScreen -Dscreen=Audio5573xx.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, Audio557385 is shown.
        String screen = System.getProperty("screen", "Audio557385");
        // Robolectric's media player is the device's: it plays every source as a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // stubs/server stands in for the playlists' server on 127.0.0.1:8347 while the screen runs.
        HttpServer server = AppHost.serve(8347, exchange -> {
            // The request path is looked up under stubs/server, and anything that is not a regular
            // file is answered with null.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            AppHost.respond(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        try {
            show(screen);
        } finally {
            server.stop(0);
        }
    }

    private static void show(String screen) throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch(screen).get();
        host.settle(5000);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screen must have been measured
        // and laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        // mkdirs creates target/screens on first use.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen " + screen + " (" + activity.getTitle() + "), saved as " + png.getAbsolutePath());
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, buttons included, is printed with a two-space indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
