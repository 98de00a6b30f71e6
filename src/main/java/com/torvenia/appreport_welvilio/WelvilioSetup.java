package com.torvenia.appreport_welvilio;

import android.content.Context;
import android.text.TextUtils;

import com.welvilio.agent.android.Welvilio;

public class WelvilioSetup {

    /**
     * Location service is enabled in both branches. withConfigUrl is added only when configAddress
     * is non-empty.
     */
    public void setup(Context context, String key, String configAddress) {
        if(TextUtils.isEmpty(configAddress)){
            Welvilio.withApplicationToken(key)
                    .withLocationServiceEnabled(true)
                    .start(context);
        }else{
            Welvilio.withApplicationToken(key)
                    .withConfigUrl(configAddress)
                    .withLocationServiceEnabled(true)
                    .start(context);
        }

    }

}
