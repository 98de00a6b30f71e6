package com.android.jsbcmasterapp.utils;

import android.content.Context;

public class Configs {

    public static final String[] PERMESSION_CAMERA = {android.Manifest.permission.CAMERA};

    /** Signed in when the sign-in stored a token. */
    public static boolean isLogin(Context context) {
        return JsonUtils.checkStringIsNull(Utils.obtainData(context, "token", ""));
    }
}
