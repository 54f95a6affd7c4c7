package com.ralsato.ghostlens.media;

/**
 * Told the playback position (µs) after a seek or a played frame; elapsed is the frame delay,
 * negative at the end of the stream.
 */
public interface SeekCallback {
    void onUpdate(long position, long elapsed);
}
