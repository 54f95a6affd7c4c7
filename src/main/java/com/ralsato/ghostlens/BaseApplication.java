package com.ralsato.ghostlens;

import android.app.Application;

/**
 * The application; code without a Context reaches resources and preferences through getInstance().
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
