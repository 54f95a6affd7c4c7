/*
 * Wraps MediaMuxer in a job queue so that tracks are added and samples written on the queue's own
 * thread. addTrack hands out an index at once, but the real muxer track is added later by a job.
 * The muxer starts only after both tracks are in, and writes that arrive earlier are buffered in
 * pendingWrites and replayed in order. A null buffer closes a track, and flush freezes the writer
 * and blocks until every added track is closed; start launches the queue thread, not MediaMuxer.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public final class MuxerWriter extends JobQueue implements Muxer {
	private MediaMuxer muxer;
	private int trackCount;
	private int addedTrackCount;
	/**
	 * Maps an index from addTrack to its MediaMuxer track id; -1 marks a track that is closed or
	 * could not be added.
	 */
	private int[] trackIds;
	private final int maxTracks;
	
    private final class AddTrackCommand extends Job {
    	private int trackIndex = 0;
    	private MediaFormat format = null;
    	
    	AddTrackCommand(int trackIndex, MediaFormat format) {
            super();

    		this.trackIndex = trackIndex;
    		this.format = format;
    	}
    	
    	@Override
    	public final int runJob(JobQueue queue) {
    		// Once flush has frozen the writer, no track is added and the slot is marked closed.
    		if (frozen) {
                trackIds[this.trackIndex] = -1;
                Logger.error("MuxerThread", "Muxer freezed when trying to add a track!");
            } else {
        		trackIds[this.trackIndex] = muxer.addTrack(format);
        		addedTrackCount++;

                Logger.info("MuxerThread", "trackAdded " + addedTrackCount + ", trackId " + this.trackIndex);
        		// MediaMuxer takes no new track after start, so it starts only when all maxTracks
        		// (2) are in, and then the buffered writes run in arrival order.
        		if (addedTrackCount == maxTracks) {
        			muxer.start();

        			while (!pendingWrites.isEmpty()) {
        				Job job = pendingWrites.removeFirst();
        				job.runJob(queue);
        			}
        		}
    		}
    		
    		return 0;
    	}
    }
    
    private final class SampleWriteCommand extends Job {
        int trackIndex;
        ByteBuffer buffer;
        MediaCodec.BufferInfo bufferInfo;
        BufferCallback callback;

        SampleWriteCommand(int trackIndex, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags,
                BufferCallback callback) {
            super();

            this.trackIndex = trackIndex;
            this.buffer = buffer;
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.bufferInfo.set(offset, size, presentationTimeUs, flags);
            this.callback = callback;
            // A null buffer means end of stream for its track.
            if (null == buffer) {
                this.bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
        }

        @Override
        public final int runJob(JobQueue queue) {
            // The write runs only while the queue's time is below this job's dueTime; otherwise
            // the job does nothing.
            if (queue.time < this.dueTime) {
	            // Before both tracks are added, the write is kept and replayed when the muxer
	            // starts.
	            if (addedTrackCount < maxTracks) {
	                pendingWrites.add(this);
	            } else if (-1 != trackIds[this.trackIndex]) {
	                if (null != this.buffer) {
	                    try {
	                        muxer.writeSampleData(trackIds[this.trackIndex], this.buffer, this.bufferInfo);
	                    } catch (Exception e) {
	                        Logger.error("MuxerThread", "writeSampleData failed!");
	                        FirebaseCrash.report(e);
	                    }
	                    // The callback fires after the attempt, even when writeSampleData threw.
	                    if (null != this.callback) {
	                    	this.callback.onWritten();
	                    }
	                }
	                // End of stream marks the slot closed, so later writes to it are ignored and
	                // FlushWaiter can finish.
	                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.info("MuxerThread", "trackDeleted " + trackIndex + ", trackId " + trackIds[this.trackIndex]);
	                    trackIds[this.trackIndex] = -1;
	                }
	            }
            }
            
            return 0;
        }
    }
    
    private final class FlushWaiter extends Job {
        private boolean done;
        private int retries;

    	FlushWaiter() {
            super();

    		// Bounds the wait: after 200 runs with a track still open, the flush ends anyway with
    		// an error log.
    		this.retries = 200;
    		this.done = false;
    	}

        @Override
        public final synchronized int runJob(JobQueue queue) {
        	this.retries -= 1;
        	if (this.retries < 0) {
                Logger.error("MuxerThread",
                        "waitDone timeout! tracks: [" + trackIds[0] + "][" + trackIds[1] + "]");
        	} else {
        		// Only tracks that were actually added are checked.
        		for (int i = 0 ; i < addedTrackCount ; i++) {
        			if (-1 != trackIds[i]) {
        				// Tracks still open, run again later
        				return -2;
        			}
        		}
        	}
        	this.done = true;
        	
        	// Wakes the caller blocked in awaitDone.
        	notifyAll();
        	
        	return -1;
        }
        
        /**
         * Waits until the job has run to its end; an interrupt or a spurious wake-up resumes waiting.
         */
        synchronized final void awaitDone() {
            while (!this.done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                	continue;
                }
            }
        }
    }
    
    private final LinkedList<Job> pendingWrites = new LinkedList<Job>();
    private volatile boolean frozen = false;
    
    public MuxerWriter(String path) throws IOException {
        this(path, (byte) 0);
    }

    private MuxerWriter(String path, byte ignored) throws IOException {
        super("MuxerThread");

        this.maxTracks = 2;
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.trackIds = new int[this.maxTracks];
        this.trackCount = 0;
        this.addedTrackCount = 0;
    }
    
    @Override
    public final synchronized int addTrack(MediaFormat format) {	
        // The result is an index into trackIds, not a MediaMuxer track id, and -1 means frozen or
        // full; the index is handed out even if enqueue fails.
        int trackIndex = -1;
        
	    if (this.frozen) {
	        Logger.info("MuxerThread", "Muxer freezed!");
	    } else if (this.trackCount >= this.maxTracks || this.muxer == null) {
	        Logger.info("MuxerThread", "Already have maximum tracks!");
	    } else {
	        AddTrackCommand cmd = new AddTrackCommand(this.trackCount, format);
	        if (enqueue(cmd)) {
                super.setState(0);
	        }
	        
	        trackIndex = this.trackCount;
            this.trackCount++;
        }
        
        return trackIndex;
    }
    
    @Override
    public final boolean writeSample(int trackId, ByteBuffer buffer, int offset, int size, long presentationTimeUs,
            int flags, BufferCallback callback) {
        // Refused until the queue thread has added a track, and once frozen, only end-of-stream
        // writes with a null buffer get through.
        if (this.muxer == null || this.addedTrackCount == 0) {
            return false;
        } else if (!this.frozen || null == buffer) {
        	SampleWriteCommand cmd = new SampleWriteCommand(trackId, buffer, offset, size, presentationTimeUs, flags, callback); 
            
            return enqueue(cmd);
        } else {
            return false;
        }
    }
    
    @Override
    public final boolean writeSample(byte[] data, int offset, int size, long presentationTimeUs,
            int flags) {
        return false;
    }
    
    @Override
    public final void flush() {
    	// Freezing first stops new data samples, so the waiter only has to see the open tracks
    	// reach end of stream; if enqueue fails, the call returns without waiting.
    	this.frozen = true;
    	FlushWaiter job = new FlushWaiter();
    	if (enqueue(job)) {
    		job.awaitDone();
    	}
    }

    public final void release() {
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws IllegalStateException if the muxer never started; it is
                // ignored here so that release still runs.
                this.muxer.stop();
            } catch (IllegalStateException e) {
            }
            this.muxer.release();
        }
    }
    
    @Override
    public final synchronized void start() {
        // Starts the queue thread only once, while MediaMuxer itself is started by
        // AddTrackCommand.
        if (!this.running) {
            if (this.muxer == null) {
                throw new RuntimeException("MediaMuxer is not ready!");
            }
            super.start();
        }
    }
}
