/*
 * Records the screen's pixel width and height in static fields when the process starts, so code
 * anywhere can read them without a context.
 */
package com.android.jsbcmasterapp.application;

import android.app.Application;
import android.util.DisplayMetrics;

public class BaseApplication extends Application {

    public static int width;
    public static int height;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
