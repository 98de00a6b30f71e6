package com.android.jsbcmasterapp.utils;

import android.content.Context;

import com.android.jsbcmasterapp.base.BaseToolBar;

/**
 * Top bar of the "slidemenu" navigation mode: menu button left, avatar right, page views centered.
 */
public class SlideMenuCenterToolBar extends BaseToolBar {
    public SlideMenuCenterToolBar(Context context) {
        super(context, "toolbar_slidemenu_center");
    }
}
