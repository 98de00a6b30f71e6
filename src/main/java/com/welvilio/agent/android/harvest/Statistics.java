package com.welvilio.agent.android.harvest;

import com.welvilio.action.DataRecorder;
import com.welvilio.device.DeviceManager;

/**
 * The statistics calls a web page makes through the JS bridge, handed to the agent's custom data:
 * the member id, custom events and custom page timings.
 */
public class Statistics {

    private Statistics() {
    }

    public static void onMemberId(String id) {
        DeviceManager.setMemberId(id);
    }

    public static void onEvent(String eventId, String label) {
        DataRecorder.addEvent(eventId, label);
    }

    /** A page of the web app starts: its name is the timing's id, pp its title. */
    public static void onPageStart(String pageName, String pp) {
        DataRecorder.startActivity(pageName, pp == null || pp.isEmpty() ? pageName : pp);
    }

    public static void onPageEnd(String pageName, String pp) {
        DataRecorder.endActivity(pageName, pp == null || pp.isEmpty() ? pageName : pp);
    }
}
