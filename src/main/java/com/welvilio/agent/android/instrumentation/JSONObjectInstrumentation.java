package com.welvilio.agent.android.instrumentation;

import org.json.JSONObject;

/** Serialises the object as it wraps. */
public class JSONObjectInstrumentation {

    public static String toString(JSONObject object) {
        return object.toString();
    }
}
