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
    public static String TOPIC_DETAIL = "topic/detail?id=%s";
    /** Ask-politics questions of a list type: %d type, %d orderIndex (publishTime cursor, 0 = newest), %d pageSize. */
    public static String POLITICS_QUESTIONS = "politics/questions?type=%d&orderIndex=%d&pageSize=%d";
    /** One department with a page of its questions: %s id, %d orderIndex, %d pageSize. */
    public static String DEPARTMENT_DETAIL = "politics/department?id=%s&orderIndex=%d&pageSize=%d";
    public static String DEPARTMENTS = "politics/departments";
    /** POST {"phone","password"}. */
    public static String USER_LOGIN = "user/login";
    /** POST {} with the old token; answers a new token and its lifetime (expiresIn, seconds). */
    public static String TOKEN_REFRESH = "user/token/refresh";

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
