package com.ralsato.ghostlens.media;

import android.media.MediaFormat;

/**
 * What a PlaybackController plays: a decoder (MediaDecoder) or a pool of them (ChannelPool). Times
 * are in µs.
 */
public interface MediaSource {
    /**
     * Decodes the next frame; doRender true decodes at once, false keeps to the wall clock where
     * the source does. Returns whether a frame was output.
     */
    boolean decodeFrame(boolean doRender);

    /**
     * Sets the base offset that rewind adds to and getPlaybackPosition subtracts.
     */
    void setPosition(long position);

    /**
     * Told the controller's new state (3 playing, 2 paused, 1 stopped).
     */
    void setState(int state);

    void setSink(FrameListener sink);

    boolean rewind(long timeUs);

    long getPlaybackPosition();

    /**
     * The time between the last two frames.
     */
    long getFrameDelay();

    MediaFormat getFormat();

    boolean isEndOfStream();

    /**
     * Tells the sink the stream has ended.
     */
    void signalStop();
}
