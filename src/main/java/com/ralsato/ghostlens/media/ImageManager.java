package com.ralsato.ghostlens.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.data.source.BitmapSource;
import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.util.BitmapLoader;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves camera shots as picture files and decodes images for the sprites. Results are posted as
 * app events with the caller's code: a saved picture's path, or a decoded BitmapSource.
 */
public final class ImageManager {
    private static ImageManager instance;

    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    private ImageManager() {
    }

    /**
     * Writes the JPEG into the app's pictures folder, mirrored left to right for the front camera
     * so it looks as the preview did, then posts its path as event what.
     */
    public void handlePicture(byte[] jpeg, boolean front, int what) {
        File dir = BaseApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            byte[] data = jpeg;
            if (front) {
                Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mirror(shot).compress(Bitmap.CompressFormat.JPEG, 95, out);
                data = out.toByteArray();
            }
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("ImageManager", "Save picture failed! " + file);
            FirebaseCrash.report(e);
            MessageHelper.showError(R.string.msg_err_common);
            return;
        }
        MessageHelper.postEvent(what, file.getPath());
    }

    /**
     * Decodes the image, mirrored when asked, and posts it as event what; SpriteManager.loadSprite
     * takes it from there. A file that can't be decoded shows msg_err_open_image.
     */
    public void addImage(String path, boolean mirror, int what) {
        Bitmap bitmap = BitmapLoader.decode(path);
        if (bitmap == null) {
            MessageHelper.show(1, R.string.msg_err_open_image);
            return;
        }
        MessageHelper.postEvent(what, new BitmapSource(path, mirror ? mirror(bitmap) : bitmap));
    }

    private static Bitmap mirror(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
    }
}
