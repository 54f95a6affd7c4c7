package com.ralsato.ghostlens.gl;

import android.opengl.GLES20;

import com.ralsato.ghostlens.util.Logger;

/**
 * The GL viewport last set by the renderer, and the GL error check.
 */
public final class GLState {
    private static int viewportWidth = 0;
    private static int viewportHeight = 0;

    private GLState() {
    }

    public static void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
    }

    public static int getViewportWidth() {
        return viewportWidth;
    }

    public static int getViewportHeight() {
        return viewportHeight;
    }

    /**
     * True for a portrait viewport: new sprites are then moved up by half the difference of its
     * sides, to the middle of the square at its top.
     */
    public static boolean needsVerticalOffset() {
        return viewportHeight > viewportWidth;
    }

    /**
     * Reads and clears the GL error flag; an error is logged.
     */
    public static boolean noError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error("GLState", "GL error 0x" + Integer.toHexString(error));
        }
        return error == GLES20.GL_NO_ERROR;
    }
}
