package com.ralsato.ghostlens.media;

import android.media.MediaFormat;

/**
 * The encoders' settings: the audio encoder makes AAC at 128 kbit/s, the video encoder AVC at
 * 4 Mbit/s.
 */
final class CodecConfig {
    private CodecConfig() {
    }

    static String getMimeType() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    static int getBitrate() {
        return 128000;
    }

    static String getVideoMimeType() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    static int getVideoBitrate() {
        return 4000000;
    }
}
