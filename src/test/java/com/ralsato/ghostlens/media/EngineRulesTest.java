/*
 * Checks, under Robolectric with the TestMedia extractor shadow, the rules the media engine's
 * parts keep on their own: JobQueue order, requeueing and shutdown, how PlaybackController drops
 * waiting seeks, the mixer's resampling, volume, mute and clipping, when MuxerWriter starts and
 * flushes, and VideoPool's offset modes. The queue, muxer and pool tests build their own objects,
 * while the mixer test calls clean() first and deletes both of its tracks at the end.
 */
package com.ralsato.ghostlens.media;

import static com.ralsato.ghostlens.media.TestMedia.*;
import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.MediaFormat;
import com.ralsato.ghostlens.jni.JniUtil;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the media jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.class)
public class EngineRulesTest {
  /**
   * Appends s on each run and returns -2 while its repeat count lasts, then 0, so with repeats 1
   * it runs twice; "!" throws right after logging, to show what a throwing job does to the queue.
   */
  private static Job log(StringBuffer log, String s, int repeats) {
    return new Job() {
      int n = repeats;

      @Override
      public int runJob(JobQueue q) {
        log.append(s);
        if (s.equals("!")) {
          throw new IllegalStateException();
        }
        return n-- > 0 ? -2 : 0;
      }
    };
  }

  /**
   * Blocks the queue's thread until the latch opens, so the jobs added behind it are all in place
   * before any of them runs; an interrupt just ends the wait.
   */
  private static Job gate(CountDownLatch open) {
    return new Job() {
      @Override
      public int runJob(JobQueue q) {
        try {
          open.await();
        } catch (InterruptedException e) {
        }
        return 0;
      }
    };
  }

  @Test
  public void queueRunsInOrderRequeuesClearsAndOutlivesQuitAndStop() throws Exception {
    StringBuffer log = new StringBuffer();
    JobQueue q = new JobQueue("q");
    // Before start, enqueue refuses the job and returns false, so this "-" never reaches the log.
    assertFalse(q.enqueue(log(log, "-", 0)));
    q.start();
    CountDownLatch open = new CountDownLatch(1);
    q.add(gate(open));
    // a runs again after the jobs queued behind it; a job that throws does not stop the queue.
    q.add(log(log, "a", 1));
    q.add(log(log, "!", 0));
    q.add(log(log, "b", 0));
    open.countDown();
    // a logs, returns -2 and goes to the back; ! throws; b runs; a runs its second time and
    // returns 0, giving a!ba.
    waitFor(() -> log.toString().equals("a!ba"));
    // A seek drops only the seeks still waiting before it; the other jobs run in order.
    CountDownLatch open2 = new CountDownLatch(1);
    PlaybackController c = new PlaybackController("c", new VideoPool());
    c.jobQueue.add(gate(open2));
    // Seek 1 is dropped by seek 2 and never calls back, while x, queued between them, still runs
    // before 2, so the log grows by x2z.
    c.seek(1, (p, e) -> log.append("1"));
    c.jobQueue.add(log(log, "x", 0));
    c.seek(2, (p, e) -> log.append("2"));
    c.jobQueue.add(log(log, "z", 0));
    open2.countDown();
    waitFor(() -> log.toString().equals("a!bax2z"));
    // quit ends the loop; what comes next runs on the same thread.
    Thread[] threads = new Thread[2];
    // Returns -2 every time, so it keeps requeueing itself; it records the queue's thread.
    q.add(new Job() {
      @Override
      public int runJob(JobQueue queue) {
        threads[0] = Thread.currentThread();
        return -2;
      }
    });
    waitFor(() -> null != threads[0]);
    q.quit();
    on(q, () -> threads[1] = Thread.currentThread());
    assertSame(threads[0], threads[1]);
    // The self-requeueing job is not left waiting after quit.
    assertEquals(0, q.size());
    q.stop();
    waitFor(() -> !q.running);
    // After stop has cleared running, enqueue still accepts a job, returns true, and the job runs.
    assertTrue(q.enqueue(log(log, "s", 0)));
    waitFor(() -> log.toString().endsWith("s"));
  }

  /**
   * Packs the samples as little-endian 16-bit values and flips, so the buffer reads from 0 with a
   * limit of twice the sample count.
   */
  private static ByteBuffer pcm(int... samples) {
    ByteBuffer b = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int s : samples) {
      b.putShort((short) s);
    }
    b.flip();
    return b;
  }

  /**
   * Asks the mixer for up to 6400 bytes, checks that it gave exactly the expected count, and
   * returns those bytes as little-endian samples.
   */
  private static short[] mix(int bytes) {
    byte[] out = new byte[6400];
    assertEquals(bytes, JniUtil.audioMix(out, 6400));
    short[] s = new short[bytes / 2];
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }

  @Test
  public void mixerConvertsScalesMutesAndClips() throws Exception {
    clean();
    int a = JniUtil.audioAddTrack(48000, AudioFormat.ENCODING_PCM_16BIT, 2);
    int b = JniUtil.audioAddTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1);
    // Four stereo frames of 30000/-30000 at 48 kHz: offset 0, 16 bytes.
    JniUtil.audioBufferData(a, pcm(30000, -30000, 30000, -30000, 30000, -30000, 30000, -30000), 0, 16);
    // Mono at 24 kHz: each input frame gives two stereo frames, the last held back to interpolate.
    JniUtil.audioBufferData(b, pcm(-8000, 0, 8000), 0, 6);
    assertEquals(16, JniUtil.audioDataLength(b));
    // Frame by frame, a's 30000/-30000 is added to b's -8000, -4000 (interpolated), 0 and 4000 on
    // both channels: -38000 and -34000 clip to -32768, and 34000 clips to 32767.
    assertArrayEquals(new short[] {22000, -32768, 26000, -32768, 30000, -30000, 32767, -26000}, mix(16));
    JniUtil.audioSetVolume(a, 50);
    JniUtil.audioSetMute(b, true);
    assertEquals(50, JniUtil.audioGetVolume(a));
    assertTrue(JniUtil.audioGetMute(b));
    // Offset 4 skips the two zero samples and leaves three frames of 30000/-30000 in 12 bytes; at
    // volume 50 they mix as 15000/-15000.
    JniUtil.audioBufferData(a, pcm(0, 0, 30000, -30000, 30000, -30000, 30000, -30000), 4, 12);
    JniUtil.audioBufferData(b, pcm(8000, 8000), 0, 4);
    // Three frames of each; the muted track is used up unheard.
    assertArrayEquals(new short[] {15000, -15000, 15000, -15000, 15000, -15000}, mix(12));
    // Four bytes, one stereo frame, are still held in b after the mix.
    assertEquals(4, JniUtil.audioDataLength(b));
    JniUtil.audioDelTrack(a);
    JniUtil.audioDelTrack(b);
  }

  @Test
  public void muxerStartsWithSecondTrackAndFlushWaitsForEveryTrackAfterStop() throws Exception {
    File file = File.createTempFile("mux", ".mp4");
    MuxerWriter m = new MuxerWriter(file.getPath());
    m.start();
    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
    // The first track gets index 0, and with only one track the muxer has not started.
    assertEquals(0, m.addTrack(format));
    int[] written = {0};
    // Retried until the writer accepts the sample; it then waits, since nothing reaches the file
    // or the callback until a second track comes.
    waitFor(() -> m.writeSample(0, ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), 0, 4, 0, 0, () -> written[0]++));
    // An empty job on the writer's queue makes sure all earlier work there is done before the
    // checks.
    on(m, () -> {});
    assertEquals(0, written[0] + file.length());
    // The second track starts the muxer, so the held 4-byte sample is written and its callback
    // fires.
    assertEquals(1, m.addTrack(format));
    on(m, () -> {});
    assertEquals(1, written[0]);
    assertEquals(4, file.length());
    // Flag 4 is MediaCodec.BUFFER_FLAG_END_OF_STREAM; only track 1 ends here.
    m.writeSample(1, null, 0, 0, 0, 4, null);
    m.stop();
    Thread flush = new Thread(m::flush);
    flush.start();
    flush.join(100);
    // With track 0 still open, flush is still blocked after 100 ms.
    assertTrue(flush.isAlive());
    // Ending track 0 lets flush return.
    m.writeSample(0, null, 0, 0, 0, 4, null);
    flush.join(2000);
    assertFalse(flush.isAlive());
    m.release();
  }

  @Test
  public void poolOffsetsAndEndOfStream() throws Exception {
    video("/p1.mp4", 3);
    video("/p2.mp4", 1);
    VideoPool pool = new VideoPool();
    VideoPool.VideoTrack p1 = pool.createTrack(new MediaFile("/p1.mp4"), null);
    VideoPool.VideoTrack p2 = pool.createTrack(new MediaFile("/p2.mp4"), null);
    pool.addChannel(p1);
    pool.addChannel(p2);
    // Adding the same track a second time is refused.
    assertFalse(pool.addChannel(p2));
    // One after another: the second starts when the first ends, and ends the stream.
    pool.setOffsetMode(1);
    // Mode 1 places p2 after p1's three frames (3 × 33333 = 99999 µs), so p2's position starts at
    // -99999.
    assertEquals(-99999, p2.position);
    // 99999 plus 33333 for p2's single frame.
    assertEquals(133332, pool.getDuration());
    while (!pool.isEndOfStream()) {
      pool.decodeFrame(true);
    }
    assertEquals(100002, pool.getPlaybackPosition());
    // Together: the longest channel ends the stream.
    pool.setOffsetMode(0);
    // Mode 0 puts every channel back at 0.
    assertEquals(0, p2.position);
    pool.rewind(0);
    while (!pool.isEndOfStream()) {
      pool.decodeFrame(true);
    }
    assertEquals(66668, pool.getPlaybackPosition());
  }
}
