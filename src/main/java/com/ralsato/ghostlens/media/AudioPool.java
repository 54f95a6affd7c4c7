/*
 * Mixes decoded audio from several channels, plus an optional separate track, into one PCM stream.
 * Each AudioTrack2 decodes one source with MediaCodec and hands its output to a native track that
 * JniUtil identifies by trackId. decodeFrame drains every channel, advances renderTime by 33334
 * µs, asks JniUtil to mix up to 6400 bytes into mixBuffer, and forwards them to the listener with
 * that timestamp. The separate track is counted by getChannelCount, follows setPosition and
 * rewind, supplies getDuration, and is matched first by findChannel, which the volume and mute
 * methods use to look up a track by source name.
 */
package com.ralsato.ghostlens.media;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.jni.JniUtil;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Multi channel audio mixer.
 */
public final class AudioPool extends ChannelPool {
  /**
   * The audio channel for audio track.
   */
  public static final class AudioTrack2 extends MediaDecoder {
    /**
     * Handle returned by JniUtil.audioAddTrack; every later JniUtil call for this channel passes
     * it.
     */
    int trackId;

    /**
     * Add an audio channel.
     *
     * @param source The audio source.
     */
    public AudioTrack2(AudioSource source) throws IOException {
      // The superclass constructor opens the source in an extractor, and prepare then picks the
      // first track whose mime type starts with "audio".
      super("AudioTrack", source);

      // set decoding format
      prepare("audio", null);

      // Without a duration in the track format, the container metadata is used; if that metadata
      // is missing, Integer.valueOf throws and createTrack reports the failure. The retriever is
      // released either way, and a failed read or start releases the configured codec.
      try {
        if (0L >= duration) {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
            source.setDataSource(retriever);
            // The metadata value is in milliseconds, so "12345" becomes 12345000 µs, the same unit
            // as the track format's duration.
            duration = Integer.valueOf(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
          } finally {
            retriever.release();
          }
        }

        // The codec is started only after the duration is known, so a failed metadata read never
        // leaves a running codec behind.
        codec.start();
      } catch (IOException | RuntimeException e) {
        super.release();
        throw e;
      }
      Logger.info(tag, "MediaDecoder started! " + sourceName);

      // Each property falls back to a default when the decoder's format lacks that key: 48000 Hz,
      // 16-bit PCM and two channels.
      int sampleRate = 48000;
      if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      }

      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
        encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
      }

      int channelCount = 2;
      if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      }

      trackId = JniUtil.audioAddTrack(sampleRate, encoding, channelCount);
      // The handle is appended to the log tag, for example "AudioTrack_3", so log lines from
      // different channels can be told apart.
      tag += "_" + trackId;
    }

    @Override
    public final void release() {
      // The codec and extractor are released before the native track is removed.
      super.release();
      JniUtil.audioDelTrack(trackId);
    }

    @Override
    protected final void renderOutput(int index, ByteBuffer[] outputBuffers, boolean render) {
      if (render) {
        // Paste the buffer to the audio track.
        ByteBuffer buffer = outputBuffers[index];
        // The position and limit frame only the valid bytes reported in bufferInfo before the
        // buffer is passed to native code.
        buffer.position(bufferInfo.offset);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        JniUtil.audioBufferData(trackId, buffer, bufferInfo.offset, bufferInfo.size);
      }

      // The buffer is returned to the codec whether or not it was rendered; otherwise the decoder
      // would run out of output buffers.
      codec.releaseOutputBuffer(index, false);
    }

    @Override
    final boolean canAcceptData(long presentationTimeUs) {
      // Samples earlier than the current playback position are refused.
      if (presentationTimeUs < getPlaybackPosition()) {
        return false;
      }

      // New data is accepted only while the native track holds fewer than 6400 bytes, the same
      // size as the mix buffer.
      return 6400 > JniUtil.audioDataLength(trackId);
    }
  }

  /**
   * Holds one mix result; its length, 6400, is the most audioMix is asked to produce per call.
   */
  private byte[] mixBuffer = new byte[6400];
  /**
   * Kept outside the channel list, so the loops in decodeFrame and getChannelTitles skip it.
   */
  public AudioTrack2 track = null;

  public AudioPool() {
    super("AudioPool");
  }

  /**
   * Create an audio track.
   *
   * @param source The audio source.
   * @return The opened track.
   */
  public final AudioTrack2 createTrack(AudioSource source) {
    // Returns null for a null source or when opening fails; the failure is shown to the user,
    // logged and reported instead of thrown.
    AudioTrack2 audioTrack = null;
    if (null != source) {
      try {
        audioTrack = new AudioTrack2(source);
      } catch (Exception e) {
        MessageHelper.show(1, R.string.msg_err_open_audio);
        Logger.error(tag, "createTrack failed! " + source.getName());
        FirebaseCrash.report(e);
      }
    }
    return audioTrack;
  }


  @Override
  public final void setPosition(long timeUs) {
    if (null != track) {
      // Set the position of the audio track.
      track.setPosition(timeUs);

      // Rewind the audio track to the playback position of the longest channel.
      if (null != longestChannel) {
        // After seeking, the track is moved by the longest channel's playback position so it stays
        // in step with that channel.
        track.rewind(longestChannel.getPlaybackPosition());
      }
    }
  }

  final void setVolume(String trackName, int volume) {
    AudioTrack2 track = (AudioTrack2) findChannel(trackName);
    if (null != track) {
      JniUtil.audioSetVolume(track.trackId, volume);
    }
  }

  final void setMute(String trackName, boolean enable) {
    AudioTrack2 track = (AudioTrack2) findChannel(trackName);
    if (null != track) {
      JniUtil.audioSetMute(track.trackId, enable);
    }
  }

  final boolean isMute(String trackName) {
    AudioTrack2 track = (AudioTrack2) findChannel(trackName);
    return null != track && JniUtil.audioGetMute(track.trackId);
  }

  @Override
  public final boolean decodeFrame(boolean isPlaying) {
    frameRendered = false;

    int activeSize = 0;
    // Both branches count the channels whose drain succeeded; with three channels where one fails,
    // one counts up to 2 and the other counts down from 3 to 2.
    if (0 != offsetMode) {
      for (MediaDecoder channel : channels) {
        if (drainChannel(channel)) {
          ++activeSize;
        }
      }
    } else {
      activeSize = channels.size();
      for (MediaDecoder channel : channels) {
        if (!drainChannel(channel)) {
          --activeSize;
        }
      }
    }
    // The timestamp advances on every call, even when no channel is active and nothing is written.
    renderTime += 33334L;

    // Fill mix buffer with the mixed data.
    if (activeSize > 0) {
      // The separate track is drained only when at least one regular channel is active.
      if (null != track) {
        // Decode a frame of the audio track.
        drainChannel(track);
      }

      // The returned count is used as the number of mixed bytes to send; when it is zero or less,
      // nothing is sent.
      int mixSize = JniUtil.audioMix(mixBuffer, 6400);
      if (mixSize > 0 && null != listener) {
        listener.writeSample(mixBuffer, 0, mixSize, renderTime, 0);
      }
      // Returns the frameRendered flag that was cleared at the start of this call.
      return frameRendered;
    }

    return false;
  }

  // Regenerate the titles of channels.
  public final String[] getChannelTitles() {
    // Returns null rather than an empty array when there are no channels.
    if (channels.size() == 0) {
      return null;
    }

    // Titles come from the channel list alone, so the separate track's name is never included.
    String[] shownTitle = new String[channels.size()];
    int i = 0;
    for (MediaDecoder decoder : channels) {
      shownTitle[i] = decoder.sourceName;
      ++i;
    }
    return shownTitle;
  }

  @Override
  public final int getChannelCount() {
    // The separate track adds one to the count when present.
    return null == track ? channels.size() : 1 + channels.size();
  }

  public final int getVolume(String trackName) {
    AudioTrack2 track = (AudioTrack2) findChannel(trackName);
    // Reports 0 when no channel has that name.
    return null == track ? 0 : JniUtil.audioGetVolume(track.trackId);
  }

  @Override
  public final boolean rewind(long timeUs) {
    // Always returns true, whatever the rewinds of the channels or the track return.
    super.rewind(timeUs);
    if (null != track) {
      track.rewind(timeUs);
    }
    return true;
  }

  @Override
  public final long getDuration() {
    // Duration comes only from the separate track and is 0 without it.
    return null == track ? 0 : track.getDuration();
  }

  @Override
  final MediaDecoder findChannel(String sourceName) {
    // The separate track is matched first; the base class searches the regular channels only when
    // it does not match.
    return (null != track && track.sourceName.equals(sourceName)) ? track
        : super.findChannel(sourceName);
  }
}
