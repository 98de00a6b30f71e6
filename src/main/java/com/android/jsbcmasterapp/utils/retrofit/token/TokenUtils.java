package com.android.jsbcmasterapp.utils.retrofit.token;

import android.content.Context;

import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Checks the signed-in user's token before a request. The token and its expiry time (ms) are kept under "token" and
 * "token_expire". A new token is fetched from the server (refresh call with the old token); requests waiting for it are
 * parked as observers and notified (arg: 0 fetched, -1 failed) when the fetch is done.
 */
public class TokenUtils extends Observable {

    public interface OnTokenListener extends Observer {
        void onResult(int resultCode, String resultMsg, Object object);
    }

    private static final TokenUtils INSTANCE = new TokenUtils();

    private boolean fetching;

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

    /** Fetches a new token for the stored one; listener.update is called once it is stored (or the fetch failed). */
    public void reGetToken(final Context context, OnTokenListener listener) {
        synchronized (this) {
            addObserver(listener);
            if (fetching) return;
            fetching = true;
        }
        ApiRequest.getInstace().requestPostJsonCall(context, Urls.TOKEN_REFRESH, new JSONObject(), true, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int responseCode, String response) {
                int result = -1;
                try {
                    JSONObject reply = new JSONObject(response == null ? "{}" : response);
                    JSONObject data = reply.optJSONObject("data");
                    if (responseCode == 0 && reply.optInt("code") == 200 && data != null && data.optString("token").length() > 0) {
                        Utils.saveData(context, "token", data.getString("token"));
                        Utils.saveData(context, "token_expire", String.valueOf(System.currentTimeMillis() + data.optLong("expiresIn") * 1000));
                        result = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                done(result);
            }

            @Override
            public void onFailure(int requestCode, String errorMsg) {
                done(-1);
            }
        });
    }

    private synchronized void done(int result) {
        fetching = false;
        setChanged();
        notifyObservers(result);
        deleteObservers();
    }
}
