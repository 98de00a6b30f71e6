package com.android.jsbcmasterapp.view;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display form of comment times.
 */
public class Timeutil {

    /** time (ms since 1970) as "yyyy-MM-dd HH:mm" in the device's zone; "" when 0. */
    public static String getTime(long time) {
        return time <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
