package com.ralsato.ghostlens.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.ralsato.ghostlens.data.source.BitmapSource;

/**
 * A GL texture and the size of the image in it. refCount is kept by the users that share it;
 * release frees the GL texture whatever the count.
 */
public class Texture {
    public int id;
    public final int target;
    public int width = 0;
    public int height = 0;
    public int refCount = 0;

    public Texture() {
        this(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Creates the GL texture with linear filtering and clamped edges, so it is complete without
     * mipmaps.
     */
    public Texture(int target) {
        this.target = target;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.id = ids[0];
        bind();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void bind() {
        GLES20.glBindTexture(target, id);
    }

    /**
     * Deletes the GL texture; id 0 then means none.
     */
    public void release() {
        GLES20.glDeleteTextures(1, new int[] {id}, 0);
        id = 0;
    }

    /**
     * Uploads the bitmap and takes its size. The bitmap stays the caller's.
     */
    public void loadBitmap(Bitmap bmp) {
        bind();
        GLUtils.texImage2D(target, 0, bmp, 0);
        width = bmp.getWidth();
        height = bmp.getHeight();
    }

    public void loadSource(BitmapSource source) {
        loadBitmap(source.bitmap);
    }

    public static Texture fromResource(Resources res, int resId) {
        Bitmap bmp = BitmapFactory.decodeResource(res, resId);
        Texture tex = new Texture();
        tex.loadBitmap(bmp);
        bmp.recycle();
        return tex;
    }
}
