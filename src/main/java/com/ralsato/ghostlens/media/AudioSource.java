package com.ralsato.ghostlens.media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A media the decoders open: it names their channel and points an extractor or a metadata
 * retriever at its data.
 */
public interface AudioSource {
    String getName();

    void setDataSource(MediaExtractor extractor) throws IOException;

    void setDataSource(MediaMetadataRetriever retriever);
}
