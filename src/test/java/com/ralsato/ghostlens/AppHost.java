package com.ralsato.ghostlens;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralsato.ghostlens.model.TaggedObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device around the app in tests: cameras registered on ShadowCamera, MainActivity launched,
 * and the preview surface's callbacks fired as a device fires them.
 */
public final class AppHost {
    /**
     * The preview's holder as the last launch's device gave it, with a surface.
     */
    public static SurfaceHolder holder;
    private static ActivityController<MainActivity> launched;

    private AppHost() {
    }

    /**
     * A back camera (id 0, sensor at 90) and, when asked, a front one (id 1, sensor at 270).
     */
    public static void addCameras(boolean front) {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (front) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Launches MainActivity; its preview surface is then created and given a 1080x1920 size.
     */
    public static MainActivity launch() {
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        SurfaceView preview = (SurfaceView) activity.cameraSurface.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(preview).getFakeSurfaceHolder();
        // A device's holder has a surface once it is created; the fake one has none.
        Surface surface = new Surface(new SurfaceTexture(0));
        holder = (SurfaceHolder) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1920);
        }
        return activity;
    }

    /**
     * Closes the activity launched last, so that its views leave the event bus. Tests call it when
     * they end.
     */
    public static void destroy() {
        launched.pause().stop().destroy();
        holder.getSurface().release();
    }

    /**
     * Collects the app events posted on the event bus until closed.
     */
    public static final class Events implements AutoCloseable {
        private final BlockingQueue<TaggedObject> queue = new LinkedBlockingQueue<>();

        public Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(TaggedObject event) {
            queue.add(event);
        }

        /**
         * The next event, waiting up to 5 s for it; null when none came.
         */
        public TaggedObject next() throws InterruptedException {
            return queue.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            EventBus.getDefault().unregister(this);
        }
    }
}
