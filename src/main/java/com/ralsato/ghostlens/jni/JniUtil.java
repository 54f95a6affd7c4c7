package com.ralsato.ghostlens.jni;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The audio mixer of AudioPool, written in Java as no native build is kept. Each track converts
 * the PCM it is given to the mix format, AudioSink's 48000 Hz stereo 16-bit: a mono sample goes to
 * both sides, channels past the second are left out, and another sample rate is resampled by
 * linear interpolation (one input frame is held back for it). Lengths are in mix-format bytes.
 */
public final class JniUtil {
    private static final int MIX_RATE = 48000;

    private static final class Track {
        final int sampleRate;
        final int encoding;
        final int channelCount;
        int volume = 100;
        boolean mute = false;

        /**
         * Converted samples, left and right interleaved.
         */
        short[] data = new short[8192];
        int length = 0;

        /**
         * Where the next output frame falls after the held-back input frame, in input frames.
         */
        double phase = 0;
        boolean hasPrevious = false;
        int previousLeft;
        int previousRight;

        Track(int sampleRate, int encoding, int channelCount) {
            this.sampleRate = sampleRate;
            this.encoding = encoding;
            this.channelCount = channelCount;
        }

        void put(int left, int right) {
            if (MIX_RATE == this.sampleRate) {
                append(left, right);
                return;
            }
            if (this.hasPrevious) {
                for (; this.phase < 1.0; this.phase += (double) this.sampleRate / MIX_RATE) {
                    append(this.previousLeft + (int) ((left - this.previousLeft) * this.phase),
                            this.previousRight + (int) ((right - this.previousRight) * this.phase));
                }
                this.phase -= 1.0;
            }
            this.previousLeft = left;
            this.previousRight = right;
            this.hasPrevious = true;
        }

        void append(int left, int right) {
            if (this.length + 2 > this.data.length) {
                short[] grown = new short[2 * this.data.length];
                System.arraycopy(this.data, 0, grown, 0, this.length);
                this.data = grown;
            }
            this.data[this.length++] = (short) left;
            this.data[this.length++] = (short) right;
        }

        void consume(int count) {
            System.arraycopy(this.data, count, this.data, 0, this.length - count);
            this.length -= count;
        }
    }

    private static final HashMap<Integer, Track> tracks = new HashMap<Integer, Track>();
    private static int nextId = 1;

    private JniUtil() {
    }

    public static synchronized int audioAddTrack(int sampleRate, int encoding, int channelCount) {
        int id = nextId++;
        tracks.put(id, new Track(sampleRate, encoding, channelCount));
        return id;
    }

    public static synchronized void audioDelTrack(int id) {
        tracks.remove(id);
    }

    /**
     * Buffers size bytes of the track's PCM from offset in the buffer (little-endian, whole frames
     * only); the buffer's position is left as it is.
     */
    public static synchronized void audioBufferData(int id, ByteBuffer buffer, int offset, int size) {
        Track track = tracks.get(id);
        if (null == track) {
            return;
        }
        int bytes = AudioFormat.ENCODING_PCM_8BIT == track.encoding ? 1
                : AudioFormat.ENCODING_PCM_FLOAT == track.encoding ? 4 : 2;
        int frameSize = bytes * track.channelCount;
        for (int i = offset; i + frameSize <= offset + size; i += frameSize) {
            int left = sample(buffer, i, track.encoding);
            track.put(left, track.channelCount > 1 ? sample(buffer, i + bytes, track.encoding) : left);
        }
    }

    private static int sample(ByteBuffer buffer, int i, int encoding) {
        if (AudioFormat.ENCODING_PCM_8BIT == encoding) {
            return ((buffer.get(i) & 0xff) - 128) << 8;
        } else if (AudioFormat.ENCODING_PCM_FLOAT == encoding) {
            int bits = (buffer.get(i) & 0xff) | (buffer.get(i + 1) & 0xff) << 8
                    | (buffer.get(i + 2) & 0xff) << 16 | buffer.get(i + 3) << 24;
            return clip((int) (Float.intBitsToFloat(bits) * Short.MAX_VALUE));
        }
        return (short) ((buffer.get(i) & 0xff) | buffer.get(i + 1) << 8);
    }

    private static int clip(int value) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    public static synchronized int audioDataLength(int id) {
        Track track = tracks.get(id);
        return null == track ? 0 : 2 * track.length;
    }

    /**
     * Volume in percent, 100 as added.
     */
    public static synchronized void audioSetVolume(int id, int volume) {
        Track track = tracks.get(id);
        if (null != track) {
            track.volume = volume;
        }
    }

    public static synchronized int audioGetVolume(int id) {
        Track track = tracks.get(id);
        return null == track ? 0 : track.volume;
    }

    /**
     * A muted track keeps being consumed in step with the others but is not heard.
     */
    public static synchronized void audioSetMute(int id, boolean mute) {
        Track track = tracks.get(id);
        if (null != track) {
            track.mute = mute;
        }
    }

    public static synchronized boolean audioGetMute(int id) {
        Track track = tracks.get(id);
        return null != track && track.mute;
    }

    /**
     * Mixes up to size bytes into out and returns how many: as much as every track holding data
     * has, so the tracks stay in step; a track with nothing buffered is left out. Each sample is
     * scaled by its track's volume, and the sum is clipped to 16 bits.
     */
    public static synchronized int audioMix(byte[] out, int size) {
        int count = size / 4 * 2;
        boolean any = false;
        for (Track track : tracks.values()) {
            if (track.length > 0) {
                count = Math.min(count, track.length);
                any = true;
            }
        }
        if (!any) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            int sum = 0;
            for (Track track : tracks.values()) {
                if (track.length > 0 && !track.mute) {
                    sum += track.data[i] * track.volume / 100;
                }
            }
            sum = clip(sum);
            out[2 * i] = (byte) sum;
            out[2 * i + 1] = (byte) (sum >> 8);
        }
        for (Track track : tracks.values()) {
            if (track.length > 0) {
                track.consume(count);
            }
        }
        return 2 * count;
    }
}
