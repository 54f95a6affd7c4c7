package com.ralsato.ghostlens.media;

/**
 * A job that sets the position of the controller's media source.
 */
public final class SeekRelayJob extends Job {
  final long position;
  final PlaybackController controller;

  public SeekRelayJob(PlaybackController controller, long position) {
    this.controller = controller;
    this.position = position;
  }

  @Override
  public final int runJob(final JobQueue queue) {
    // Only moves the base offset used by rewind and getPlaybackPosition; no seek happens here.
    controller.source.setPosition(position);
    return 0;
  }
}
