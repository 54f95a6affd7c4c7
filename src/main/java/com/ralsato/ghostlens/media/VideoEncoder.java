/*
 * Sets up a video encoder that takes its frames from an input Surface rather than from queued
 * buffers, working with the muxer given to CodecBase.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

final class VideoEncoder extends CodecBase {
    Surface inputSurface;

    VideoEncoder(Muxer muxer, int width, int height) throws IOException {
        super("VideoEncoder", muxer, createFormat(width, height), CodecConfig.getVideoMimeType());

        // The input surface is created before start, as MediaCodec requires for surface input.
        this.inputSurface = this.codec.createInputSurface();
        this.codec.start();
    }

    private static MediaFormat createFormat(int width, int height) {
        int videoBitrate = CodecConfig.getVideoBitrate();

        MediaFormat format = MediaFormat.createVideoFormat(CodecConfig.getVideoMimeType(), width, height);
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        // 30 frames per second, with a key frame every second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        return format;
    }
    
    @Override
    public final int queueSample(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        // Input comes only through inputSurface, so buffer input is refused.
        throw new RuntimeException("Not support function!");
    }
}
