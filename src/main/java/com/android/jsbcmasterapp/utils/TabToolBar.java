package com.android.jsbcmasterapp.utils;

import android.content.Context;

import com.android.jsbcmasterapp.base.BaseToolBar;

/**
 * Top bar of the "tab" navigation mode; its left slot holds the weather widget BaseFragment shows.
 */
public class TabToolBar extends BaseToolBar {
    public TabToolBar(Context context) {
        super(context, "toolbar_tab");
    }
}
