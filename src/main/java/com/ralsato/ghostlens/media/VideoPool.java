/*
 * Plays a list of video tracks onto output surfaces and advances the shared clock one frame at a
 * time. createTrack builds and primes a VideoTrack. decodeFrame drains every channel up to
 * renderTime, and if any channel is still live it steps renderTime by 33334 µs, about 1/30 s. When
 * doRender is false it then sleeps until wall time reaches startTime + renderTime; when true, as
 * in export, it runs unpaced. Each VideoTrack reads its size, rotation and duration when created.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

final public class VideoPool extends ChannelPool {
	/**
	 * Primes the track until its first frame, with at most 62 decode attempts. A track that never
	 * yields a frame is still returned. A null source, or any exception, gives null, and a track
	 * that failed while priming is released.
	 */
	public final VideoTrack createTrack(AudioSource source, Surface outputSurface) {
	    VideoTrack video = null;

	    if (null != source) {
            try {
                video = new VideoTrack(source, outputSurface);
                for (int i = 60;; i--) {
                    if (video.decodeFrame(true)) {
                        break;
                    } else if (i < 0) {
                        break;    
                    }
                }
            } catch (Exception e) {
                MessageHelper.postMessage(1, R.string.msg_err_open_video);
                Logger.error(this.tag, "createTrack failed! " + source.getName());
                FirebaseCrash.report(e);
                if (null != video) {
                    video.release();
                }
                video = null;
            }
        }

        return video;
    }

    VideoPool() {
	super("VideoPool");
    }

    @Override
    public final boolean decodeFrame(boolean doRender) {
        // Cleared here so that the result reflects only the frames decoded in this call.
        this.frameRendered = false;

        int videoCount = 0;
        Iterator<MediaDecoder> it;
        if (this.offsetMode == 0) {
            videoCount = 0;
            it = this.channels.iterator();
            while (it.hasNext()) {
                MediaDecoder channel = it.next();
                if (super.drainChannel(channel)) {
                    videoCount++;
                }
            }
        } else {
            videoCount = 0;
            it = this.channels.iterator();
            while (it.hasNext()) {
                if (super.drainChannel(it.next())) {
                    videoCount++;
                }
            }
        }
        
        // The clock moves only while some channel is live, so once all have ended the position
        // stops advancing.
        if (videoCount > 0) {
            this.renderTime += 33334L;
            if (!doRender) {
                long t = System.nanoTime() / 1000;
                long target = this.startTime + this.renderTime;
                // Sleeps in slices of at most 5 ms until within 500 µs of the target: with t =
                // 1,000,000 and a target of 1,012,000 it sleeps 5 ms, 5 ms and then 2 ms.
                while (500 + t < target) {
                    long delay = target - t;
                    if (delay > 5000) {
                        delay = 5000;
                    }
                    try {
                        // Splits the delay in microseconds into whole milliseconds plus the
                        // remaining nanoseconds, as Thread.sleep takes them.
                        Thread.sleep(delay / 1000, (int) (delay % 1000) * 1000);
                    } catch (InterruptedException e) {
                        // Work anyway
                    }
                    t = System.nanoTime() / 1000;
                }
            }
        }
        
        return this.frameRendered;
    }

    /**
     * Positioning the pool itself does nothing; its channels are positioned one by one in
     * applyOffsets.
     */
    @Override
    public final void setPosition(long position) {
    }

    public static final class VideoTrack extends MediaDecoder {
    	/**
    	 * Gives each track's tag a distinct number.
    	 */
    	private static int trackCounter = 0;
    	
    	/**
    	 * True until the track outputs a frame, and again after each rewind; while it holds,
    	 * canAcceptData feeds the track regardless of the clock.
    	 */
    	private boolean frameReady = true;
    	private int frameRate;
    	
    	public int rotation;
        public int width;
        public int height;
        
        VideoTrack(AudioSource source, Surface outputSurface) throws IOException {
            super("VideoTrack_" + trackCounter++, source);

            super.prepare("video", outputSurface);
            
            MediaMetadataRetriever retriever = null;
            this.width = this.format.getInteger(MediaFormat.KEY_WIDTH);
            this.height = this.format.getInteger(MediaFormat.KEY_HEIGHT);
            // Crop bounds are inclusive, hence the +1: a left of 0 and a right of 1919 give a
            // width of 1920.
            if (this.format.containsKey(MediaFormat.KEY_CROP_LEFT)
                    && this.format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                this.width = this.format.getInteger(MediaFormat.KEY_CROP_RIGHT)
                		+ 1 - this.format.getInteger(MediaFormat.KEY_CROP_LEFT);
            }
            if (this.format.containsKey(MediaFormat.KEY_CROP_TOP)
                    && this.format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                this.height = this.format.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                		+ 1 - this.format.getInteger(MediaFormat.KEY_CROP_TOP);
            }
            
            // Defaults to 30 when the format gives no frame rate.
            if (!this.format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            	this.frameRate = 30;
            } else {
            	this.frameRate = this.format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            
            try {
                // The format's rotation is preferred; otherwise the retriever's metadata is read,
                // and rotation stays 0 if it has none.
                if (this.format.containsKey(MediaFormat.KEY_ROTATION)) {
                	this.rotation = this.format.getInteger(MediaFormat.KEY_ROTATION);
                } else {
                	retriever = VideoTrack.createRetriever(source);
                	String value = null == retriever ? null
                			: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                	if (null != value) {
                		this.rotation = Integer.valueOf(value);
                	}
                }
            
                // Make sure we get duration
                if (0 >= this.duration) {
                    if (null == retriever) {
                        retriever = VideoTrack.createRetriever(source);
                    }
                
                    if (null == retriever) {
                        throw new RuntimeException("Can not get duration");
                    }
                
                    this.duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                }
            
                // The codec starts only after size, rotation and duration are known.
                this.codec.start();
            } catch (RuntimeException e) {
                // A failed read or start releases the configured codec.
                release();
                throw e;
            } finally {
                // Released on success and on failure alike.
                if (retriever != null) {
                    retriever.release();
                }
            }
            
            Logger.info(this.tag, "MediaDecoder started! "
				+ this.sourceName
				+ ", Video size " + this.width + "x" + this.height
				+ ", rotation " + this.rotation);
        }
        
        /**
         * Gives null instead of throwing when the retriever cannot be created or the source cannot
         * be set, and releases any half-made retriever.
         */
        private static MediaMetadataRetriever createRetriever(AudioSource source) throws IOException {
        	MediaMetadataRetriever retriever = null;
        	try {
        		retriever = new MediaMetadataRetriever();
        		source.setDataSource(retriever);
        	} catch (Exception e) {
        		Logger.error("VideoTrack", "Create MediaMetadataRetriever failed! " + e.toString());
        		if (null != retriever) {
        			retriever.release();
        		}
        		retriever = null;
        	}
        	
        	return retriever;
        }

        @Override
        protected final void renderOutput(int index,ByteBuffer[] outputBuffer, boolean render) {
            // With render true the buffer goes to the output surface; either way, frameReady is
            // cleared.
            this.codec.releaseOutputBuffer(index, render);
            this.frameReady = false;
        }
        
        @Override
        public final boolean rewind(long ts) {
            boolean success = false;
            
            if (super.rewind(ts)) {
                // After a successful rewind the track is fed again at once, without waiting for
                // the clock.
                this.frameReady = true;
                success = true;
            }
            
            return success;
        }

        @Override
        final boolean canAcceptData(long renderTime) {
            final long ts = getPlaybackPosition();

            // A track ahead of the pool clock waits until renderTime reaches its position.
            return frameReady || renderTime >= ts;
        }
    }
}
