package com.ralsato.ghostlens.gl;

import android.graphics.Rect;
import android.opengl.Matrix;

/**
 * Where a sprite's quad lies in the viewport. The position is in pixels from the viewport's
 * centre, y pointing down as on the screen; the scale is a fraction of the viewport's size, so a
 * scale of 1 on the unit quad fills it. Position and scale changes reach matrix only through
 * updateMatrix. cropRect holds the crop fractions left, bottom, right, top (null: no crop).
 */
public class Transform {
    public final float[] vertices;
    public final float[] texCoords;
    public final float[] matrix = new float[16];
    public int textureId = 0;
    public float[] cropRect;
    int viewportWidth;
    int viewportHeight;
    float scaleX = 1f;
    float scaleY = 1f;
    float x;
    float y;
    float z;

    /**
     * The arrays are copied, so shared constants are never changed through a transform.
     */
    public Transform(float[] vertices, float[] texCoords) {
        this.vertices = vertices.clone();
        this.texCoords = texCoords.clone();
        Matrix.setIdentityM(matrix, 0);
    }

    public void setViewport(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void setScale(float sx, float sy) {
        this.scaleX = sx;
        this.scaleY = sy;
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void translate(Transform t, float dx, float dy, float dz) {
        t.x += dx;
        t.y += dy;
        t.z += dz;
    }

    /**
     * Model matrix from the unit quad to viewport pixels around its centre: the position, then the
     * scale times half the viewport's size.
     */
    public void updateMatrix() {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, x, y, z);
        Matrix.scaleM(matrix, 0, scaleX * viewportWidth / 2f, scaleY * viewportHeight / 2f, 1f);
    }

    /**
     * The rectangle, in viewport pixels from its top left, that matrix puts the unit quad on.
     */
    public Rect getScreenRect() {
        float cx = viewportWidth / 2f + matrix[12];
        float cy = viewportHeight / 2f + matrix[13];
        return new Rect(Math.round(cx - matrix[0]), Math.round(cy - matrix[5]),
                Math.round(cx + matrix[0]), Math.round(cy + matrix[5]));
    }
}
