/*
 * Stand-in for the Firebase crash-reporting service, which is not available here: a report is
 * written to the log instead of being sent.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "report", t);
    }
}
