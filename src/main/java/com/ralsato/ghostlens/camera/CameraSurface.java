/*
 * Hosts a camera preview SurfaceView with a transparent overlay View above it that draws an
 * animated focus frame where the user tapped. The surface callbacks drive the camera lifecycle:
 * surfaceCreated opens the camera, surfaceChanged records the size and runs configureCamera
 * followed by startPreview, and surfaceDestroyed releases it. configureCamera chooses sizes, flash
 * and focus modes and the display rotation, and builds a matrix between camera focus coordinates
 * (-1000..1000) and view pixels, which focusAt inverts to turn a tap into a focus area. For video,
 * startRecording prepares a MediaRecorder on the unlocked camera, and stopRecording and
 * releaseRecorder hand the camera back by locking it.
 */
package com.ralsato.ghostlens.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsato.ghostlens.hardware.CameraFacing;
import com.ralsato.ghostlens.controllers.CameraUtils;
import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.util.CameraSettings;
import com.ralsato.ghostlens.util.DebugLog;
import com.ralsato.ghostlens.util.DimenUtils;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.media.ImageManager;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSurface extends FrameLayout implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private View overlayView;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Null whenever no camera is open; releaseCamera always resets it, so every user checks it
     * first.
     */
    public Camera camera = null;
    /**
     * Guards startPreview and stopPreview so each runs only once per preview session.
     */
    public boolean previewing = false;
    public CameraFacing cameraType = CameraFacing.BACK;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * A negative id means the requested facing has no camera; openCamera and surfaceCreated skip
     * opening in that case.
     */
    private int cameraId = 0;
    private boolean useFrontCamera = false;
    private boolean fixedFocus = false;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private int cameraOrientation;
    private int displayRotation;
    private Handler handler;
    private Runnable focusRunnable;
    /**
     * Focus frame states: IN_PROGRESS while autoFocus is pending, FOCUSED or UNFOCUSED once the
     * callback reports, and IDLE, in which the overlay draws nothing.
     */
    private static final int FOCUS_MODE_FOCUSED = 1;
    private static final int FOCUS_MODE_UNFOCUSED = 2;
    private static final int FOCUS_MODE_IDLE = 3;
    private static final int FOCUS_MODE_IN_PROGRESS = 0;
    private int focusState = FOCUS_MODE_IDLE;
    private long focusStartTime;
    private Paint focusPaint = new Paint();
    private int touchX;
    private int touchY;
    /**
     * Maps camera area coordinates to view pixels; inverseMatrix maps the other way and is rebuilt
     * with it in configureCamera.
     */
    private Matrix matrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    private long focusEndTime;
    public boolean videoMode = false;
    public boolean recording = false;
    private List<String> supportedFocusModes = null;
    private List<String> supportedFlashModes = null;
    public MediaRecorder recorder;
    private String videoPath;

    /**
     * Passes the JPEG bytes and whether the front camera took them to ImageManager.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        @SuppressLint("NewApi")
        public final void onPictureTaken(byte[] data, Camera camera) {
            ImageManager.getInstance().handlePicture(data, useFrontCamera, 1);
        }
    };

    public CameraSurface(Context context) {
        this(context, null);
    }

    public CameraSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.surfaceView = new SurfaceView(getContext());
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);

        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.useFrontCamera = false;
        // The layout editor has no camera hardware, so the facing lookup is skipped there.
        if (this.isInEditMode()) {
            this.cameraId = 0;
        } else {
            this.cameraId = CameraFacing.BACK.getCameraId();
            // With no back camera, falls back to the front one and marks the view as front-facing
            // so flash is skipped and the matrix is mirrored.
            if (this.cameraId < 0) {
                this.cameraId = CameraFacing.FRONT.getCameraId();
                this.cameraType = CameraFacing.FRONT;
                this.useFrontCamera = true;
            } else {
                this.cameraType = CameraFacing.BACK;
            }
        }

        // The preview goes in at index 0 and the overlay at 1, so the focus frame is drawn on top
        // of the preview.
        this.addView(this.surfaceView, 0);

        this.overlayView = new View(this.getContext()) {
            @Override
            public final void onDraw(Canvas canvas) {
                if (FOCUS_MODE_IDLE != focusState) {
                    // Focus frame pulses from the origin radius to the larger one and back within 500 ms.
                    float density = getContext().getResources().getDisplayMetrics().density;
                    long passed = System.currentTimeMillis() - focusStartTime;
                    float originRadius = 40 * density + 0.5f;
                    float tempRadius = 45 * density + 0.5f;
                    float radius = originRadius;
                    float k = 1.0f;
                    // The radius grows from 40dp to 45dp over the first 250 ms and shrinks back by
                    // 500 ms. For example, passed=125 gives k=0.25, doubled to 0.5, so the radius
                    // is 42.5dp. Any passed of 500 or more clamps k to 1, which gives the 40dp
                    // radius again. A non-positive passed keeps the origin radius.
                    if (passed > 0) {
                        k = (float)passed / 500;
                        if (k > 1.0f) {
                            k = 1.0f;
                        }
                        if (k < 0.5f) {
                            k = k * 2;
                            radius = (1 - k) * originRadius + k * tempRadius;
                        } else {
                            k = (k - 0.5f) * 2;
                            radius = k * originRadius + (1 - k) * tempRadius;
                        }
                    }
                    int r = (int)radius;
                    // Green marks a successful focus, red a failed one, and white one still in
                    // progress.
                    if (FOCUS_MODE_FOCUSED == focusState) {
                        focusPaint.setColor(Color.rgb(0x14, 0xE7, 0x15));
                    } else if (FOCUS_MODE_UNFOCUSED == focusState) {
                        focusPaint.setColor(Color.rgb(0xF4, 0x43, 0x36));
                    } else {
                        focusPaint.setColor(Color.WHITE);
                    }
                    focusPaint.setStyle(Paint.Style.STROKE);
                    focusPaint.setStrokeWidth(DimenUtils.dpToPx(1));
                    int x = touchX;
                    int y = touchY;
                    // The eight segments draw corner brackets: each side of the square of
                    // half-size r keeps only its outer quarters, leaving the middle half open.
                    canvas.drawLine(x - r, y - r, x - 0.5f * r, y - r, focusPaint);
                    canvas.drawLine(x + 0.5f * r, y - r, x + r, y - r, focusPaint);
                    canvas.drawLine(x - r, y + r, x - 0.5f * r, y + r, focusPaint);
                    canvas.drawLine(x + 0.5f * r, y + r, x + r, y + r, focusPaint);
                    canvas.drawLine(x - r, y - r, x - r, y - 0.5f * r, focusPaint);
                    canvas.drawLine(x - r, y + 0.5f * r, x - r, y + r, focusPaint);
                    canvas.drawLine(x + r, y - r, x + r, y - 0.5f * r, focusPaint);
                    canvas.drawLine(x + r, y + 0.5f * r, x + r, y + r, focusPaint);
                }
            }
        };

        this.addView(this.overlayView, 1);

        // Created on the constructing thread; it posts the focus animation runnable.
        this.handler = new Handler();
    }

    /**
     * Tries the requested mode, then AUTO, then the first supported mode, and leaves the mode
     * unchanged if the list is empty. It needs supportedFocusModes, which configureCamera fills.
     */
    private void chooseFocusMode(Camera.Parameters parameters, String focusMode) {
        if (supportedFocusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        } else {
            if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) &&
                    supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (!supportedFocusModes.isEmpty()) {
                parameters.setFocusMode(supportedFocusModes.get(0));
            }
        }
    }

    private void logError(Exception e, String message) {
        Logger.error("CAM", message);
        Logger.error("CAM", "cameraType " + cameraType.toString());
        FirebaseCrash.report(e);
    }

    /**
     * Finds the device's natural orientation. A landscape configuration at rotation 0 or 180, or a
     * portrait configuration at rotation 90 or 270, means the natural orientation is landscape.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Gives the rotation for saved images and video. On a portrait-natural device it is the sensor
     * orientation, for example 90 stays 90. On a landscape-natural device 90 is added for back
     * cameras and 270 for front ones, so a sensor at 0 gives 90 and 270 respectively.
     */
    private int getImageVideoRotation() {
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.cameraId, info);

        degrees = info.orientation;
        if (getDeviceDefaultOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees += 270;
                degrees %= 360;
            } else {
                degrees += 90;
                degrees %= 360;
            }
        }
        return degrees;
    }

    /**
     * Returns null after logging and showing an error, so every caller must check for null.
     */
    private Camera.Parameters getParameters() {
        Camera.Parameters params = null;
        try {
            params = this.camera.getParameters();
        } catch (Exception e) {
            this.logError(e, "camera.getParameters() failed!");
            MessageHelper.showError(1, R.string.msg_err_get_camera_parameter);
        }
        return params;
    }

    private void configureCamera() {
        // Needs an open camera and a known surface size; surfaceChanged calls it again once the
        // size arrives.
        if (this.camera == null || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            // Nothing to do if surface is not ready
            return;
        }
        Camera.Parameters params = this.getParameters();
        if (params == null) {
            return;
        }

        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        this.supportedFocusModes = params.getSupportedFocusModes();
        this.supportedFlashModes = params.getSupportedFlashModes();

        CameraSettings settings = new CameraSettings();
        // Flash is only set for back-camera stills. A saved mode the camera lacks is replaced by
        // the first supported one, which is also saved to the settings.
        if (!this.useFrontCamera && !this.videoMode && this.supportedFlashModes != null) {
            String flashMode = settings.getFlashMode();
            if (supportedFlashModes.contains(flashMode)) {
                params.setFlashMode(flashMode);
            } else if (!supportedFlashModes.isEmpty()) {
                params.setFlashMode(supportedFlashModes.get(0));
                settings.setFlashMode(supportedFlashModes.get(0));
                settings.save();
            }
        }

        int rotation = this.getImageVideoRotation();
        int width = this.surfaceWidth;
        int height = this.surfaceHeight;

        // Picks the aspect ratio from the rotated frame. For a 1080x1920 surface at rotation 90
        // the ratio is 1920/1080≈1.78 and the width 1080 is passed. At rotation 0 it is
        // 1080/1920=0.5625 and the height is passed.
        if (90 == rotation || (270 == rotation)) {
            double touchPreviewRatio = ((double) height) / width;
            previewSize = CameraUtils.getInstance().getOptimalPreviewSize(width, supportedPreviewSizes, touchPreviewRatio);
            pictureSize = CameraUtils.getInstance().getOptimalPictureSize(supportedPictureSizes, touchPreviewRatio);
        } else {
            double touchPreviewRatio = ((double) width) / height;
            previewSize = CameraUtils.getInstance().getOptimalPreviewSize(height, supportedPreviewSizes, touchPreviewRatio);
            pictureSize = CameraUtils.getInstance().getOptimalPictureSize(supportedPictureSizes, touchPreviewRatio);
        }

        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPictureSize(pictureSize.width, pictureSize.height);

        // Camera rotation.
        params.setRotation(rotation);

        // Enforce portrait.
        params.set("orientation", "portrait");

        // Fixed focus is only applied when the driver lists it; otherwise a continuous mode for
        // the current video or picture mode is chosen, with chooseFocusMode's fallbacks.
        this.fixedFocus = settings.isFixedFocus();
        if (fixedFocus && this.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        } else {
            chooseFocusMode(params, this.videoMode ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO :
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(settings.isAutoExposureLock());
        }

        if (params.isAutoWhiteBalanceLockSupported()) {
            params.setAutoWhiteBalanceLock(settings.isAutoWhiteBalanceLock());
        }

        // Failures here are logged and not thrown, so display orientation is still set afterwards.
        this.setCameraParameters(params);

        //set display orientation
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraOrientation = info.orientation;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenRotation = wm.getDefaultDisplay().getRotation();
        int screenRotationDegree = 0;
        // Converts the screen rotation constant to degrees; any other value leaves 0.
        switch (screenRotation) {
            case Surface.ROTATION_0:
                screenRotationDegree = 0;
                break;
            case Surface.ROTATION_90:
                screenRotationDegree = 90;
                break;
            case Surface.ROTATION_180:
                screenRotationDegree = 180;
                break;
            case Surface.ROTATION_270:
                screenRotationDegree = 270;
                break;
        }
        int displayRotation;
        // Front cameras are mirrored, so the angles are added and then negated. For example,
        // orientation 270 at screen 90 gives (270+90)%360=0. A back camera at 90 gives 90 at
        // screen 0 and 0 at screen 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayRotation = (info.orientation + screenRotationDegree) % 360;
            displayRotation = (360 - displayRotation) % 360;  // compensate the mirror
        } else {  // back-facing
            displayRotation = (info.orientation - screenRotationDegree + 360) % 360;
        }
        this.displayRotation = displayRotation;
        try {
            this.camera.setDisplayOrientation(displayRotation);
        } catch (RuntimeException e) {
            Logger.error("CAM", "setDisplayOrientation(" + displayRotation + ") failed!");
            FirebaseCrash.report(e);
        }

        // Mirrors for the front camera, rotates by the display rotation, scales 2000 camera units
        // to the surface size and moves the origin to the center. For a 1000x2000 back-camera
        // surface at rotation 0, camera point (1000,1000) maps to (1000,2000), the bottom-right
        // corner.
        matrix.reset();
        matrix.setScale(this.useFrontCamera ? -1 : 1, 1);
        matrix.postRotate(displayRotation);
        matrix.postScale(surfaceWidth / 2000f, surfaceHeight / 2000f);
        matrix.postTranslate(surfaceWidth / 2f, surfaceHeight / 2f);
        matrix.invert(inverseMatrix);
    }

    /**
     * Stops the preview first, which also clears the focus animation. The field is cleared even
     * when release throws.
     */
    private void releaseCamera() {
        Logger.info("CAM", "releaseCamera cameraType " + cameraType);
        if (this.camera != null) {
            this.stopPreview();
            try {
                this.camera.release();
            } catch (Exception e) {
                this.logError(e, "Camera release failed!");
            }
            this.camera = null;
        }
    }

    private void setCameraParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            logError(e, "camera.setParameters failed!");
        }
    }

    /**
     * previewing only becomes true if the driver call succeeds; errors are printed and not
     * rethrown.
     */
    public final void startPreview() {
        if (!this.previewing && this.camera != null) {
            try {
                camera.startPreview();
                this.previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setPreviewVisibility(int visibility) {
        if (this.surfaceView != null) {
            this.surfaceView.setVisibility(visibility);
        }

        if (this.overlayView != null) {
            this.overlayView.setVisibility(visibility);
        }
    }

    /**
     * Does nothing while recording or when the facing has no camera. If opening fails the camera
     * is released, so configureCamera and startPreview then return without effect.
     */
    public final void openCamera(CameraFacing facing) {
        if (!this.recording) {
            int newCameraId = facing.getCameraId();
            if (newCameraId >= 0) {
                this.releaseCamera();
                cameraId = newCameraId;
                cameraType = facing;
                useFrontCamera = facing.front;
                try {
                    this.camera = Camera.open(this.cameraId);
                    this.camera.setPreviewDisplay(this.surfaceHolder);
                } catch (IOException | RuntimeException e) {
                    this.logError(e, "Open camera failed!");
                    this.releaseCamera();
                    MessageHelper.showError(R.string.msg_err_open_camera);
                }
                this.configureCamera();
                this.startPreview();
            }
        }
    }

    /**
     * Returns false when a tap cannot focus: no camera, fixed focus, no preview, no AUTO mode or
     * no focus areas. On true the frame animation has started.
     */
    public final boolean focusAt(float touchX, float touchY) {
        if (this.camera == null || this.fixedFocus || !this.previewing) {
            return false;
        }

        if (this.supportedFocusModes == null ||
                !this.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return false;
        }

        Camera.Parameters parameters = this.getParameters();
        if (parameters == null) {
            return false;
        }
        if (parameters.getMaxNumFocusAreas() == 0) {
            return false;
        }

        // The overlay draws at the raw touch pixels, while the focus area uses the mapped camera
        // coordinates.
        this.touchX = (int)touchX;
        this.touchY = (int)touchY;
        float[] src = {touchX, touchY};
        this.inverseMatrix.mapPoints(src);
        // Builds a 100-unit square around the mapped point and shifts it, without shrinking, to
        // stay inside -1000..1000. For example, a mapped x of -980 gives left -1030, which becomes
        // left -1000 and right -900.
        Rect focusRect = new Rect((int)src[0] - 50, (int)src[1] - 50,
                (int)src[0] + 50, (int)src[1] + 50);
        if (focusRect.left < -1000) {
            focusRect.left = -1000;
            focusRect.right = focusRect.left + 100;
        } else if (focusRect.right > 1000) {
            focusRect.right = 1000;
            focusRect.left = focusRect.right - 100;
        }
        if (focusRect.top < -1000) {
            focusRect.top = -1000;
            focusRect.bottom = focusRect.top + 100;
        } else if (focusRect.bottom > 1000) {
            focusRect.bottom = 1000;
            focusRect.top = focusRect.bottom - 100;
        }
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        // Weight 500 sits within the allowed 1..1000 range; the same single area is used for
        // metering when supported.
        areas.add(new Camera.Area(focusRect, 500));
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        parameters.setFocusAreas(areas);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        Logger.info("CAM", "Set focusArea " + focusRect.toShortString() + ", focusMode " +
                Camera.Parameters.FOCUS_MODE_AUTO);
        this.setCameraParameters(parameters);

        // Cancels any pending focus so that the new one replaces it.
        camera.cancelAutoFocus();
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public final void onAutoFocus(boolean success,
                                              Camera camera) {
                    // The state is only updated while still IN_PROGRESS, so a reset to IDLE by
                    // stopPreview is not overwritten by a late callback.
                    if (focusState == FOCUS_MODE_IN_PROGRESS) {
                        focusState = success ? FOCUS_MODE_FOCUSED : FOCUS_MODE_UNFOCUSED;
                        focusEndTime = System.currentTimeMillis();
                    }
                }
            });
        } catch (RuntimeException e) {
            this.logError(e, "camera.autoFocus() failed!");
            return false;
        }
        // Reached only if autoFocus was accepted; on an exception the method returns false with no
        // animation.
        this.focusState = FOCUS_MODE_IN_PROGRESS;
        this.focusStartTime = System.currentTimeMillis();
        // Created once and reused until stopPreview drops it. While focus is pending it reposts
        // every 16 ms to animate. After the result it keeps the frame for about a second past
        // focusEndTime and then goes IDLE. Each run invalidates the overlay so it redraws or
        // clears.
        if (this.focusRunnable == null) {
            this.focusRunnable = new Runnable() {
                @Override
                public final void run() {
                    if (focusState == FOCUS_MODE_IN_PROGRESS) {
                        handler.postDelayed(focusRunnable, 16);
                    } else if (FOCUS_MODE_IDLE != focusState) {
                        if (focusEndTime + 1000 < System.currentTimeMillis()) {
                            focusState = FOCUS_MODE_IDLE;
                        } else {
                            handler.postDelayed(focusRunnable, 1000);
                        }
                    }

                    overlayView.invalidate();
                }
            };
        }
        this.handler.postDelayed(this.focusRunnable, 16);
        this.overlayView.invalidate();
        return true;
    }

    /**
     * Unlocks the open camera and hands it to the recorder. Returns false if there is no profile
     * or prepare fails, with the recorder released and the camera locked again. It neither starts
     * the recorder nor sets recording.
     */
    public final boolean startRecording(String videoDir, int maxDuration) {
        this.recorder = new MediaRecorder();
        this.videoPath = videoDir;
        // MediaRecorder can only use an unlocked camera; releaseRecorder locks it again. Needs an
        // open camera.
        this.camera.unlock();
        this.recorder.setCamera(this.camera);
        try {
            this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public final void onInfo(MediaRecorder recorder, int what, int extra) {
                    // Event 1 is posted when the duration or file size limit is reached.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        DebugLog.log("CAM", "MediaRecorder got info " + what);
                        MessageHelper.postEvent(1, null);
                    }
                }
            });

            CamcorderProfile profile = CameraUtils.getInstance().getCamcorderProfile(this.cameraId);
            if (profile == null) {
                this.releaseRecorder();
                return false;
            }

            // MediaRecorder requires the sources before setProfile, and the profile and output
            // file before prepare.
            this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            this.recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            this.recorder.setProfile(profile);
            this.recorder.setOutputFile(videoDir);
            this.recorder.setMaxDuration(maxDuration * 10000);
            // Uses the sensor orientation read in configureCamera, so the camera must have been
            // configured first.
            this.recorder.setOrientationHint(this.cameraOrientation);
            this.recorder.prepare();
        } catch (IllegalStateException | IOException e) {
            MessageHelper.showError(this.getContext().getString(R.string.msg_err_prepare_media_recorder) + e);
            this.logError(e, "Prepare mediaRecorder");
            this.releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * previewing is cleared even if the driver throws. The focus state returns to IDLE, the
     * pending runnable is removed and dropped so focusAt builds a fresh one, and the overlay is
     * redrawn empty.
     */
    public final void stopPreview() {
        if (this.previewing) {
            try {
                this.camera.cancelAutoFocus();
                this.camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.previewing = false;
            }
            this.focusState = FOCUS_MODE_IDLE;
            if (this.handler != null) {
                this.handler.removeCallbacks(this.focusRunnable);
                this.focusRunnable = null;
                this.overlayView.invalidate();
            }
        }
    }

    public final boolean isBackCamera() {
        return this.cameraType == CameraFacing.BACK;
    }

    /**
     * Releasing the camera here frees it while paused; resume reopens it.
     */
    public final void pause() {
        Logger.info("CAM", "onPause cameraType " + cameraType);
        this.releaseCamera();
    }

    /**
     * Reopens the same facing only once a surface size is known; before that, surfaceCreated and
     * surfaceChanged open and configure it.
     */
    public final void resume() {
        Logger.info("CAM", "onResume cameraType " + cameraType);
        if (this.surfaceWidth != 0 && this.surfaceHeight != 0) {
            this.openCamera(this.cameraType);
        }
    }

    /**
     * reset comes before release, and the camera is locked again so it can be used for preview
     * after recording. Needs a non-null camera when a recorder exists.
     */
    public final void releaseRecorder() {
        if (this.recorder != null) {
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
            this.camera.lock();
        }
    }

    /**
     * recording is cleared and the recorder released even if stop fails. The video path is posted
     * as event 3 for the front camera and 2 for the back, only if stop succeeds.
     */
    public final void stopRecording() {
        if (this.recording) {
            try {
                // stop can throw, for example when nothing was recorded; the catch still clears
                // recording and releases the recorder.
                this.recorder.stop();
                this.recording = false;
                this.releaseRecorder();

                MessageHelper.postEvent(this.useFrontCamera ? 3 : 2, this.videoPath);
            } catch (Exception e) {
                MessageHelper.showError(this.getContext().getString(R.string.msg_err_start_media_recorder)
                        + e.getLocalizedMessage());
                DebugLog.log("CAM", e.toString());
                this.recording = false;
                this.releaseRecorder();
            }
        }
    }

    /**
     * Returns the short side over the long side for the natural orientation. For example,
     * 1080x1920 metrics on a portrait-natural device give 0.5625.
     */
    public float getDisplayRatio() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int orientation = getDeviceDefaultOrientation();
        return Configuration.ORIENTATION_PORTRAIT == orientation ?
                (float) metrics.widthPixels / metrics.heightPixels :
                (float) metrics.heightPixels / metrics.widthPixels;
    }

    /**
     * The value from the last configureCamera; 0 before the first one.
     */
    public int getDisplayRotation() {
        return this.displayRotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * A null mode means off in video mode, else the saved setting. Modes the camera lacks are
     * ignored without change, and nothing happens before configureCamera has filled
     * supportedFlashModes.
     */
    public void setFlashMode(String flashMode) {
        if (this.camera == null || this.supportedFlashModes == null) {
            return;
        }

        Camera.Parameters parameters = this.getParameters();
        if (parameters == null) {
            return;
        }
        if (flashMode == null) {
            flashMode = this.videoMode ? Camera.Parameters.FLASH_MODE_OFF :
                    new CameraSettings().getFlashMode();
        }
        if (supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            Logger.info("CAM", "Set flash mode " + flashMode);
            this.setCameraParameters(parameters);
        }
    }

    /**
     * Applies the requested mode or chooseFocusMode's fallback; nothing happens before
     * configureCamera has filled supportedFocusModes.
     */
    public void setFocusMode(String focusMode) {
        if (this.camera == null || this.supportedFocusModes == null) {
            return;
        }
        Camera.Parameters parameters = this.getParameters();
        if (parameters == null) {
            return;
        }

        this.chooseFocusMode(parameters, focusMode);
        Logger.info("CAM", "Set focusMode " + parameters.getFocusMode());
        this.setCameraParameters(parameters);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        Logger.info("CAM", "surfaceChanged cameraType " + cameraType);
        // Only positive sizes are stored, so a zero report keeps the last known size.
        if (width > 0 && height > 0) {
            this.surfaceWidth = width;
            this.surfaceHeight = height;
        }

        if (holder.getSurface() == null) {
            return;
        }

        // The preview is stopped before reconfiguring because preview size changes need a stopped
        // preview; it is then restarted.
        if (this.camera != null) {
            this.stopPreview();
            this.configureCamera();
            this.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("CAM", "surfaceCreated cameraType " + cameraType);
        // Lets this FrameLayout draw, since view groups skip onDraw by default.
        setWillNotDraw(false);
        // Opens the camera and binds it to the new surface; configuration and preview follow in
        // surfaceChanged. Failures are printed and leave the camera null.
        if (this.cameraId >= 0) {
            this.releaseCamera();
            try {
                this.camera = Camera.open(this.cameraId);
                this.camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
                this.releaseCamera();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("CAM", "surfaceDestroyed cameraType " + cameraType);
        // The surface is gone, so the camera is released and resume or the next surfaceCreated
        // must open it again.
        this.releaseCamera();
    }
}
