package com.ralsato.ghostlens.data.source;

import android.graphics.Bitmap;

/**
 * A decoded image and the path it came from, ready for Texture.loadSource.
 */
public final class BitmapSource {
    public final String path;
    public final Bitmap bitmap;

    public BitmapSource(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }
}
