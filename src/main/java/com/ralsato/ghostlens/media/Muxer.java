package com.ralsato.ghostlens.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Where the encoders write: addTrack returns the index a track's samples are written with.
 */
public interface Muxer {
    int addTrack(MediaFormat format);

    void start();

    /**
     * Waits until every added track has ended.
     */
    void flush();

    boolean writeSample(int trackId, ByteBuffer buffer, int offset, int size, long presentationTimeUs,
                        int flags, BufferCallback callback);

    boolean writeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags);
}
