/*
 * Sets up the Umeng common SDK once, when the app process is created.
 */
package com.torteno.erzhanjuji;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

/**
 * Description：youmeng
 */

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any activity starts, with the phone device type.
        UMConfigure.init(this,"YOUR_UMENG_APPKEY","uc",UMConfigure.DEVICE_TYPE_PHONE,null);
    }
}
