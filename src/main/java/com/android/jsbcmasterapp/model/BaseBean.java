package com.android.jsbcmasterapp.model;

import android.content.Context;

/** Empty result of a request, and the base of the modules that config.json lists. */
public class BaseBean {

    public void initConfig(Context context) {
    }
}
