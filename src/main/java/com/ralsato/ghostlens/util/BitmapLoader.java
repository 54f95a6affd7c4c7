package com.ralsato.ghostlens.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * Returns null when the file is missing or is not an image.
     */
    public static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
