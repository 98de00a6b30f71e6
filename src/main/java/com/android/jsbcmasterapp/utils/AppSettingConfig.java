package com.android.jsbcmasterapp.utils;

import android.content.Context;

import org.json.JSONObject;

/** App settings from assets/config.json. */
public class AppSettingConfig {

    public static String root = "tab";
    public static String weather = "";
    public static int imagePos;

    public static void init(Context context) {
        try {
            JSONObject config = new JSONObject(Utils.readAssets(context, "config.json"));
            root = config.optString("root", root);
            weather = config.optString("weather", weather);
            imagePos = config.optInt("imagePos", imagePos);
            // read by the WeChat entries: the pay result's broadcast prefix and the WeChat app id
            Utils.saveData(context, "app_package", context.getPackageName());
            Utils.saveData(context, "wxkey", config.optString("wxkey"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
