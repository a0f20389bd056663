/*
 * Application subclass that publishes itself through a static getter and initializes LitePal in
 * onCreate. That runs before any activity starts, so the DataSupport models are ready for use.
 */
package com.belsano.jiamima.fapplication;

import android.app.Application;

import org.litepal.LitePal;

public class MyApplication extends Application {
    private static MyApplication sInstance;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        LitePal.initialize(this);
    }
}
