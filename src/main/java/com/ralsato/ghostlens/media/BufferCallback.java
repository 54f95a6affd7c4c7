package com.ralsato.ghostlens.media;

/**
 * Told once a sink has written a buffer, so its owner may reuse it.
 */
public interface BufferCallback {
    void onWritten();
}
