/*
 * Runs playback commands for one MediaSource as jobs on its own JobQueue. The public methods only
 * add jobs: SetStateJob changes the state and installs a ControlJob as currentJob, adding a
 * DelegateJob when no controller is current, and that DelegateJob runs whichever controller is
 * current. Each ControlJob run decodes a frame with its blocking flag and calls attempt, which
 * returns 0 after setting a final state and -2 otherwise. isPlaying treats state 3 as playing;
 * pause sets 2, play-until returns to 1 when done, and setState clears currentJob for every state
 * except 3.
 */
package com.ralsato.ghostlens.media;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

public final class PlaybackController {
  public abstract class ControlJob {
    /**
     * Passed to decodeFrame as its render flag, so PlayJob decodes without rendering while
     * PauseJob renders.
     */
    private boolean blocking;
    private SeekCallback callback;

    ControlJob(boolean needFrame, SeekCallback callback) {
      this.blocking = needFrame;
      this.callback = callback;
    }

    final int runJob(final JobQueue queue) {
      int status = 0;
      // A controller that is already done reports an elapsed time of 0 and sets state 2, which
      // also clears currentJob.
      if (isDone()) {
        notifyCallback(0);
        setState(2);
      } else {
        boolean gotFrame = false;
        try {
          // A decode exception is logged with the format, state, queue size and current
          // controller, then handled as if no frame was produced.
          gotFrame = source.decodeFrame(blocking);
        } catch (Exception e) {
          StringBuilder builder = new StringBuilder();
          builder.append(source.getFormat());
          builder.append(", State: ").append(state);
          builder.append(", Jobs: ").append(queue.size());
          builder.append(", Ctrl: ").append((null == currentJob) ? "null" : currentJob.toString());
          Logger.error(name, builder.toString());
          FirebaseCrash.report(e);
        }

        status = attempt(gotFrame);
      }
      return status;
    }

    abstract boolean isDone();

    abstract int attempt(boolean isFrameGot);

    /**
     * The elapsed value is a signed frame delay, negative when the stream has ended.
     */
    final void notifyCallback(long elapsed) {
      if (null != callback) {
        callback.onUpdate(source.getPlaybackPosition(), elapsed);
      }
    }
  }

  public String name;

  MediaSource source;
  ControlJob currentJob = null;
  int state = 1;
  boolean looping = false;
  public JobQueue jobQueue;

  protected final void setState(int targetState) {
    Logger.info(name, "StateChanged: " + targetState);
    state = targetState;
    // Only the playing state keeps the attached controller; any other state detaches it.
    if (3 != state) {
      currentJob = null;
    }
    source.setState(targetState);
  }

  public final void seek(long seekTime, SeekCallback callback) {
    jobQueue.push(new JobQueue.ClearJob());
    jobQueue.add(new SeekJob(name, seekTime, source, callback));
  }

  static final class SeekJob extends Job {
    private MediaSource source;
    private long targetTime;
    SeekCallback callback;

    SeekJob(String tag, long targetTime, MediaSource source, SeekCallback callback) {
      this.targetTime = targetTime;
      this.source = source;
      this.callback = callback;
      Logger.info(tag, "SeekJob");
    }

    @Override
    public final int runJob(final JobQueue queue) {
      // The seek happens only while the queue's elapsed time is below the job's deadline;
      // otherwise the job returns 0 without seeking.
      if (queue.elapsed < deadlineUs) {
        // MediaDecoder.rewind adds the source's position offset to this target.
        source.rewind(targetTime);
        if (null != callback) {
          callback.onUpdate(0, 0);
        }
      }
      return 0;
    }
  }

  private final class DelegateJob extends Job {
    @Override
    public final int runJob(JobQueue queue) {
      // Returns 0 when no controller is attached; otherwise the controller's result.
      return (null == currentJob) ? 0 : currentJob.runJob(queue);
    }
  }

  public final class SetStateJob extends Job {
    private int newState;
    private ControlJob controller;

    public SetStateJob(String tag, int state, ControlJob controller) {
      this.newState = state;
      this.controller = controller;
      Logger.info(tag, "SetMediaState");
    }

    @Override
    public final int runJob(JobQueue queue) {
      // Add a new delegator job if there's controller set.
      if (null != controller && null == currentJob) {
        queue.add(new DelegateJob());
      }

      // State 0 leaves the state unchanged; stop uses it so that PauseJob decides the final state.
      if (0 != newState) {
        setState(newState);
      }

      // To attach a new controller.
      currentJob = controller;
      return 0;
    }
  }

  public final class PlayJob extends ControlJob {
    public PlayJob(SeekCallback callback) {
      super(false, callback);
    }

    @Override
    final int attempt(boolean isFrameGot) {
      // At the end of the stream the source seeks back by 0 relative to its offset, the callback
      // gets the negative frame delay, and playback stops with state 1 unless looping.
      if (source.isEndOfStream()) {     // Reach the tail of stream.
        source.rewind(0);
        notifyCallback(-source.getFrameDelay());
        if (!looping) {
          setState(1);
          return 0;
        }
      } else if (isFrameGot) {
        notifyCallback(source.getFrameDelay());
      }

      return -2;
    }

    @Override
    final boolean isDone() {
      // Done as soon as the state is no longer 3, as after a pause.
      return state != 3;
    }
  }

  private final class PlayUntilJob extends ControlJob {
    private long targetTime;

    PlayUntilJob(boolean needFrame, long targetTime) {
      super(needFrame, null);
      this.targetTime = targetTime;
    }

    @Override
    final int attempt(boolean isFrameGot) {
      // Finishes once a decoded frame reaches the target time or the stream ends, then sets state
      // 1.
      if ((isFrameGot && source.getPlaybackPosition() >= targetTime) || source.isEndOfStream()) {
        if (source.isEndOfStream()) {
          notifyCallback(-source.getFrameDelay());
        } else {
          notifyCallback(source.getFrameDelay());
        }
        setState(1);
        return 0;
      }
      return -2;
    }

    @Override
    final boolean isDone() {
      // Also done if the position already reached the target before decoding.
      return (state != 3) || (source.getPlaybackPosition() >= targetTime);
    }
  }

  private final class PauseJob extends ControlJob {
    PauseJob() {
      super(true, null);
    }

    @Override
    final boolean isDone() {
      // Never done early, so it always decodes at least one frame before deciding.
      return false;
    }

    @Override
    final int attempt(boolean isFrameGot) {
      // The callback runs before the rewind at end of stream, so it reports the position at the
      // end rather than at the start.
      if (isFrameGot || source.isEndOfStream()) {
        if (source.isEndOfStream()) {
          notifyCallback(-source.getFrameDelay());
          source.rewind(0);
        } else {
          notifyCallback(source.getFrameDelay());
        }
        setState(2);
        return 0;
      }

      return -2;
    }
  }

  public PlaybackController(String name, MediaSource source) {
    this.name = name;
    this.source = source;
    // The queue is started here, so jobs can be added as soon as the constructor returns.
    jobQueue = new JobQueue(name);
    jobQueue.start();
  }

  public final void release() {
    jobQueue.quit();

    enqueue(new Job() {
      @Override
      public int runJob(JobQueue queue) {
        source.signalStop();
        return 0;
      }
    });
  }

  public final void setSink(final FrameListener sink) {
    enqueue(new Job() {
      @Override
      public int runJob(JobQueue queue) {
        source.setSink(sink);
        return 0;
      }
    });
  }

  public final void enqueue(Job job) {
    jobQueue.add(job);
  }

  public final void playUntil(boolean needFrame, long targetTime) {
    // State 3 keeps the new PlayUntilJob attached as currentJob.
    jobQueue.add(new SetStateJob(name, 3, new PlayUntilJob(needFrame, targetTime)));
  }

  public final void stop() {
    jobQueue.add(new SetStateJob(name, 0, new PauseJob()));
  }

  public final void pause() {
    // With no controller, no delegate is added, and setState(2) clears any current controller.
    jobQueue.add(new SetStateJob(name, 2, null));
  }

  public final boolean isPlaying() {
    return 3 == state;
  }
}
