package com.android.jsbcmasterapp.utils;

/**
 * Told when the soft keyboard shows (with its height in px) or hides.
 */
public interface OnKeyboardStateChangeListener {
    void onKeyboardStateChange(boolean visible, int height);
}
