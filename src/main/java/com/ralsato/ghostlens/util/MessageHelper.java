package com.ralsato.ghostlens.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.model.TaggedObject;

import org.greenrobot.eventbus.EventBus;

/**
 * Messages for the user, shown as a toast on the main thread, and app events posted on the event
 * bus. A message is a string resource id or a text; what tells its kind and is only logged.
 */
public final class MessageHelper {
    private static final String TAG = "Message";

    private MessageHelper() {
    }

    public static void show(int what, int resId) {
        show(what, (Object) Integer.valueOf(resId));
    }

    public static void show(final int what, final Object obj) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseApplication app = BaseApplication.getInstance();
                String text = obj instanceof Integer ? app.getString((Integer) obj) : null == obj ? null : obj.toString();
                Logger.info(TAG, what + ": " + text);
                if (null != text) {
                    Toast.makeText(app, text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void showError(int what, int resId) {
        show(what, resId);
    }

    public static void showError(int resId) {
        show(1, resId);
    }

    public static void showError(String text) {
        show(1, text);
    }

    public static void postMessage(int what, Object obj) {
        show(what, obj);
    }

    /**
     * Subscribers receive a TaggedObject whose tag is what and whose value is obj.
     */
    public static void postEvent(int what, Object obj) {
        EventBus.getDefault().post(new TaggedObject(what, obj));
    }
}
