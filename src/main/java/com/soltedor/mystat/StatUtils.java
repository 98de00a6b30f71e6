package com.soltedor.mystat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * Device and app facts for the stats server.
 */
class StatUtils {

    /** What the settings request tells the server about this app and device. */
    static JSONObject getBaseInfo(Context context, String appId) throws Exception {
        JSONObject info = new JSONObject();
        info.put("appId", appId);
        info.put("packageName", context.getPackageName());
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("appVersion", pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("appVersion", "");
        }
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        info.put("network", NetTools.getCurrentNetworkType(context));
        return info;
    }

    /**
     * Whether the competitor app is installed: appUrl is either a link scheme the app opens (e.g. "xyz://") or its
     * package name.
     */
    static boolean checkAppInstalled(Context context, String appUrl) {
        if (!StatJsonUtils.checkStringIsNull(appUrl)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (appUrl.contains(":")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            return intent.resolveActivity(pm) != null;
        }
        try {
            pm.getPackageInfo(appUrl, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
