package com.ralsato.ghostlens.media;

import static org.junit.Assert.*;

import android.media.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Media files as a device's extractor serves them: a sample's time follows its place in the
 * track over the track's duration, and seekTo moves there (the stock shadow gives 0 and stays).
 */
@Implements(MediaExtractor.class)
public class TestMedia extends ShadowMediaExtractor {
  private long scale(long v, boolean toTime) {
    int t = getSampleTrackIndex();
    long n = ((byte[]) ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(this, "tracks")).get(t), "sampleData")).length;
    long d = getTrackFormat(t).getLong(MediaFormat.KEY_DURATION, n);
    return toTime ? v * d / n : v * n / d;
  }

  private int[] at() {
    return ReflectionHelpers.getField(this, "trackSampleReadPositions");
  }

  @Implementation
  protected long getSampleTime() {
    return scale(at()[getSampleTrackIndex()], true);
  }

  @Implementation
  protected void seekTo(long us, int mode) {
    at()[getSampleTrackIndex()] = (int) scale(us, false);
  }

  /** Metadata as a device's retriever gives it: an entry the file lacks is null. */
  @Implements(MediaMetadataRetriever.class)
  public static class Retriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected String extractMetadata(int key) {
      java.util.Map<?, java.util.Map<Integer, String>> all =
          ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "metadata");
      java.util.Map<Integer, String> file = all.get(ReflectionHelpers.getField(this, "dataSource"));
      return null == file ? null : file.get(key);
    }
  }

  /** A video of 512-byte frames at 30 fps. */
  static void video(String path, int frames) {
    MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 48);
    f.setLong(MediaFormat.KEY_DURATION, frames * 33333L);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[512 * frames]);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
  }

  /** PCM every sample of which is value (the default codec passes it through as decoded). */
  static void audio(String path, int rate, int channels, int value, int ms) {
    MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
    f.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
    byte[] pcm = new byte[rate * ms / 1000 * channels * 2];
    for (int i = 0; i < pcm.length; i += 2) {
      pcm[i] = (byte) value;
      pcm[i + 1] = (byte) (value >> 8);
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, pcm);
  }

  static void waitFor(BooleanSupplier c) throws InterruptedException {
    for (int i = 0; !c.getAsBoolean(); i++) {
      assertTrue(i < 500);
      Thread.sleep(10);
    }
  }

  /** Runs r on the queue's thread after what is queued there. */
  static void on(JobQueue q, Runnable r) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    q.add(new Job() {
      @Override
      public int runJob(JobQueue queue) {
        r.run();
        done.countDown();
        return 0;
      }
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  /** The shared controller, stopped, at 0, without channels or background audio. */
  static MediaController clean() throws InterruptedException {
    MediaController mc = MediaController.getInstance();
    mc.pause();
    mc.setBackgroundAudio(null);
    for (ChannelPool p : new ChannelPool[] {mc.audioPlayer, mc.videoPool}) {
      on((p == mc.videoPool ? mc.videoThread : mc.audioThread).jobQueue, () -> {
        while (!p.channels.isEmpty()) {
          p.deleteChannel(p.channels.get(0).sourceName);
        }
        p.setOffsetMode(0);
        p.rewind(0);
      });
    }
    return mc;
  }
}
