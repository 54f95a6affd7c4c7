/*
 * Base class for MediaCodec decoders that read one track through a MediaExtractor. The constructor
 * attaches the source; a subclass then calls prepare with a mime prefix to pick the first matching
 * track, read its duration, and create and configure the codec, after which the subclass starts
 * it. decodeFrame queues extractor samples into the codec, takes output buffers, passes each one
 * to renderOutput, and returns true as soon as a non-empty frame comes out, updating
 * lastPresentationUs and frameDelayUs. Positions reported and sought are relative to the position
 * offset: getPlaybackPosition subtracts it and rewind adds it.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Media Decoding.
 */
public abstract class MediaDecoder implements MediaSource {
  private final boolean active = true;
  protected MediaCodec codec;
  protected MediaFormat format;

  private MediaExtractor extractor = null;
  protected FrameListener sink;
  protected MediaCodec.BufferInfo bufferInfo = null;
  /**
   * -1 until prepare finds a duration in the track format; AudioTrack2 fills it from metadata when
   * it stays at or below 0.
   */
  protected long duration = -1;
  /**
   * Set once the end-of-stream input buffer has been queued; cleared again by rewind.
   */
  private boolean inputDone;
  /**
   * Set when the codec emits its end-of-stream buffer; read by isEndOfStream and cleared by
   * rewind.
   */
  boolean outputDone;

  /**
   * Offset in µs subtracted from presentation times in getPlaybackPosition and added to the target
   * in rewind.
   */
  protected long position = 0;
  protected long lastPresentationUs = 0;
  /**
   * Gap between the last two rendered frames' timestamps, or 0 when timestamps did not increase.
   */
  protected long frameDelayUs = 0;
  String tag;
  private boolean paused = false;
  public String sourceName;
  /**
   * -1 until prepare selects a track.
   */
  private int trackIndex = -1;

  MediaDecoder(String tag, AudioSource source) throws IOException {
    this.tag = tag;
    sourceName = source.getName();
    extractor = new MediaExtractor();
    source.setDataSource(extractor);
  }

  /**
   * Stops and releases the codec if it's active.  Does not wait for output to drain.
   */
  public void release() {
    Logger.info(tag, "release! " + sourceName);
    if (null != codec) {
      try {
        // A failed stop is only logged, so the codec is still released and the reference cleared.
        codec.stop();
      } catch (IllegalStateException e) {
        Logger.error(tag, "MediaDecoder stop failed!");
      }
      codec.release();
      codec = null;
    }

    if (null != extractor) {
      extractor.release();
      extractor = null;
    }
  }

  // Virtual functions.
  @Override
  public final void setState(int index) {
  }

  abstract void renderOutput(int index, ByteBuffer[] outputBuffers, boolean doRender);

  // Interface functions.
  @Override
  public final void setPosition(long position) {
    this.position = position;
  }

  @Override
  public final void setSink(FrameListener listener) {
    sink = listener;
  }

  final void prepare(String mime, Surface surface) throws IOException {
    // Select a track.
    String mimeType = "";
    // The first track whose mime type starts with the prefix wins; "audio" matches
    // "audio/mp4a-latm", for example.
    int trackCount = extractor.getTrackCount();
    for (int i = 0; i < trackCount; ++i) {
      format = extractor.getTrackFormat(i);
      mimeType = format.getString(MediaFormat.KEY_MIME);
      if (mimeType.startsWith(mime)) {
        Log.d(tag, "Extractor selected track " + i + " (" + mimeType + "): " + format);
        trackIndex = i;
        break;
      }
    }

    // When nothing matches, the message lists every track's mime type, for example
    // "video/avc,audio/mpeg,".
    if (trackIndex < 0) {
      String info = "";
      for (int i = 0; i < trackCount; i++) {
        format = extractor.getTrackFormat(i);
        info += format.getString(MediaFormat.KEY_MIME) + ",";
      }
      extractor.release();
      throw new RuntimeException(tag + ": " + sourceName + " track not found! " + info);
    }

    if (format.containsKey(MediaFormat.KEY_DURATION)) {
      duration = format.getLong(MediaFormat.KEY_DURATION);
    }

    // Create a MediaCodec decoder, and configure it to use our output surface.
    try {
      // Starts reading from the first sync sample at or before time 0; on failure the codec and
      // extractor are released and the exception is rethrown.
      extractor.selectTrack(trackIndex);
      codec = MediaCodec.createDecoderByType(mimeType);
      codec.configure(format, surface, null, 0);
      extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    } catch (Exception e) {
      Logger.error(tag, "MediaDecoder configure failed! " + sourceName);
      release();
      throw e;
    }

    lastPresentationUs = 0;
    // Created only here, so decodeFrame and the subclasses' renderOutput depend on prepare having
    // succeeded.
    bufferInfo = new MediaCodec.BufferInfo();
    Logger.info(tag, "MediaDecoder configure done! " + sourceName);
  }

  @Override
  public final boolean decodeFrame(boolean doRender) {
    // evaluate buffer states
    int inCount = 0;
    // These arrays are indexed by the buffer ids that the codec returns.
    ByteBuffer[] decoderInputBuffers = codec.getInputBuffers();
    ByteBuffer[] decoderOutputBuffers = codec.getOutputBuffers();

    // Input is fed until no input buffer is free, then one output buffer is taken; this repeats
    // until a frame is produced, no output is ready, or output ends.
    while (!outputDone) {
      // Feed more data to the decoder.
      while (!inputDone) {
        int inputBufID;
        try {
          inputBufID = codec.dequeueInputBuffer(50L);
        } catch (Exception e) {
          Logger.error(tag, "dequeueInputBuffer failed! " + sourceName + ", " + e.toString());
          // An exception is handled like a timeout, so this pass stops feeding input instead of
          // failing.
          inputBufID = MediaCodec.INFO_TRY_AGAIN_LATER;
        }

        if (inputBufID < 0) {
          Log.d(tag, "input buffer not available");
          break;
        }

        ByteBuffer inputBuf = decoderInputBuffers[inputBufID];
        inputBuf.clear();
        int chunkSize = extractor.readSampleData(inputBuf, 0);
        // A read of zero or fewer bytes marks the end of input; continue then leaves the feed loop
        // because inputDone is now set.
        if (chunkSize <= 0) {
          // End of stream -- send empty frame with EOS flag set.
          codec.queueInputBuffer(inputBufID, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          inputDone = true;
          Log.d(tag, "sent input EOS");
          continue;
        } else {
          // A sample from another track is not queued, but the extractor still advances past it.
          if (extractor.getSampleTrackIndex() != trackIndex) {
            Log.w(tag, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                ", expected " + trackIndex);
          } else {
            long presentationTimeUs = extractor.getSampleTime();
            try {
              codec.queueInputBuffer(inputBufID, 0, chunkSize, presentationTimeUs, 0);
            } catch (Exception e) {
              Logger.error(tag, "queueInputBuffer failed! " + sourceName);
              throw e;
            }
            Log.d(tag, "submitted frame " + inCount + " to dec, size=" +
                chunkSize + ", time=" + presentationTimeUs);
            ++inCount;
          }
        }

        extractor.advance();
      }

      if (!outputDone) {
        int decoderStatus;

        try {
          // The wait for output is 1000 µs, while the wait for input above is 50 µs.
          decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000L);
        } catch (Exception e) {
          Logger.error(tag, "dequeueOutputBuffer failed! " + sourceName + ", " + e.toString());
          decoderStatus = MediaCodec.INFO_TRY_AGAIN_LATER;
        }

        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
          // No output available yet
          Log.d(tag, "no output from decoder available");
          // Leaves the outer loop, so the call returns false when no output is ready yet.
          break;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          // Refetch the output buffer array.
          decoderOutputBuffers = codec.getOutputBuffers();
          Log.d(tag, "decoder output buffers changed");
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat newFormat = codec.getOutputFormat();
          Log.d(tag, "decoder output format changed: " + newFormat);
        } else if (decoderStatus < 0) {
          throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " +
              decoderStatus);
        } else { // decoderStatus >= 0
          Log.d(tag, "decoder given buffer " + decoderStatus +
              " (size=" + bufferInfo.size + ")");
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(tag, "output EOS");
            // The end-of-stream buffer still goes through renderOutput, which returns it to the
            // codec.
            outputDone = true;
          }

          // Decode the frame into buffer.
          boolean doRenderFrame = (bufferInfo.size != 0);

          // A frame the caller does not want rendered is still decoded and returned to the codec.
          renderOutput(decoderStatus, decoderOutputBuffers, doRender && doRenderFrame);

          // Decoded a frame, check whether it has rendered.
          if (doRenderFrame) {
            // Timestamps 1000000 then 1033333 give a delay of 33333 µs; a timestamp that does not
            // increase gives 0.
            if (lastPresentationUs >= bufferInfo.presentationTimeUs) {
              frameDelayUs = 0;
            } else {
              frameDelayUs = bufferInfo.presentationTimeUs - lastPresentationUs;
            }
            lastPresentationUs = bufferInfo.presentationTimeUs;

            // Returns after one rendered frame, leaving any further output for the next call.
            return true;
          }
        }
      }
    }

    return false;
  }

  public final long getDuration() {
    return duration;
  }

  @Override
  public boolean rewind(long offsetTime) {
    // The target is the offset plus the requested time, kept within 0 to duration; position
    // 2000000 with 500000 seeks to 2500000.
    long seekTime = position + offsetTime;
    if (0 > seekTime) seekTime = 0;
    else if (seekTime > duration) seekTime = duration;
    // No seek is done when the target is at or past the end and output has already ended.
    if (seekTime >= duration && outputDone) {
      // If already seeks to tail, there's no need to do the seek again.
      return false;
    } else {
      // Returns false without seeking when the target equals the last presented time.
      if (lastPresentationUs == seekTime) {
        return false;
      }

      outputDone = false;
      inputDone = false;
      extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      Logger.info(tag, "rewind " + seekTime);

      // Set before any frame is decoded, so getPlaybackPosition reports the target right after the
      // seek.
      lastPresentationUs = seekTime;
      try {
        // The flush drops the codec's queued buffers so that output restarts from the seek point;
        // a failed flush is only logged and reported.
        codec.flush();
      } catch (IllegalStateException e) {
        Logger.error(tag, "MediaDecoder flush failed! " + sourceName);
        FirebaseCrash.report(e);
      }

      return true;
    }
  }

  @Override
  public final void signalStop() {
    if (null != sink) {
      // A null buffer with the end-of-stream flag is the stop signal; AudioSink, for example,
      // pauses and flushes its track when it gets one.
      sink.writeSample(0, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
    }
    Logger.info(tag, "signalStop " + sourceName);
  }

  abstract boolean canAcceptData(long presentationTimeUs);

  @Override
  public final long getPlaybackPosition() {
    // Subtracts the offset set by setPosition, so a frame at 5000000 with position 2000000 reports
    // 3000000.
    return lastPresentationUs - position;
  }

  @Override
  public final long getFrameDelay() {
    return frameDelayUs;
  }

  @Override
  public final MediaFormat getFormat() {
    return format;
  }

  @Override
  public final boolean isEndOfStream() {
    return outputDone;
  }
}
