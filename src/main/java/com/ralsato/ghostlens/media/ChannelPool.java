/*
 * Keeps a list of decoder channels and presents them as one media source, either played together
 * from zero (offset mode 0) or one after another in list order. Adding or deleting a channel
 * recomputes the total and longest durations and repositions every channel through applyOffsets.
 * renderTime is the shared playback clock in microseconds; subclasses advance it, and drainChannel
 * decodes each channel until it has caught up with that clock. Format and frame delay come from
 * the longest channel, and the end of stream comes from the longest channel or, in sequential
 * mode, from the last one.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralsato.ghostlens.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChannelPool implements MediaSource {
    private long totalDuration;
    /**
     * Playback position in microseconds; drainChannel feeds channels only up to it, and
     * getPlaybackPosition reports it.
     */
    long renderTime;

    /**
     * Wall-clock time in microseconds that matches renderTime zero, so startTime + renderTime is
     * when the current position is due.
     */
    long startTime;
    boolean frameRendered;
    public List<MediaDecoder> channels;
    String tag;

    private long longestDuration;
    MediaDecoder longestChannel;
    private String longestChannelName;
    int offsetMode;
    
    FrameListener listener;
    
    ChannelPool(String tag) {
        this.tag = tag;
        this.channels = new ArrayList<MediaDecoder>(7);
        this.offsetMode = 0;

        this.renderTime = 0;
        this.startTime = 0;
        this.frameRendered = false;
    }

    /**
     * A strict comparison keeps the first of equally long channels, and if no channel has a
     * positive duration, longestChannel stays null and the pool reports no format.
     */
    private void recomputeDurations() {
    	this.longestDuration = 0;
    	this.totalDuration = 0;
        this.longestChannel = null;
    	this.longestChannelName = null;
        Iterator<MediaDecoder> it = this.channels.iterator();
        while (it.hasNext()) {
        	MediaDecoder channel = it.next();
        	final long channelDuration = channel.getDuration();
        	this.totalDuration += channelDuration;
        	if (this.longestDuration < channelDuration) {
        		this.longestDuration = channelDuration;
        		this.longestChannel = channel;
        		this.longestChannelName = channel.sourceName;
        	}
        }
        applyOffsets();
    }
    
    private void applyOffsets() {
        long offset = 0;
        
        // Mode 0 puts every channel at position 0, so all of them play in parallel.
        if (this.offsetMode == 0) {
            Iterator<MediaDecoder> it = this.channels.iterator();
            while (it.hasNext()) {
                MediaDecoder channel = it.next();
                channel.setPosition(0);
            }
        } else {
            // Each channel starts at minus the summed durations of the channels before it: with
            // durations of 5 s, 3 s and 2 s the positions are 0, -5 s and -8 s, so they play in
            // list order.
            Iterator<MediaDecoder> it = this.channels.iterator();
            while (it.hasNext()) {
                MediaDecoder channel = it.next();
                channel.setPosition(offset);
                offset -= channel.getDuration();
            }
        }
    }

    @Override
    public final void setState(int state) {
        // Re-anchors the clock so that playback carries on from the current renderTime instead of
        // jumping.
        if (state == 3)
            this.startTime = System.nanoTime() / 1000 - this.renderTime;
    }
    
    @Override
    public final void setSink(FrameListener player) {
        this.listener = player;
    }
    
    public final boolean addChannel(MediaDecoder channel) {
    	boolean added = false;
    	
    	// A channel whose sourceName is already present is refused, and false is returned.
    	if (null == this.findChannel(channel.sourceName)) {
    	    if (this.channels.add(channel)) {
    		recomputeDurations();
    		
    		added = true;
    	    }
    	}
    	
        return added;
    }
    
    public int getChannelCount() {
        return this.channels.size();
    }
    
    public final void setOffsetMode(int mode) {
    	this.offsetMode = mode;
    	applyOffsets();
    }

    @Override
    public boolean rewind(long ts) {
        this.renderTime = ts;
        this.startTime = System.nanoTime() / 1000 - this.renderTime;
        Logger.info(this.tag, "time " + ts + ", render " + this.renderTime + ", start " + this.startTime);
        Iterator<MediaDecoder> it = this.channels.iterator();
        while (it.hasNext()) {
            MediaDecoder track = it.next();
            track.rewind(ts);
        }
        
        return true;
    }

    final boolean drainChannel(MediaDecoder channel) {
        boolean gotFrame = false;
        int count = 0;
        // Stops when output has ended, when the channel refuses data for the current renderTime,
        // or after 59 decode calls, since ++count reaches 60 on the sixtieth check.
        while (!channel.outputDone && channel.canAcceptData(this.renderTime) && ++count < 60) {
            if (channel.decodeFrame(true)) {
                this.frameRendered = true;
                gotFrame = true;
            }
        }
        // A channel counts as live if it gave a frame now or still has output left, even when no
        // frame came this pass.
        return gotFrame || !channel.outputDone;
    }

    /**
     * The pool's length: the longest channel in offset mode 0, the sum of all channels otherwise.
     */
    public long getDuration() {
        return this.offsetMode == 0 ? this.longestDuration : this.totalDuration;
    }

    MediaDecoder findChannel(String name) {
    	MediaDecoder result = null;
    	
        Iterator<MediaDecoder> it = this.channels.iterator();
        while (it.hasNext()) {
        	MediaDecoder channel = it.next();
        	if (channel.sourceName.equals(name)) {
        	    result = channel;
        		break;
        	}
        }
        
        return result;
    }

    @Override
    public final long getPlaybackPosition() {
        return this.renderTime;
    }
    
    final int deleteChannel(String name) {
        Logger.info(this.tag, "deleteChannel " + name);
        // Failures in removal or release are swallowed, so the durations are still recomputed and
        // the remaining count returned.
        try {
        	MediaDecoder channel = this.findChannel(name);
        	if (null != channel) {
        		this.channels.remove(channel);
        		channel.release();
        	}
        } catch (Exception e) {}
        recomputeDurations();

        return this.channels.size();
    }
    
    @Override
    public final long getFrameDelay() {
        return null == this.longestChannel ? 0 : this.longestChannel.getFrameDelay();
    }
    
    @Override
    public final MediaFormat getFormat() {
        return null == this.longestChannel ? null : this.longestChannel.getFormat();
    }

    @Override
    public final boolean isEndOfStream() {
        // Mode 0 ends with the longest channel, and sequential mode ends with the last channel in
        // list order; an empty pool counts as ended.
        if (this.offsetMode == 0) {
            return null == this.longestChannel || this.longestChannel.outputDone;
        } else {
            return this.channels.isEmpty() || this.channels.get(this.channels.size() - 1).outputDone;
        }
    }

    @Override
    public final void signalStop() {
        Logger.info(this.tag, "signalStop");
        if (null != this.listener) {
            // A null buffer with MediaCodec's end-of-stream flag closes the sink's stream.
            this.listener.writeSample(null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
