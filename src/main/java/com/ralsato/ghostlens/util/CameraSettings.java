/*
 * Reads the camera choices stored in the app's "camera_settings" preferences. The flash mode is
 * loaded into a field once, when the object is built, and goes back to the file only through
 * save(). The focus and lock flags are read from the file on every call, so a later write shows in
 * them at once but not in the flash mode of an object that already exists.
 */
package com.ralsato.ghostlens.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.ralsato.ghostlens.BaseApplication;

/**
 * Camera settings kept in the app's preferences. Values are read when the object is created;
 * setters change this copy until save().
 */
public final class CameraSettings {
    public static final String PREFS = "camera_settings";
    public static final String KEY_FLASH_MODE = "flash_mode";
    public static final String KEY_FIXED_FOCUS = "fixed_focus";
    public static final String KEY_AE_LOCK = "auto_exposure_lock";
    public static final String KEY_AWB_LOCK = "auto_white_balance_lock";

    private final SharedPreferences prefs;
    private String flashMode;

    public CameraSettings() {
        prefs = BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing stored, the flash mode starts as auto.
        flashMode = prefs.getString(KEY_FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public void save() {
        prefs.edit().putString(KEY_FLASH_MODE, flashMode).apply();
    }

    public boolean isFixedFocus() {
        return prefs.getBoolean(KEY_FIXED_FOCUS, false);
    }

    public boolean isAutoExposureLock() {
        return prefs.getBoolean(KEY_AE_LOCK, false);
    }

    public boolean isAutoWhiteBalanceLock() {
        return prefs.getBoolean(KEY_AWB_LOCK, false);
    }
}
