package com.android.jsbcmasterapp.utils;

import android.app.Activity;
import android.content.Context;

import com.android.jsbcmasterapp.base.BaseToolBar;

/**
 * Builds the top bar of the class chosen for the navigation mode (set by BaseFragment).
 */
public class BarManager {
    private static final BarManager instance = new BarManager();
    private Class<? extends BaseToolBar> aClass = TabToolBar.class;

    public static BarManager getInstance() {
        return instance;
    }

    public void setaClass(Class<? extends BaseToolBar> aClass) {
        this.aClass = aClass;
    }

    /**
     * A new bar of the set class for activity, or null when there is no activity or it cannot be built.
     */
    public BaseToolBar getTopBar(Activity activity) {
        if (activity == null || aClass == null) {
            return null;
        }
        try {
            return aClass.getConstructor(Context.class).newInstance(activity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
