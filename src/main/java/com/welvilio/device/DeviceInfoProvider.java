/*
 * Collects a fixed description of the device and app for reporting: OS, brand, model, CPU, screen,
 * language, memory, root check, channel and a persistent device id. The constructor only stores
 * the context, and every public field stays at its default until init() fills it, so init() must
 * run before the fields are read. When the context is null, init() fills only the fields that come
 * from Build, Locale and files. That leaves displaySize, totalMemory, channelId and deviceIdArray
 * unset. getDeviceId() caches its id in memory and in preferences, so the id stays the same across
 * runs.
 */
package com.welvilio.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.UUID;

/** What the device is, read once from Build, the package manager and the system services. */
public class DeviceInfoProvider {

    private static final String PREFS = "WelvilioDevice";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context context;

    public String osVersion;
    public String channelId;
    public String brandName;
    public String model;
    public String cpuModel;
    public String cpuInstructionSet;
    public String cpuHardware;
    public String displaySize;
    public String language;
    public String customizedOsVersion;
    public boolean isRoot;
    /** MB */
    public float totalMemory;
    /**
     * One entry when ANDROID_ID is unavailable, otherwise two, with the generated id always first.
     */
    public String[] deviceIdArray;

    /**
     * Cache for getDeviceId(); stays null until the first call that has a context.
     */
    private String deviceId;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Reads everything in one pass; calling it again overwrites the fields with fresh values.
     */
    public void init() {
        osVersion = Build.VERSION.RELEASE;
        brandName = Build.BRAND;
        model = Build.MODEL;
        cpuHardware = Build.HARDWARE;
        // The first ABI is the device's preferred one, e.g. "arm64-v8a"; the empty string covers a
        // null or empty array.
        cpuInstructionSet = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        cpuModel = readCpuModel();
        customizedOsVersion = Build.DISPLAY;
        Locale locale = Locale.getDefault();
        // For example "en-US"; a locale without a country gives "en-".
        language = locale.getLanguage() + "-" + locale.getCountry();
        // Only checks whether an su binary exists in one of these two paths.
        isRoot = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            displaySize = dm.widthPixels + "*" + dm.heightPixels;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // totalMem is in bytes, so 4294967296 bytes gives 4096.0 MB.
                totalMemory = mi.totalMem / (1024f * 1024f);
            }
            channelId = readChannel();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // getDeviceId() is called here, so init() also creates and stores the id on first run.
            deviceIdArray = androidId == null ? new String[]{getDeviceId()} : new String[]{getDeviceId(), androidId};
        }
    }

    /** "versionName(versionCode)", e.g. "1.0(1)". */
    public String getAppVersion() {
        // A context is needed to reach the package manager; without one the result is "" rather
        // than null.
        if (context == null) {
            return "";
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName + "(" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A random id made on first use and kept in preferences. */
    public synchronized String getDeviceId() {
        // Checked under the method's lock, so concurrent first calls create only one id.
        if (deviceId != null) {
            return deviceId;
        }
        if (context == null) {
            return "";
        }
        // Null context returns "" without caching; the context is final, so every later call
        // returns "" as well.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes the preference asynchronously; the in-memory cache makes the new id
            // visible to later calls straight away.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Returns the manifest meta-data value "CHANNEL", or "" when it is absent or the lookup
     * throws.
     */
    private String readChannel() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object channel = ai.metaData.get("CHANNEL");
                if (channel != null) {
                    // String.valueOf accepts meta-data of any type, such as a number as well as a
                    // string.
                    return String.valueOf(channel);
                }
            }
        } catch (Exception e) {
            // no channel declared
        }
        return "";
    }

    /**
     * Returns the value of the first /proc/cpuinfo line whose key is "Hardware", "model name" or
     * "Processor"; the file order decides which of the three wins.
     */
    private static String readCpuModel() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines without a key, including those that start with ':'.
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    if (key.equals("Hardware") || key.equals("model name") || key.equals("Processor")) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (Exception e) {
            // not readable
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Also reached when the file is readable but none of the keys appear.
        return Build.HARDWARE;
    }
}
