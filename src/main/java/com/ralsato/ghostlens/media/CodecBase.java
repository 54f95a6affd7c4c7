package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An encoder writing to a Muxer. The subclass starts the codec. The codec's output format adds the
 * muxer track, and each encoded buffer goes back to the codec once the muxer has written it.
 */
abstract class CodecBase {
    MediaCodec codec;
    boolean closed = false;
    String tag;
    Muxer sink;

    /**
     * The muxer track the output goes to, and that the end of the stream is sent to; -1 until the
     * output format is known.
     */
    int eosIndex = -1;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    CodecBase(String tag, Muxer sink, MediaFormat format, String mime) throws IOException {
        this.tag = tag;
        this.sink = sink;
        this.codec = MediaCodec.createEncoderByType(mime);
        this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Copies as much of the data as one input buffer holds into the codec and returns how many
     * bytes that was: 0 when no input buffer frees within 10 ms.
     */
    public int queueSample(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        int index = this.codec.dequeueInputBuffer(10000L);
        if (index < 0) {
            return 0;
        }
        ByteBuffer buffer = this.codec.getInputBuffer(index);
        int count = Math.min(size, buffer.remaining());
        buffer.put(data, offset, count);
        this.codec.queueInputBuffer(index, 0, count, presentationTimeUs, flags);
        return count;
    }

    /**
     * Moves what the codec has put out to the muxer. Codec-config buffers are not written (the
     * format carries them), nor are empty ones. At the end of the stream it waits for the codec's
     * end-of-stream buffer, and gives up after 10 polls of 10 ms bring nothing.
     */
    final void drain(boolean endOfStream) {
        int idle = 0;
        while (idle < 10) {
            final int index = this.codec.dequeueOutputBuffer(this.bufferInfo, endOfStream ? 10000L : 0L);
            if (MediaCodec.INFO_TRY_AGAIN_LATER == index) {
                if (!endOfStream) {
                    break;
                }
                idle++;
            } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                this.eosIndex = this.sink.addTrack(this.codec.getOutputFormat());
            } else if (index >= 0) {
                MediaCodec.BufferInfo info = this.bufferInfo;
                boolean written = 0 == (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                        && 0 != info.size
                        && this.sink.writeSample(this.eosIndex, this.codec.getOutputBuffer(index),
                                info.offset, info.size, info.presentationTimeUs, info.flags,
                                new BufferCallback() {
                                    @Override
                                    public void onWritten() {
                                        codec.releaseOutputBuffer(index, false);
                                    }
                                });
                if (!written) {
                    this.codec.releaseOutputBuffer(index, false);
                }
                if (0 != (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                    break;
                }
            }
        }
    }

    /**
     * Ends the encoder's surface input: what the codec still holds is drained, then the muxer track
     * is closed with an end-of-stream sample.
     */
    final void signalEndOfStream() {
        this.codec.signalEndOfInputStream();
        drain(true);
        this.closed = true;
        this.sink.writeSample(this.eosIndex, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
    }

    final void release() {
        this.closed = true;
        this.codec.stop();
        this.codec.release();
    }
}
