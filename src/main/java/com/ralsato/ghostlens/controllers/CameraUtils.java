package com.ralsato.ghostlens.controllers;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;

/**
 * Size and profile choices for the camera. Sizes are the driver's, landscape: ratio is width over
 * height, e.g. 1920x1080 is about 1.78.
 */
public final class CameraUtils {
    /**
     * Sizes whose ratio is within this of the wanted one count as the same ratio.
     */
    private static final double RATIO_TOLERANCE = 0.05;
    private static CameraUtils instance;

    public static CameraUtils getInstance() {
        if (instance == null) {
            instance = new CameraUtils();
        }
        return instance;
    }

    private CameraUtils() {
    }

    /**
     * The size of the wanted ratio whose height is closest to size. Without any size of that
     * ratio, the one whose height is closest. For example, size 1080 and ratio 1.78 pick 1920x1080
     * over 1280x720 and over 1440x1080.
     */
    public Camera.Size getOptimalPreviewSize(int size, List<Camera.Size> sizes, double ratio) {
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (Math.abs((double) s.width / s.height - ratio) <= RATIO_TOLERANCE
                    && (best == null || Math.abs(s.height - size) < Math.abs(best.height - size))) {
                best = s;
            }
        }
        if (best == null) {
            for (Camera.Size s : sizes) {
                if (best == null || Math.abs(s.height - size) < Math.abs(best.height - size)) {
                    best = s;
                }
            }
        }
        return best;
    }

    /**
     * The largest size of the wanted ratio, or the largest of all when none has it.
     */
    public Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double ratio) {
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size s : sizes) {
            long area = (long) s.width * s.height;
            if (largest == null || area > (long) largest.width * largest.height) {
                largest = s;
            }
            if (Math.abs((double) s.width / s.height - ratio) <= RATIO_TOLERANCE
                    && (best == null || area > (long) best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * The camera's high-quality recording profile, or null when it has none.
     */
    public CamcorderProfile getCamcorderProfile(int cameraId) {
        if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
            return null;
        }
        return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
    }
}
