package com.android.jsbcmasterapp.utils;

import android.widget.TextView;

/**
 * Colours of list footers and buttons.
 */
public class NewsHolderUtil {
    /**
     * Gives the button its day look (drawableRes, color); the second pair is the dimmed look used
     * while the button is disabled.
     */
    public static void setFooterFilterColor(TextView textView, int drawableRes, int color, int drawableRes2, int color2) {
        if (textView == null) {
            return;
        }
        if (textView.isEnabled()) {
            textView.setBackgroundResource(drawableRes);
            textView.setTextColor(color);
        } else {
            textView.setBackgroundResource(drawableRes2);
            textView.setTextColor(color2);
        }
    }
}
