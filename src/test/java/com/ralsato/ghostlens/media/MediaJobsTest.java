package com.ralsato.ghostlens.media;

import static com.ralsato.ghostlens.media.TestMedia.*;
import static org.junit.Assert.*;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;
import com.ralsato.ghostlens.AppHost;
import com.ralsato.ghostlens.MainActivity;
import com.ralsato.ghostlens.model.TaggedObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The media jobs, through the controller the app starts with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestMedia.class, TestMedia.Retriever.class})
public class MediaJobsTest {
  @Test
  public void videoPlayback() throws Exception {
    MediaController mc = clean();
    PlaybackController vt = mc.videoThread;
    VideoPool pool = mc.videoPool;
    video("/v.mp4", 6);
    VideoPool.VideoTrack t = pool.createTrack(new MediaFile("/v.mp4"), null);
    on(vt.jobQueue, () -> pool.addChannel(t));
    List<Long> seen = new CopyOnWriteArrayList<>();
    // Stores -p-1 when e is negative, so an end at position 0 shows up as -1.
    SeekCallback cb = (p, e) -> seen.add(e < 0 ? -p - 1 : p);
    long start = System.nanoTime();
    vt.jobQueue.add(vt.new SetStateJob("t", 3, vt.new PlayJob(cb)));
    // Five frame positions and then the end.
    waitFor(() -> seen.size() == 6 && !vt.isPlaying());
    // A frame each 1/30 s of wall clock, then the end (rewound to 0).
    assertTrue(System.nanoTime() - start > 160000000L);
    assertEquals(Arrays.asList(33334L, 66668L, 100002L, 133336L, 166670L, -1L), seen);
    // From the rewound start, one step shows the first frame at 33334.
    mc.playNextFrame();
    waitFor(() -> pool.getPlaybackPosition() == 33334);
    seen.clear();
    // The seek lands exactly on 100000 and calls back once.
    mc.seekTo(100000, cb);
    waitFor(() -> seen.size() == 1);
    assertEquals(100000, pool.getPlaybackPosition());
    // Paused at its first frame after the seek.
    vt.jobQueue.add(vt.new SetStateJob("t", 3, vt.new PlayJob((p, e) -> mc.pause())));
    on(vt.jobQueue, () -> {});
    // The callback's pause reaches the queue; the test expects state 2 with the position at the
    // next frame, 133334.
    waitFor(() -> vt.state == 2);
    assertEquals(133334, pool.getPlaybackPosition());
    mc.reset();
    waitFor(() -> pool.getPlaybackPosition() == 33334);
    // A video without any rotation entry opens at rotation 0.
    MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 48);
    f.setLong(MediaFormat.KEY_DURATION, 99999);
    // 1536 bytes make three 512-byte frames; no rotation metadata is added, so the Retriever
    // shadow returns null for it.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/n.mp4"), f, new byte[1536]);
    VideoPool.VideoTrack n = pool.createTrack(new MediaFile("/n.mp4"), null);
    assertEquals(0, n.rotation);
    n.release();
  }

  @Test
  public void audioMixing() throws Exception {
    MediaController mc = clean();
    AudioPool pool = mc.audioPlayer;
    audio("/a.m4a", 48000, 2, 1000, 100);
    audio("/b.m4a", 44100, 1, 2000, 100);
    // a is 48 kHz stereo of 1000s and b is 44.1 kHz mono of 2000s, both 100 ms long.
    AudioPool.AudioTrack2 a = pool.createTrack(new MediaFile("/a.m4a"));
    AudioPool.AudioTrack2 b = pool.createTrack(new MediaFile("/b.m4a"));
    on(mc.audioThread.jobQueue, () -> {
      pool.addChannel(a);
      pool.addChannel(b);
    });
    // Volume and mute are looked up by the file name without its folder; a at 50 gives 500, so a
    // sample holding both tracks reads 2500.
    mc.setVolume("a.m4a", 50);
    mc.setMute("b.m4a", true);
    assertTrue(mc.isMute("b.m4a"));
    mc.setMute("b.m4a", false);
    assertFalse(mc.isMute("b.m4a"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Collects every byte written to the platform AudioTrack.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> out.write(data, 0, data.length));
    PlaybackController at = mc.audioThread;
    at.jobQueue.add(at.new SetStateJob("t", 3, at.new PlayJob(null)));
    // Play runs until the channels end and the controller stops playing.
    waitFor(() -> out.size() > 0 && !at.isPlaying());
    short[] mix = new short[out.size() / 2];
    ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mix);
    int both = 0;
    for (short s : mix) {
      both += s == 500 + 2000 ? 1 : 0;
    }
    // 100 ms of 48 kHz stereo is 9600 samples; nearly all hold both tracks.
    assertTrue(mix.length + " " + both, mix.length <= 9600 && both > 9000);
    // reset() while the audio plays stops it at 0: its seek keeps the pause queued before it.
    audio("/r.m4a", 48000, 2, 100, 1000);
    AudioPool.AudioTrack2 r = pool.createTrack(new MediaFile("/r.m4a"));
    on(at.jobQueue, () -> pool.addChannel(r));
    // r lasts 1000 ms, long enough to still be playing when reset comes.
    at.jobQueue.add(at.new SetStateJob("t", 3, at.new PlayJob(null)));
    waitFor(() -> pool.getPlaybackPosition() > 0);
    mc.reset();
    // Draining the audio queue makes sure the reset's jobs have run before the checks.
    on(at.jobQueue, () -> {});
    assertFalse(at.isPlaying());
    assertEquals(0, pool.getPlaybackPosition());
    // A frame decoded without rendering reaches no mixer track.
    AudioPool.AudioTrack2 q = pool.createTrack(new MediaFile("/a.m4a"));
    // Retries until a frame decodes; with render false nothing is buffered, so the mixer track's
    // length stays 0.
    waitFor(() -> q.decodeFrame(false));
    assertEquals(0, com.ralsato.ghostlens.jni.JniUtil.audioDataLength(q.trackId));
    q.release();
  }

  @Test
  public void backgroundAudio() throws Exception {
    MediaController mc = clean();
    AppHost.Events ev = new AppHost.Events();
    audio("/bg.m4a", 48000, 2, 100, 100);
    // /none.m4a has no registered track, so opening it fails and the event carries tag 2.
    mc.setBackgroundAudio(new MediaFile("/none.m4a"));
    assertEquals(2, ev.next().tag);
    mc.setBackgroundAudio(new MediaFile("/bg.m4a"));
    // A readable file posts tag 1 with its duration in microseconds: 100 ms is 100000.
    TaggedObject e = ev.next();
    assertEquals(1, e.tag);
    assertEquals(100000L, e.value);
    // The background track is the pool's one channel and starts at 0.
    assertEquals(1, mc.audioPlayer.getChannelCount());
    assertEquals(0, mc.audioPlayer.track.getPlaybackPosition());
    // Without a duration in the track, the metadata's milliseconds are taken.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m.m4a"),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[4800]);
    ShadowMediaMetadataRetriever.addMetadata("/m.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "1200");
    mc.setBackgroundAudio(new MediaFile("/m.m4a"));
    // 1200 ms becomes 1200000 µs.
    assertEquals(1200000L, ev.next().value);
    ev.close();
    mc.setBackgroundAudio(null);
    on(mc.audioThread.jobQueue, () -> {});
    // Setting null removes the background track once the audio queue has run the change.
    assertNull(mc.audioPlayer.track);
    // The main looper is idled so that posted toasts are shown before the check.
    ShadowLooper.idleMainLooper();
    assertEquals("Could not open the audio file.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void export() throws Exception {
    MediaController mc = clean();
    video("/e.mp4", 3);
    audio("/e.m4a", 48000, 2, 1000, 100);
    VideoPool.VideoTrack v = mc.videoPool.createTrack(new MediaFile("/e.mp4"), null);
    AudioPool.AudioTrack2 a = mc.audioPlayer.createTrack(new MediaFile("/e.m4a"));
    on(mc.videoThread.jobQueue, () -> mc.videoPool.addChannel(v));
    on(mc.audioThread.jobQueue, () -> mc.audioPlayer.addChannel(a));
    List<String> made = new CopyOnWriteArrayList<>();
    // Both encoders share this config: each copies its input to its output and records the mime
    // type and bit rate it was configured with.
    ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(8192, 8192,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
          }

          @Override
          public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
            made.add(f.getString(MediaFormat.KEY_MIME) + " " + f.getInteger(MediaFormat.KEY_BIT_RATE));
          }
        });
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec);
    ShadowMediaCodec.addEncoder("video/avc", codec);
    File file = File.createTempFile("out", ".mp4");
    // The start's activity is the listener.
    MainActivity listener = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The video thread waits while the export decodes the pool.
    CountDownLatch exported = new CountDownLatch(1);
    // Holds the video thread for up to 9 s; exportVideo is called while the thread is blocked, and
    // the latch opens only after exportVideo returns.
    mc.videoThread.enqueue(new Job() {
      public int runJob(JobQueue q) {
        try {
          exported.await(9, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return 0;
      }
    });
    mc.exportVideo(file.getPath(), 64, 48, listener);
    exported.countDown();
    // Audio is configured before video, at 128000 and 4000000 bit/s.
    assertEquals(Arrays.asList("audio/mp4a-latm 128000", "video/avc 4000000"), made);
    ShadowLooper.idleMainLooper();
    // A progress toast at 33% was shown before the final one.
    assertTrue(ShadowToast.showedToast("Exporting video: 33%"));
    assertEquals("Video exported.", ShadowToast.getTextOfLatestToast());
    // The muxer holds the mixed audio (the stand-in encoder copies its input).
    byte[] written = Files.readAllBytes(file.toPath());
    assertTrue(written.length > 0);
    // Reads each little-endian 16-bit value; every one is a's 1000, copied through by the audio
    // encoder.
    for (int i = 0; i < written.length; i += 2) {
      assertEquals(1000, (written[i] & 0xff) | written[i + 1] << 8);
    }
    // A file that can't be made is not reported as exported.
    mc.exportVideo(file.getParent() + "/no-such-folder/out.mp4", 64, 48, listener);
    ShadowLooper.idleMainLooper();
    assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
    // Encoders that can't be made leave no file.
    ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
          }

          @Override
          public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
            throw new IllegalStateException("no encoder");
          }
        }));
    // Configuration now throws, and the test expects no file to be left.
    mc.exportVideo(file.getPath(), 64, 48, listener);
    assertFalse(file.exists());
    ShadowMediaCodec.addEncoder("video/avc", codec);
    // The listener reports the export as cancelled; the test expects no output and a cancel toast.
    listener.exportCancelled = true;
    mc.exportVideo(file.getPath(), 64, 48, listener);
    assertFalse(file.exists());
    ShadowLooper.idleMainLooper();
    assertEquals("Export cancelled.", ShadowToast.getTextOfLatestToast());
    on(mc.audioThread.jobQueue, () -> {});
    // Once the audio queue has run, the audio pool's listener is an AudioSink again.
    assertTrue(mc.audioPlayer.listener instanceof AudioSink);
  }

  @Test
  public void channelCommands() throws Exception {
    MediaController mc = clean();
    AppHost.Events ev = new AppHost.Events();
    video("/c1.mp4", 6);
    video("/c2.mp4", 3);
    audio("/c.m4a", 48000, 2, 0, 100);
    VideoPool pool = mc.videoPool;
    VideoPool.VideoTrack c1 = pool.createTrack(new MediaFile("/c1.mp4"), null);
    VideoPool.VideoTrack c2 = pool.createTrack(new MediaFile("/c2.mp4"), null);
    on(mc.videoThread.jobQueue, () -> {
      pool.addChannel(c1);
      pool.addChannel(c2);
    });
    // Mode 1 runs c1 and then c2: 6 + 3 frames of 33333 µs is 299997; the command posts an event
    // tagged 0.
    mc.videoThread.enqueue(new OffsetModeCommand(mc, 1));
    assertEquals(0, ev.next().tag);
    assertEquals(299997, pool.getDuration());
    mc.videoThread.enqueue(new OffsetModeCommand(mc, 0));
    assertEquals(0, ev.next().tag);
    // Mode 0 takes the longer channel, c1's 199998.
    assertEquals(199998, pool.getDuration());
    // Channels are deleted by source name; c2's three frames leave 99999.
    mc.videoThread.enqueue(new MediaController.DeleteChannelCommand(pool, "c1.mp4"));
    on(mc.videoThread.jobQueue, () -> {});
    assertEquals(Arrays.asList(c2), pool.channels);
    assertEquals(99999, pool.getDuration());
    mc.setBackgroundAudio(new MediaFile("/c.m4a"));
    assertEquals(1, ev.next().tag);
    ev.close();
    // Both jobs run in order on the audio thread: a seek to 20000, then a rewind to 30000.
    mc.audioThread.enqueue(new SeekRelayJob(mc.audioThread, 20000));
    mc.audioThread.enqueue(new RewindAudioCommand(mc, 30000));
    on(mc.audioThread.jobQueue, () -> {});
    assertEquals(30000, mc.audioPlayer.getPlaybackPosition());
    // The background track is 20 ms on from its new base.
    assertEquals(20000, mc.audioPlayer.track.position);
    // The 30000 base plus the 20000 seek gives 50000.
    assertEquals(50000, mc.audioPlayer.track.lastPresentationUs);
  }
}
