package com.android.jsbcmasterapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a window's decor view and reports when the soft keyboard shows or hides: the keyboard
 * counts as shown while it covers more than a quarter of the window. Each get() is a new watcher;
 * only changes are reported, starting from hidden.
 */
public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    private View decorView;
    private OnKeyboardStateChangeListener listener;
    private boolean visible;

    public static KeyboardWatcher get() {
        return new KeyboardWatcher();
    }

    public KeyboardWatcher init(Context context, View decorView, OnKeyboardStateChangeListener listener) {
        this.decorView = decorView;
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int height = decorView.getRootView().getHeight();
        int keyboard = height - frame.bottom;
        boolean shown = height > 0 && keyboard > height / 4;
        if (shown != visible) {
            visible = shown;
            listener.onKeyboardStateChange(shown, shown ? keyboard : 0);
        }
    }
}
