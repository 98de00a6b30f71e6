/*
 * Answers live queries about the device's state through one shared instance, reading the system
 * services at the moment of each call and caching almost nothing. A null context makes each
 * context-based getter return a fixed fallback, such as 0, -1, false or null. CPU use is the
 * exception: readCpuUsage keeps the previous sample for the app and for the system, so each result
 * is the average since the last read, and start() takes the first samples. The member id and
 * key-value text are volatile strings set by the app and never null. Location is read only when
 * AgentConfig enables it and a location permission is granted.
 */
package com.welvilio.device;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.base.AgentConfig;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The device's state, read from the system services when asked: place (only when location is
 * enabled), orientation, switches, storage, memory, battery and CPU use, plus the member id and the
 * key-value text the app set.
 */
public class DeviceStateProvider {

    /**
     * Created eagerly; the context is attached later by prepare(), because the constructor has
     * none.
     */
    private static final DeviceStateProvider instance = new DeviceStateProvider();

    public static DeviceStateProvider getInstance() {
        return instance;
    }

    private Context context;
    private volatile boolean started;
    /**
     * Setters map null to "", so the getters never return null.
     */
    private volatile String memberId = "";
    private volatile String keyValue = "";

    /**
     * -1 marks "no app sample yet", so the first app read only records a baseline.
     */
    private long lastAppCpuMs = -1;
    private long lastAppWallMs = -1;
    private float lastAppCpu;
    /**
     * {total, idle} from readProcStat() at the previous successful read; null until the first
     * successful read.
     */
    private long[] lastSystemCpu;
    private float lastSystemCpuUse;

    private DeviceStateProvider() {
    }

    /** Takes the application context. */
    public void prepare() {
        // Only the first non-null context is kept; later calls do not replace it.
        if (context == null) {
            context = ContextHolder.getContext();
        }
    }

    /** Takes the first CPU samples, so the next reads give use over a span. */
    public void start() {
        prepare();
        started = true;
        // Both calls only set baselines and return the previous values (0 at first); use over an
        // interval appears from the next reads on.
        readCpuUsage(true);
        readCpuUsage(false);
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** A report the app sends (JSON text) is kept as the key-value text of the device state. */
    public void sendReport(String json) {
        // A new report replaces the previous text rather than adding to it; null clears it to "".
        keyValue = json == null ? "" : json;
    }

    public void setUserInfo(String userInfo) {
        sendReport(userInfo);
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId == null ? "" : memberId;
    }

    /**
     * CPU use in percent since the previous read: the app's own (app true, from its CPU time) or
     * the system's (from /proc/stat, 0 where that is not readable).
     */
    public synchronized float readCpuUsage(boolean app) {
        if (app) {
            // Process CPU time and elapsed real time are both in milliseconds, so their deltas can
            // be divided directly.
            long cpu = Process.getElapsedCpuTime();
            long wall = SystemClock.elapsedRealtime();
            // Needs a baseline and time that has moved forward; otherwise the last value is
            // returned again, after the baseline is updated.
            if (lastAppWallMs >= 0 && wall > lastAppWallMs) {
                int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
                // Spread over all cores and clamped to 0..100: 200 ms of CPU in 1000 ms on 4 cores
                // gives 200*100/(1000*4) = 5%.
                lastAppCpu = Math.max(0f, Math.min(100f, (cpu - lastAppCpuMs) * 100f / ((wall - lastAppWallMs) * cores)));
            }
            lastAppCpuMs = cpu;
            lastAppWallMs = wall;
            return lastAppCpu;
        }
        long[] now = readProcStat();
        // A failed read or unchanged counters keep the last value instead of dividing by zero.
        if (now != null && lastSystemCpu != null && now[0] > lastSystemCpu[0]) {
            // Busy share of the interval: total delta 1000 with idle delta 750 gives (1 - 0.75) *
            // 100 = 25%.
            lastSystemCpuUse = (1f - (now[1] - lastSystemCpu[1]) / (float) (now[0] - lastSystemCpu[0])) * 100f;
        }
        if (now != null) {
            // A failed read keeps the old baseline, so the next good read spans both intervals.
            lastSystemCpu = now;
        }
        return lastSystemCpuUse;
    }

    /** Memory in use in MB: the app's own (app true) or the system's. */
    public float readMemoryUsage(boolean app) {
        if (app) {
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            // Total PSS is reported in kB, so dividing by 1024 gives MB.
            float pssMb = mi.getTotalPss() / 1024f;
            if (pssMb > 0) {
                return pssMb;
            }
            Runtime rt = Runtime.getRuntime();
            // Used when PSS comes back as 0; this counts only the Java heap in use, converted from
            // bytes to MB.
            return (rt.totalMemory() - rt.freeMemory()) / (1024f * 1024f);
        }
        ActivityManager.MemoryInfo mi = systemMemory();
        // Used memory is total minus available, in MB; 0 when the service is unavailable.
        return mi == null ? 0 : (mi.totalMem - mi.availMem) / (1024f * 1024f);
    }

    public float getAppUsedMemory() {
        return readMemoryUsage(true);
    }

    public float getAppUsedCpu() {
        return readCpuUsage(true);
    }

    public float getSystemUsedCpu() {
        return readCpuUsage(false);
    }

    /** Free system memory in MB. */
    public float getSystemUsableMemory() {
        ActivityManager.MemoryInfo mi = systemMemory();
        return mi == null ? 0 : mi.availMem / (1024f * 1024f);
    }

    /** Free space of the data partition in MB. */
    public float getUsableStorage() {
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            return fs.getAvailableBytes() / (1024f * 1024f);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Battery level in percent, -1 when unknown. */
    public int getBattery() {
        if (context == null) {
            return -1;
        }
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // level 45 of scale 100 gives 45, and level 3 of scale 5 gives 60; a missing level or a
        // non-positive scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public int getOrientation() {
        return context == null ? Configuration.ORIENTATION_UNDEFINED : context.getResources().getConfiguration().orientation;
    }

    public boolean isGpsOpen() {
        LocationManager lm = locationManager();
        try {
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBluetoothOpen() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the screen's rotation is locked (auto-rotate off). */
    public boolean isOrientationLockOpen() {
        if (context == null) {
            return false;
        }
        // An absent setting defaults to 1 (auto-rotate on), so it reads as unlocked; only 0 means
        // locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
    }

    public boolean isNetworkConnected() {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connected only when there is an active network and it reports connected; no active
            // network means false.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public double getLatitude() {
        Location location = lastLocation();
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = lastLocation();
        return location == null ? 0 : location.getLongitude();
    }

    private Location lastLocation() {
        // only when the app asked for it (withLocationServiceEnabled)
        if (!AgentConfig.getInstance().isLocationEnabled() || context == null) {
            return null;
        }
        // Both checks must fail to give up; either a fine or a coarse permission is enough.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = locationManager();
        if (lm == null) {
            return null;
        }
        try {
            Location best = null;
            // Only enabled providers are asked; the newest fix among them wins.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // Compared by fix time, so a stale GPS fix loses to a newer network fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }

    private LocationManager locationManager() {
        // Returns null without a context, so the callers need no separate null check.
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private ActivityManager.MemoryInfo systemMemory() {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi;
    }

    /** {total jiffies, idle jiffies} of the first line of /proc/stat, or null. */
    private static long[] readProcStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            // Only the aggregate line starting with "cpu " is used, not the per-core "cpu0" lines.
            if (line == null || !line.startsWith("cpu ")) {
                return null;
            }
            String[] parts = line.trim().split("\\s+");
            long total = 0;
            // Starts at 1 to skip the "cpu" label; every numeric column counts toward the total.
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            // Columns 4 and 5 are idle and iowait in the /proc/stat layout, and both count as
            // idle; a short line throws and is caught below as null.
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[]{total, idle};
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
