package com.ralsato.ghostlens.media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * A media file on the device, opened by its path. Its channel is named after the file name.
 */
public final class MediaFile implements AudioSource {
    private final String path;

    public MediaFile(String path) {
        this.path = path;
    }

    @Override
    public final String getName() {
        return new File(this.path).getName();
    }

    @Override
    public final void setDataSource(MediaExtractor extractor) throws IOException {
        extractor.setDataSource(this.path);
    }

    @Override
    public final void setDataSource(MediaMetadataRetriever retriever) {
        retriever.setDataSource(this.path);
    }
}
