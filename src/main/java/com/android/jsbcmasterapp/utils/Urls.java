package com.android.jsbcmasterapp.utils;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Server addresses from assets/config.json. */
public class Urls {

    public static String baseUrl = "";
    public static Map<String, Object> serverMap = new HashMap<>();
    /** A topic's detail; %s = the topic's id. */
    public static String TOPIC_DETAIL = "api/topic/detail?id=%s";

    public static void init(Context context) {
        try {
            JSONObject config = new JSONObject(Utils.readAssets(context, "config.json"));
            baseUrl = config.optString("apiServer", baseUrl);
            JSONObject servers = config.optJSONObject("servers");
            if (servers != null) {
                for (Iterator<String> keys = servers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    serverMap.put(key, servers.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
