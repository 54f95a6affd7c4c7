package com.ralsato.ghostlens.gl;

public final class RenderConstants {
    private RenderConstants() {
    }

    /**
     * The unit quad as a triangle strip of x, y pairs: bottom left, bottom right, top left, top
     * right.
     */
    public static final float[] DEFAULT_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Texture coordinates for DEFAULT_VERTICES; a bitmap's first row is its top.
     */
    public static final float[] DEFAULT_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
}
