package com.ralsato.ghostlens.hardware;

import android.hardware.Camera;

/**
 * The two directions a camera can face. front tells which one mirrors its picture.
 */
public enum CameraFacing {
    BACK(Camera.CameraInfo.CAMERA_FACING_BACK, false),
    FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT, true);

    private final int facing;
    public final boolean front;

    CameraFacing(int facing, boolean front) {
        this.facing = facing;
        this.front = front;
    }

    /**
     * The id of the first camera facing this way, or -1 when the device has none.
     */
    public int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == this.facing) {
                return id;
            }
        }
        return -1;
    }
}
