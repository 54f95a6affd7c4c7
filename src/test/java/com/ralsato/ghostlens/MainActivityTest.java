/*
 * Launches MainActivity under Robolectric with only a back camera registered, then checks the
 * first screen: a camera that is open and previewing, the sprite view stacked after the camera
 * surface in the same parent so it draws over it, and a media controller in place. AppHost.launch
 * fires the preview surface's callbacks before it returns, so the camera has a surface by the time
 * of the checks. tearDown closes the activity after every test, so its views leave the event bus.
 */
package com.ralsato.ghostlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start. Run alone, it prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
    @After
    public void tearDown() {
        AppHost.destroy();
    }

    @Test
    public void launchesWithPreviewOpenAndSpriteViewReady() {
        AppHost.addCameras(false);
        MainActivity activity = AppHost.launch();
        Camera camera = activity.cameraSurface.camera;
        assertNotNull(camera);
        assertTrue(activity.cameraSurface.previewing);
        ViewGroup root = (ViewGroup) activity.cameraSurface.getParent();
        // The sprite view lies over the preview.
        assertSame(activity.cameraSurface, root.getChildAt(0));
        assertSame(activity.spriteView, root.getChildAt(1));
        assertNotNull(activity.mediaController);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Prints the preview size and display rotation the launch chose, so a run shows what the
        // screen held.
        System.out.println("MainActivity shows: camera preview (back camera open, previewing "
                + activity.cameraSurface.previewing + ", preview size " + size.width + "x" + size.height
                + ", display rotation " + activity.cameraSurface.getDisplayRotation() + "), over it "
                + activity.spriteView.getClass().getSimpleName() + " " + activity.spriteView.getWidth()
                + "x" + activity.spriteView.getHeight());
    }
}
