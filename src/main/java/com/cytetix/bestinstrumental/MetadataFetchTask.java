/*
 * A TagInfoTask over URL strings; each constructor fills one of the two slots the parent takes and
 * leaves the other null, and setDataSource passes the URL with no extra request headers.
 */
package com.cytetix.bestinstrumental;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL ({@code execute(new String[]{url})}) and reports them as
 * {@link TagInfoTask} describes.
 */
final class MetadataFetchTask extends TagInfoTask<String> {

    MetadataFetchTask(Listener listener) {
        super(listener, null);
    }

    MetadataFetchTask(InfoCallback infoCallback) {
        super(null, infoCallback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
