package com.ralsato.ghostlens.media;

import java.nio.ByteBuffer;

/**
 * Takes the samples a pool or a decoder puts out. A null buffer or array ends the stream.
 */
public interface FrameListener {
    /**
     * The callback, when given, is told once the buffer has been used and may be reused.
     */
    boolean writeSample(int byteCount, ByteBuffer buf, int offset, int size, long presentationTimeUs,
                        int flags, BufferCallback callback);

    boolean writeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags);
}
