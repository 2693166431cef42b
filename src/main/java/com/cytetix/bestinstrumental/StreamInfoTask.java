/*
 * Fetches a stream server's status page on a background thread and turns it into a TrackInfo or a
 * failure code. doInBackground stores the URL and the failure reason in fields. onPostExecute,
 * back on the main thread, reads them to call onStatus before handing the result to TrackInfoTask,
 * which ends in report. report sends the result to the LoadCallback when one was given, and
 * otherwise along the base class's Listener path.
 */
package com.cytetix.bestinstrumental;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream, given its URL ({@code execute(new String[]{url})}), on the stream
 * server's status page: "/7.html" at the root of the stream's host and port. That page holds one
 * comma-separated line, {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}; the song title may itself hold
 * commas.
 * <p>
 * It reports to a {@link TrackInfoTask.Listener} or to a {@link LoadCallback}, on the main thread
 * (see {@link TrackInfoTask}). A failed lookup first tells a LoadCallback why, through
 * {@link LoadCallback#onStatus(String, int)} with the stream URL and {@link #NO_ANSWER},
 * {@link #HTTP_ERROR} or {@link #NOT_A_STATUS_PAGE}; then the failure callback runs if one was
 * set, and otherwise the Listener or {@link LoadCallback#onLoaded(TrackInfo)} gets
 * {@link TrackInfo#empty()}.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /** The server could not be reached or did not answer in time, or the URL is not valid. */
    static final int NO_ANSWER = -1;
    /** The server answered the status page request with an HTTP status other than 200. */
    static final int HTTP_ERROR = -2;
    /** The server sent a page that is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Applied to both connecting and reading, so a silent server fails with NO_ANSWER after at
     * most this long in either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Receives a stream lookup's result and, before it, the reason a lookup failed. */
    interface LoadCallback {

        /** @param info what the status page holds, or {@link TrackInfo#empty()} after a failure */
        void onLoaded(TrackInfo info);

        /**
         * @param url    the stream URL the task was given
         * @param status why the lookup failed: {@link #NO_ANSWER}, {@link #HTTP_ERROR} or
         *               {@link #NOT_A_STATUS_PAGE}
         */
        void onStatus(String url, int status);
    }

    private final LoadCallback loadCallback;
    /**
     * url and failure are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs strictly after it.
     */
    private String url;
    private int failure;

    StreamInfoTask(Listener listener) {
        super(listener);
        // Only one of Listener or LoadCallback is set; with loadCallback null, report takes the
        // base class's path.
        this.loadCallback = null;
    }

    StreamInfoTask(LoadCallback loadCallback) {
        super(null);
        this.loadCallback = loadCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a connect or read timeout here throws
            // SocketTimeoutException, which is an IOException and so ends as NO_ANSWER.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = HTTP_ERROR;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The tags go and entities such as &amp; are decoded.
            @SuppressWarnings("deprecation")
            String text = Html.fromHtml(page.toString("UTF-8")).toString().trim();
            // The limit of 7 stops splitting after the sixth comma, so a title that contains
            // commas stays whole: "12,1,40,100,30,128,Artist, Song" gives fields[6] = "Artist,
            // Song".
            String[] fields = text.split(",", 7);
            if (fields.length == 7) {
                try {
                    // The constructor order differs from the page order: title, stream status,
                    // current, unique, peak and max listeners, then bitrate.
                    return new TrackInfo(fields[6], number(fields[1]), number(fields[0]),
                            number(fields[4]), number(fields[2]), number(fields[3]),
                            number(fields[5]));
                } catch (NumberFormatException e) {
                    // Not a status page; reported below.
                }
            }
            // Reached both when the text has fewer than seven fields and when a numeric field does
            // not parse.
            failure = NOT_A_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            // MalformedURLException and SocketTimeoutException are both IOExceptions, so they end
            // here too.
            failure = NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int number(String field) {
        // Spaces around the number are allowed; an empty or non-numeric field throws
        // NumberFormatException, which doInBackground catches.
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Every path that returns null sets failure first, so the status passed here is always one
        // of the three codes.
        if (info == null && loadCallback != null) {
            loadCallback.onStatus(url, failure);
        }
        super.onPostExecute(info);
    }

    @Override
    void report(TrackInfo info) {
        // Tasks built with a Listener have a null loadCallback and fall through to the base
        // class's delivery.
        if (loadCallback != null) {
            loadCallback.onLoaded(info);
        } else {
            super.report(info);
        }
    }
}
