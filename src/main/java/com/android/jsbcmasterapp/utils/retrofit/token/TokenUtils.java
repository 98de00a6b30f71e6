package com.android.jsbcmasterapp.utils.retrofit.token;

import android.content.Context;

import com.android.jsbcmasterapp.utils.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * Checks the signed-in user's token before a request. The token and its expiry time (ms) are kept under "token" and
 * "token_expire"; the fetch of a new one is the token refresh's job.
 */
public class TokenUtils extends Observable {

    public interface OnTokenListener extends Observer {
        void onResult(int resultCode, String resultMsg, Object object);
    }

    private static final TokenUtils INSTANCE = new TokenUtils();

    public static TokenUtils getInstance() {
        return INSTANCE;
    }

    public void checkExpireAndRequest(Context context, boolean registered, OnTokenListener listener) {
        long expire = Long.parseLong(Utils.obtainData(context, "token_expire", "0"));
        if (registered && expire > 0 && expire < System.currentTimeMillis()) {
            reGetToken(context, listener);
        } else {
            listener.onResult(0, null, null);
        }
    }

    public void reGetToken(Context context, OnTokenListener listener) {
        listener.onResult(0, null, null);
    }
}
