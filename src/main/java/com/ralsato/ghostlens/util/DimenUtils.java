package com.ralsato.ghostlens.util;

import android.content.res.Resources;

public final class DimenUtils {
    private DimenUtils() {
    }

    /**
     * For example, 40 dp at density 2 gives 80 px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
