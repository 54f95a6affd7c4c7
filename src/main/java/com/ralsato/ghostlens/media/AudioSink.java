/*
 * Plays 48 kHz 16-bit stereo PCM through a streaming AudioTrack. Both writeSample forms write the
 * given bytes and then call play, and a null buffer or array pauses the track and flushes its
 * queued audio. The ByteBuffer form copies data through a fixed array in chunks and calls the
 * callback once all of it is written.
 */
package com.ralsato.ghostlens.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * The audio track manager.
 */
public final class AudioSink implements AudioTrack.OnPlaybackPositionUpdateListener,
    FrameListener {
  private AudioTrack track;
  private byte buffer[];

  public AudioSink() {
    int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT);
    // The track's buffer is twice the platform minimum, while the copy array is exactly the
    // minimum.
    int bufferSize = 2 * minBufferSize;
    track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

    buffer = new byte[minBufferSize];
  }

  @Override
  public final boolean writeSample(int byteCount, ByteBuffer buf, int offset, int size,
                                   long presentationTimeUs, int flags,
                                   BufferCallback callback) {
    if (null == buf) {
      track.pause();
      track.flush();
    } else {
      // The data is copied in pieces no larger than the copy array; 5000 remaining bytes with a
      // 3840-byte array become writes of 3840 and 1160.
      while (buf.hasRemaining()) {
        int len = Math.min(buf.remaining(), buffer.length);
        buf.get(buffer, 0, len);
        track.write(buffer, 0, len);
        // play is called after each write, so the track starts once it has data.
        track.play();
      }

      // The callback runs only after every byte has been handed to the track.
      if (null != callback) {
        callback.onWritten();
      }
    }

    // Always returns true, so callers never see a failure from this sink.
    return true;
  }

  @Override
  public final boolean writeSample(byte[] data, int offset, int size, long presentationTimeUs,
                                   int flags) {
    if (null == data) {
      track.pause();
      track.flush();
    } else {
      // Writes size bytes starting from index 0 of the array.
      track.write(data, 0, size);
      track.play();
    }

    return true;
  }

  @Override
  public final void onMarkerReached(AudioTrack audioTrack) {
  }

  @Override
  public final void onPeriodicNotification(AudioTrack audioTrack) {
    AudioTimestamp timestamp = new AudioTimestamp();
    audioTrack.getTimestamp(timestamp);
  }
}
