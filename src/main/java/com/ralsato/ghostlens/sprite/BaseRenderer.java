package com.ralsato.ghostlens.sprite;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.ralsato.ghostlens.gl.GLState;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view's renderer. It keeps the viewport in GLState and a clock in milliseconds that each
 * frame advances by the time since the last one.
 */
public class BaseRenderer implements GLSurfaceView.Renderer {
    float time = 0f;
    private long lastFrame = -1;

    /**
     * A new surface restarts the frame clock, so the time without one is not counted.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        lastFrame = -1;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLState.setViewport(width, height);
    }

    /**
     * The first frame after a new surface advances the clock by 0.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        advanceTime(lastFrame < 0 ? 0 : now - lastFrame);
        lastFrame = now;
    }

    /**
     * Returns whether time moved, that is whether dt is not 0.
     */
    public boolean advanceTime(float dt) {
        time += dt;
        return dt != 0f;
    }
}
