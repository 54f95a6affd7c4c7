/*
 * Writes debug-level lines to the Android log under the caller's tag.
 */
package com.ralsato.ghostlens.util;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
