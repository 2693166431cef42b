/*
 * Reads tags from a track packed in the app's assets by pointing a MediaMetadataRetriever at part
 * of an open asset descriptor.
 */
package com.cytetix.bestinstrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given its open descriptor
 * ({@code execute(new AssetFileDescriptor[]{getAssets().openFd(path)})}), and reports them as
 * {@link TagInfoTask} describes. The task closes the descriptor once the retriever has it.
 */
final class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener, null);
    }

    AssetInfoTask(InfoCallback infoCallback) {
        super(null, infoCallback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            // An asset shares the package file's descriptor, so the start offset and length mark
            // where this track lies within it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                // This runs even when setDataSource throws; a failed close is only logged.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
