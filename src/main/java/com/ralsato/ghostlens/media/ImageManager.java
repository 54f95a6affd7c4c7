package com.ralsato.ghostlens.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.data.source.BitmapSource;
import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.util.BitmapLoader;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayInputStream;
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
     * Writes the JPEG into the app's pictures folder, then posts its path as event what. A front
     * shot is turned upright as its EXIF orientation says and mirrored left to right, so it looks
     * as the preview did.
     */
    public void handlePicture(byte[] jpeg, boolean front, int what) {
        File dir = BaseApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            byte[] data = jpeg;
            if (front) {
                int orientation = new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mirror(shot, orientation).compress(Bitmap.CompressFormat.JPEG, 95, out);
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
        MessageHelper.postEvent(what, new BitmapSource(path, mirror ? mirror(bitmap, ExifInterface.ORIENTATION_NORMAL) : bitmap));
    }

    /**
     * Turns src as the EXIF orientation says (the flipped ones flip it left to right first, then
     * it is turned clockwise), then mirrors it.
     */
    private static Bitmap mirror(Bitmap src, int orientation) {
        Matrix m = new Matrix();
        m.preScale(orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE ? -1 : 1, 1);
        m.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE ? 90
                : orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        m.postScale(-1, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
    }
}
