package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ralsato.ghostlens.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The audio encoder base on MediaCodec.
 */
final class AudioEncoder extends CodecBase implements FrameListener {
  /**
   * The codec is started here, so samples can be fed as soon as the object exists.
   */
  AudioEncoder(Muxer frameWriter) throws IOException {
    super("AudioEncoder", frameWriter, createFormat(), CodecConfig.getMimeType());
    codec.start();
  }

  private static MediaFormat createFormat() {
    int bitrate = CodecConfig.getBitrate();
    // Fixed at 48000 Hz stereo AAC-LC; input buffers may be up to 49152 bytes.
    MediaFormat format = MediaFormat.createAudioFormat(CodecConfig.getMimeType(), 48000, 2);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 49152);
    return format;
  }

  @Override
  public final boolean writeSample(int byteCount, ByteBuffer buf, int offset, int size,
                                   long presentationTimeUs, int flags,
                                   BufferCallback callback) {
    // Only the byte-array variant is supported; this one always throws.
    throw new RuntimeException("Not support function!");
  }

  @Override
  public final boolean writeSample(byte[] data, int offset, int size, long presentationTimeUs,
                                   int flags) {
    if (closed) {
      Logger.error(tag, "Got sample after closed!");
      return false;
    }

    // A null array is the end-of-stream signal: it closes the encoder and forwards EOS to the sink
    // once.
    if (data == null) {
      closed = true;
      if (null != sink) {
        Logger.info(tag, "signalStop");
        sink.writeSample(eosIndex, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
      }
      return false;
    }

    // The remaining data and its offset carry over between retries.
    int retry = 3;
    // Up to 3 passes: feed until queueSample accepts nothing, then drain to free input buffers and
    // retry.
    do {
      while (size > 0) {
        int write = queueSample(data, offset, size, presentationTimeUs, flags);
        if (write != 0) {
          offset += write;
          size -= write;
        } else {
          break;
        }
      }

      // Drains in end-of-stream mode only when the caller's flags carry BUFFER_FLAG_END_OF_STREAM.
      drain(0 != (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    } while (size > 0 && --retry > 0);
    // Bytes the codec still refused after the last pass are lost, and reported as a failure.
    return size <= 0;
  }
}
