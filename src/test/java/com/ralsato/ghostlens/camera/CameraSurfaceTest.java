/*
 * Robolectric tests of the camera surface inside a launched MainActivity, with a back and a front
 * camera registered. setUp launches before each test and tearDown destroys after it, so the
 * preview surface has been created and sized 1080x1920 before any check. The helpers change the
 * shadow camera's supported modes or the stored preferences, then call surfaceChanged again,
 * because the tests expect the surface to read both at that point. Shadow subclasses make
 * getParameters or MediaRecorder.stop fail on demand to reach the error paths. AppHost.Events
 * collects the tag 1 and tag 2 events the surface posts.
 */
package com.ralsato.ghostlens.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralsato.ghostlens.AppHost;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.MainActivity;
import com.ralsato.ghostlens.controllers.CameraUtils;
import com.ralsato.ghostlens.hardware.CameraFacing;
import com.ralsato.ghostlens.model.TaggedObject;
import com.ralsato.ghostlens.util.CameraSettings;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSurfaceTest {
    private MainActivity activity;
    private CameraSurface surface;

    @Before
    public void setUp() {
        AppHost.addCameras(true);
        activity = AppHost.launch();
        surface = activity.cameraSurface;
    }

    @After
    public void tearDown() {
        AppHost.destroy();
    }

    /**
     * Reads the parameters of whichever camera is open now, so after openCamera it reflects the
     * new one.
     */
    private Camera.Parameters params() {
        return surface.camera.getParameters();
    }

    /** Gives the open camera these modes, then lets the device report the surface again. */
    private void reconfigure(String[] focusModes, String... flashModes) {
        shadowOf(params()).setSupportedFocusModes(focusModes);
        shadowOf(params()).setSupportedFlashModes(flashModes);
        // Allows one focus area, which the tap test reads back as index 0.
        shadowOf(params()).setMaxNumFocusAreas(1);
        // Reports the same 1080x1920 size again, so the surface picks up the modes just set.
        surface.surfaceChanged(AppHost.holder, 0, 1080, 1920);
    }

    private void prefs(String key, Object value) {
        // Writes to the same file that CameraSettings reads. commit stores the value before it
        // returns, so the next read sees it.
        android.content.SharedPreferences.Editor e = BaseApplication.getInstance()
                .getSharedPreferences(CameraSettings.PREFS, Context.MODE_PRIVATE).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
    }

    /**
     * A down and an up 50 ms apart at one point, sent to the window's decor view. SpriteView hands
     * touches on while it is not cropping, so the tap reaches the camera surface beneath it.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void previewOpensPausesResumesAndSwitches() {
        Camera camera = surface.camera;
        // The surface's own flag and the shadow camera must both say the preview runs.
        assertTrue(surface.previewing && shadowOf(camera).isPreviewing());
        // Id 0 is the back camera as AppHost registers it.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back sensor's 90 degrees gives both the display orientation and the picture's
        // rotation parameter.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(90, params().getInt("rotation"));

        // pause drops the surface's reference and releases the camera. The test keeps its own
        // reference so it can check the release.
        surface.pause();
        assertNull(surface.camera);
        assertTrue(shadowOf(camera).isReleased());
        surface.resume();
        assertTrue(surface.previewing);

        surface.openCamera(CameraFacing.FRONT);
        // Id 1 is the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(surface.previewing);
        // The front sensor at 270 is shown mirrored.
        assertEquals(90, shadowOf(surface.camera).getDisplayOrientation());
        // The switch survives a pause and resume.
        surface.pause();
        surface.resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // After the pause and resume, the surface still reports the front camera.
        assertFalse(surface.isBackCamera());

        // Without cameras nothing opens.
        AppHost.destroy();
        // With the first launch closed and the camera info cleared, CameraFacing finds no id for
        // either side and gives -1.
        ShadowCamera.clearCameraInfo();
        assertEquals(-1, CameraFacing.BACK.getCameraId());
        assertEquals(-1, CameraFacing.FRONT.getCameraId());
        // A second launch then leaves the camera null; tearDown's destroy closes this launch too.
        assertNull(AppHost.launch().cameraSurface.camera);
    }

    /** A camera whose parameters can't be read once unreadable is set. */
    @Implements(Camera.class)
    public static class UnreadableCamera extends ShadowCamera {
        /**
         * Static, so the test can switch it on for the shadow Robolectric creates. It is switched
         * back off right after the call, so later parameter reads work.
         */
        static boolean unreadable;

        /**
         * Only this method is replaced; every other camera call goes to ShadowCamera.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            if (unreadable) {
                throw new RuntimeException("getParameters failed");
            }
            return super.getParameters();
        }
    }

    @Test
    @Config(shadows = UnreadableCamera.class)
    public void unreadableParametersShowAnError() {
        UnreadableCamera.unreadable = true;
        // The test expects a parameter read that throws to end in a toast, not in an exception
        // thrown out of surfaceChanged.
        surface.surfaceChanged(AppHost.holder, 0, 1080, 1920);
        UnreadableCamera.unreadable = false;
        // The toast is posted to the main looper, so the looper has to run before its text can be
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Could not read the camera settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapFocusesAroundItAndFixedFocusTurnsItOff() throws Exception {
        // Supports auto and continuous-picture focus, and flash off only.
        reconfigure(new String[] {"auto", "continuous-picture"}, "off");
        // The centre of the 1080x1920 screen.
        tap(540, 960);
        assertTrue(shadowOf(surface.camera).hasRequestedAutoFocus());
        // The focus area is a square 100 wide around the tap, in the camera's -1000..1000
        // coordinates. The screen's centre maps to 0, so the square spans -50..50.
        assertEquals(new Rect(-50, -50, 50, 50), params().getFocusAreas().get(0).rect);
        // A successful focus report is expected to set the private focusState to 1. It is read by
        // reflection because there is no getter.
        shadowOf(surface.camera).invokeAutoFocusCallback(true, surface.camera);
        java.lang.reflect.Field state = CameraSurface.class.getDeclaredField("focusState");
        state.setAccessible(true);
        assertEquals(1, state.getInt(surface));

        // A tap in the top left corner is shifted back inside -1000..1000.
        assertTrue(surface.focusAt(0, 0));
        // The 100-wide square is kept whole, pinned at -1000 on x and at 1000 on y, the corner the
        // screen's top left lands on with this camera.
        assertEquals(new Rect(-1000, 900, -900, 1000), params().getFocusAreas().get(0).rect);

        // With fixed focus stored and the surface reconfigured, a tap no longer focuses and
        // focusAt returns false.
        prefs(CameraSettings.KEY_FIXED_FOCUS, true);
        surface.surfaceChanged(AppHost.holder, 0, 1080, 1920);
        assertFalse(surface.focusAt(540, 960));
    }

    @Test
    public void pictureIsSavedMirroredForFrontCamera() throws Exception {
        // An 8x4 blue image whose left half, x 0 to 3, is painted red. A mirror image would have
        // its red at x 4 to 7.
        Bitmap shot = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                shot.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the colours close enough for the >150 and <100 checks below.
        shot.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Registered before either shot, so both save events are caught. The try closes it, which
        // unregisters it from the bus.
        try (AppHost.Events events = new AppHost.Events()) {
            // The shot of the back camera, which the device leaves empty here, is saved as it is.
            surface.camera.takePicture(null, null, surface.pictureCallback);
            // Tag 1 carries the saved file's path.
            TaggedObject back = events.next();
            assertEquals(1, back.tag);
            assertTrue(new java.io.File((String) back.value).isFile());
            surface.openCamera(CameraFacing.FRONT);
            // The callback is called directly with the JPEG bytes, the way the front camera would
            // hand them over.
            surface.pictureCallback.onPictureTaken(jpeg.toByteArray(), surface.camera);
            Bitmap saved = BitmapFactory.decodeFile((String) events.next().value);
            assertEquals(8, saved.getWidth());
            // Red now sits at the right edge, pixel 7, and not at pixel 0, so the front shot was
            // flipped left to right.
            assertTrue(Color.red(saved.getPixel(7, 0)) > 150 && Color.red(saved.getPixel(0, 0)) < 100);

            // A 320x240 shot whose EXIF turns it by 270 degrees is saved upright, then mirrored:
            // 240x320 with its red quadrant at the bottom right.
            Bitmap wide = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            wide.eraseColor(Color.BLUE);
            android.graphics.Paint red = new android.graphics.Paint();
            red.setColor(Color.RED);
            // Red fills the top left quadrant, 160x120.
            new android.graphics.Canvas(wide).drawRect(0, 0, 160, 120, red);
            java.io.File file = java.io.File.createTempFile("shot", ".jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                wide.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            // The turn is written to the file's EXIF block, not to its pixels, so only code that
            // reads the tag turns the picture.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
            exif.saveAttributes();
            // The bytes read back include the EXIF block that was just saved.
            surface.pictureCallback.onPictureTaken(java.nio.file.Files.readAllBytes(file.toPath()), surface.camera);
            saved = BitmapFactory.decodeFile((String) events.next().value);
            // A width of 240 shows the turn: the 320x240 shot came out as a portrait.
            assertEquals(240, saved.getWidth());
            // Point (200,300) lies in the bottom right quadrant and must be red; (40,300) at the
            // bottom left and (200,20) at the top right must not be.
            assertTrue(Color.red(saved.getPixel(200, 300)) > 150);
            assertTrue(Color.red(saved.getPixel(40, 300)) < 100 && Color.red(saved.getPixel(200, 20)) < 100);
        }
    }

    /** A recorder whose stop fails once failing is set, as a device's does without data. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can switch it on; it is switched off again right after the stop it
         * targets.
         */
        static boolean failing;

        @Implementation
        protected void stop() {
            if (failing) {
                throw new IllegalStateException("stop failed.");
            }
            super.stop();
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recordingPreparesStopsAndReports() throws Exception {
        // Clears every camcorder profile, so startRecording has nothing to configure the recorder
        // from.
        ShadowCamcorderProfile.reset();
        // Without a profile the recorder is released at once.
        assertFalse(surface.startRecording("/tmp/none.mp4", 3));
        assertNull(surface.recorder);

        // Adds a high-quality profile for camera 0, with 1920x1080 video at 30 frames a second.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        try (AppHost.Events events = new AppHost.Events()) {
            // With the profile in place, the recorder reaches the prepared state, and the argument
            // 3 leaves a maximum duration of 30000 ms.
            assertTrue(surface.startRecording("/tmp/v.mp4", 3));
            ShadowMediaRecorder recorder = shadowOf(surface.recorder);
            assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
            assertEquals(30000, recorder.getMaxDuration());
            // Started by hand and marked as recording, so stopRecording has a running recorder to
            // stop.
            surface.recorder.start();
            surface.recording = true;
            // The recorder reports that the maximum duration was reached, as a device's recorder
            // would.
            recorder.getInfoListener().onInfo(surface.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            surface.stopRecording();
            assertFalse(surface.recording);
            // Two events follow: tag 1 first, then tag 2 carrying the video's path.
            assertEquals(1, events.next().tag);
            TaggedObject saved = events.next();
            assertEquals(2, saved.tag);
            assertEquals("/tmp/v.mp4", saved.value);
        }
        // A failed stop ends recording, releases the recorder and tells why, after the message's space.
        assertTrue(surface.startRecording("/tmp/v.mp4", 3));
        // Kept so its shadow's state can still be checked after the surface drops its reference.
        MediaRecorder failed = surface.recorder;
        surface.recording = true;
        FailingRecorder.failing = true;
        surface.stopRecording();
        FailingRecorder.failing = false;
        assertFalse(surface.recording);
        assertNull(surface.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failed).getState());
        ShadowLooper.idleMainLooper();
        assertEquals("Could not stop the video recorder: stop failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashAndFocusModesFallBack() {
        prefs(CameraSettings.KEY_FLASH_MODE, "red-eye");
        reconfigure(new String[] {"auto", "macro"}, "off", "torch");
        // The stored red-eye is not listed, so the flash falls back to off, the only mode left
        // that fits. The fallback is also written back to the preferences, so a new CameraSettings
        // reads off.
        assertEquals("off", params().getFlashMode());
        assertEquals("off", new CameraSettings().getFlashMode());
        surface.setFlashMode("torch");
        assertEquals("torch", params().getFlashMode());
        // An unsupported flash mode leaves the current torch in place.
        surface.setFlashMode("red-eye");
        assertEquals("torch", params().getFlashMode());

        surface.setFocusMode("macro");
        assertEquals("macro", params().getFocusMode());
        // An unsupported focus mode falls back to auto, which this camera lists.
        surface.setFocusMode("edof");
        assertEquals("auto", params().getFocusMode());
        // With auto no longer listed, asking for it gives fixed, one of the modes that is listed.
        reconfigure(new String[] {"fixed", "infinity"}, "off");
        surface.setFocusMode("auto");
        assertEquals("fixed", params().getFocusMode());
    }

    @Test
    public void sizesFollowRatioThenCloseness() {
        Camera c = surface.camera;
        // By ratio, 1280x720 and 1920x1080 are 16:9, while 4000x3000 and 1440x1080 are 4:3.
        List<Camera.Size> sizes = Arrays.asList(c.new Size(1280, 720), c.new Size(4000, 3000),
                c.new Size(1920, 1080), c.new Size(1440, 1080));
        CameraUtils utils = CameraUtils.getInstance();
        // At 16:9 with a target of 1080, 1920x1080 matches both the ratio and the height.
        assertEquals(1920, utils.getOptimalPreviewSize(1080, sizes, 1920 / 1080.0).width);
        // A target of 700 picks 1280x720, the 16:9 size whose height is closest.
        assertEquals(1280, utils.getOptimalPreviewSize(700, sizes, 1920 / 1080.0).width);
        // No size has a ratio of 2.0, so closeness alone decides: 4000x3000, 3000 high, is nearest
        // to 2900.
        assertEquals(4000, utils.getOptimalPreviewSize(2900, sizes, 2.0).width);
        // Picture sizes take no target. At 16:9 the larger match, 1920, is taken; at 2.0, with no
        // match, the largest size of all, 4000.
        assertEquals(1920, utils.getOptimalPictureSize(sizes, 1920 / 1080.0).width);
        assertEquals(4000, utils.getOptimalPictureSize(sizes, 2.0).width);
    }
}
