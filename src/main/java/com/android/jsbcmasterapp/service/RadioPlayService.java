package com.android.jsbcmasterapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The radio player's service. isBroadcast tells it whether the page in front is not the radio
 * player (BaseFragment.onResume sets it).
 */
public class RadioPlayService extends Service {
    public boolean isBroadcast = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
