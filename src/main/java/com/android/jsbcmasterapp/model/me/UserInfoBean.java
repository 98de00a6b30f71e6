package com.android.jsbcmasterapp.model.me;

import android.content.Context;

import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.Utils;

/**
 * The signed-in user, kept in the preferences by the sign-in.
 */
public class UserInfoBean {
    public String userName;
    public String phone;

    /**
     * The stored user, or null when nobody is signed in.
     */
    public static UserInfoBean restore(Context context) {
        if (!Configs.isLogin(context)) {
            return null;
        }
        UserInfoBean bean = new UserInfoBean();
        bean.userName = Utils.obtainData(context, "userName", "");
        bean.phone = Utils.obtainData(context, "phone", "");
        return bean;
    }
}
