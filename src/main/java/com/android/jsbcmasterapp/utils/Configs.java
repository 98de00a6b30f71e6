package com.android.jsbcmasterapp.utils;

import android.content.Context;

public class Configs {

    public static final String[] PERMESSION_CAMERA = {android.Manifest.permission.CAMERA};

    /** Signed in when the sign-in stored a token. */
    public static boolean isLogin(Context context) {
        return JsonUtils.checkStringIsNull(Utils.obtainData(context, "token", ""));
    }

    /**
     * isLogin(context); when signed out it also opens the sign-in page (mode 0: a plain start).
     */
    public static boolean isLogin(Context context, int mode) {
        if (isLogin(context)) {
            return true;
        }
        android.content.Intent intent = new android.content.Intent()
                .setClassName(context, "com.android.jsbcmasterapp.user.activity.LoginActivity");
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return false;
    }
}
