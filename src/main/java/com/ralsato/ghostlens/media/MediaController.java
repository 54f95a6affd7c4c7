/*
 * Owns a single pair of playback controllers, one driving the audio pool into an AudioSink and one
 * driving the video pool, and passes seek and pause calls to them. exportVideo reuses the same
 * pools: it swaps the audio sink for an encoder, renders video into a surface encoder on the
 * calling thread, and muxes both into one file. Afterwards it restores the preview sink and
 * rewinds. Changes to a pool's channels or background track are wrapped in Job objects so that
 * they run on a controller's queue.
 */
package com.ralsato.ghostlens.media;

import android.view.Surface;

import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

public final class MediaController {
    private static MediaController instance;
    
    public VideoPool videoPool;
    public PlaybackController videoThread = null;
    
    public AudioPool audioPlayer;
    public PlaybackController audioThread = null;

    private AudioSink renderQueue = null;

    public int generation = 0;
    
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static MediaController getInstance() {
    	if (instance == null) {
    		instance = new MediaController();
    	}
    	
    	return instance;
    }
    
    /**
     * During preview, audio output goes to renderQueue; exportVideo swaps it for the audio encoder
     * and back again.
     */
    private MediaController() {
    	renderQueue = new AudioSink();
    	
    	audioPlayer = new AudioPool();
    	audioPlayer.setSink(renderQueue);
    	audioThread = new PlaybackController("AuidoDecoderThread", audioPlayer);
    	
   		videoPool = new VideoPool();
    	videoThread = new PlaybackController("VideoDecoderThread", videoPool);
    }
    
    public final void seekTo(long time, SeekCallback callback) {
        Logger.debug("MediaController", "seek");
        // Only the video seek carries the callback; the audio seek has none.
        audioThread.seek(time, null);
        videoThread.seek(time, callback);
    }
    
    public interface PlaybackListener {
        boolean isCancelled();

        void onSurface(Surface surface);
        
        void onProgress(long currentPosition, long duration);
        
        void onFinished();
    }
    
    public final void setBackgroundAudio(AudioSource source) {
        Logger.debug("MediaController", "setBkgndAudio " + (null == source ? "null" : source.getName()));
        // The swap runs as a job on the audio thread, so the track is replaced there and not on
        // the caller's thread.
        audioThread.enqueue(new SetBackgroundAudioCommand(source));
    }

    public final void setVolume(String name, int volume) {
    	audioPlayer.setVolume(name, volume);
    }
    
    public final void exportVideo(String sOutputFile, int width, int height, PlaybackListener listener) {
        MuxerWriter muxer = null;
        AudioEncoder audioEncoder = null;
        VideoEncoder videoEncoder = null;
        File outputFile = null;
        // Set once the muxer and the encoders are made and started; a file left before that is
        // broken.
        boolean started = false;
        Logger.debug("MediaController", "export");
        // Pauses both threads and rewinds them to 0, so the export starts from the beginning.
        reset();

        // Export length comes from getDuration. That is the longest channel in offset mode 0,
        // and the sum of all channels otherwise.
        final long duration = videoPool.getDuration();

        try {
            outputFile = new File(sOutputFile);
            muxer = new MuxerWriter(outputFile.getAbsolutePath());

            audioEncoder = new AudioEncoder(muxer);
            videoEncoder = new VideoEncoder(muxer, width, height);
            // From here on, decoded audio goes to the encoder instead of the preview sink.
            audioThread.setSink(audioEncoder);
            muxer.start();
            started = true;

            // The listener gets the encoder's input surface, so the frames the video pool renders
            // land in the encoder.
            listener.onSurface(videoEncoder.inputSurface);
            // Audio plays on its own thread up to the export duration while this loop decodes
            // video on the caller's thread.
            audioThread.playUntil(true, duration);
            while (!videoPool.isEndOfStream() && !listener.isCancelled()) {
            	videoPool.decodeFrame(true);
                final long playbackTime = videoPool.getPlaybackPosition();
                // Drains the video encoder after each frame, passing whether the pool has reached
                // its end.
                videoEncoder.drain(videoPool.isEndOfStream());
                listener.onProgress(playbackTime, duration);
            }
        } catch (Exception e) {
            Logger.error("MediaController", "Export failed! " + sOutputFile);
            FirebaseCrash.report(e);
        } finally {
            // An export whose setup failed deletes its broken file as a cancelled one does.
            if (!started || listener.isCancelled()) {
                audioThread.pause();
                try {
                    outputFile.delete();
                } catch (Exception e) {
                }
            } else {
                // Waits for the audio thread to finish, checking 1001 times at 10 ms intervals,
                // about 10 s in all, before releasing it.
                int count = 1000;
                while (audioThread.isPlaying() && count >= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    count -= 1;
                }
            }
            audioThread.release();
            audioThread.setSink(null);
            if (null != videoEncoder) {
                // The video encoder gets end of stream before the muxer is flushed, and the flush
                // waits for its tracks to close.
                videoEncoder.signalEndOfStream();
            }
            if (null != muxer) {
                try {
                    muxer.stop();
                    muxer.flush();
                    muxer.release();
                } catch (Exception e) {
                }
            }
            if (null != videoEncoder) {
                try {
                    videoEncoder.release();
                } catch (Exception e) {
                }
            }
            if (null != audioEncoder) {
                try {
                    audioEncoder.release();
                } catch (Exception e) {
                }
            }
            
            try {
                listener.onFinished();
            } catch (Exception e) {
            }

            // Restores preview: audio goes back to the sink, and both threads return to 0.
            audioThread.setSink(renderQueue);
            audioThread.seek(0, null);
            videoThread.seek(0, null);
        }
    }
    
    public final void setMute(String name, boolean mute) {
    	audioPlayer.setMute(name, mute);
    }
    
    public final boolean isMute(String name) {
    	return audioPlayer.isMute(name);
    }
    
    /**
     * Pauses and rewinds both threads, then also stops the video thread.
     */
    public final void reset() {
        audioThread.pause();
        audioThread.seek(0, null);
        videoThread.pause();
        videoThread.seek(0, null);
        videoThread.stop();
    }

    public final void playNextFrame() {
        Logger.debug("MediaController", "playNextFrame");
        videoThread.stop();
    }

    public final void pause() {
        Logger.debug("MediaController", "pause");
    	videoThread.pause();
    	audioThread.pause();
    }
    
    public static final class DeleteChannelCommand extends Job {
        private ChannelPool channel;
        private String channelName;
        
        public DeleteChannelCommand(ChannelPool channel, String name) {
            super();
            
            this.channel = channel;
            this.channelName = name;
        }
        
        @Override
        public final int runJob(JobQueue queue) {
            channel.deleteChannel(channelName);
            
            return 0;
        }
    }
    
    private final class SetBackgroundAudioCommand extends Job {
    	private AudioSource audioSource;
    	
    	SetBackgroundAudioCommand(AudioSource audio) {
    		super();
    		
    		this.audioSource = audio;
    	}
    	
    	@Override
    	public final int runJob(JobQueue queue) {
    		AudioPool pool = audioPlayer;
    		AudioSource source = audioSource;
    		// Any previous background track is released before being replaced, and a null source
    		// just clears it.
    		if (pool.track != null) {
    			pool.track.release();
    		}
    		if (source == null) {
    			pool.track = null;
    		} else {
    			pool.track = pool.createTrack(source);
    			if (pool.track == null) {
    				// Event 2 is posted when createTrack gives null, and event 1 carries the new
    				// track's duration.
    				MessageHelper.postEvent(2, null);
    			} else {
    				// Start the new track at the current playback position
    				if (pool.longestChannel == null) {
    					pool.track.rewind(0L);
    				} else {
    					pool.track.rewind(pool.longestChannel.getPlaybackPosition());
    				}
    				MessageHelper.postEvent(1, pool.track.getDuration());
    			}
    		}
    		
    		return 0;
    	}
    }
}
