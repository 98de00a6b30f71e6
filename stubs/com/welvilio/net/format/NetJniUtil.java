// Stand-in for the native capture library (JNI wrapper around the hook .so that taps the
// process's sockets and DNS). For now it only lets the agent start and stop capture; it does not
// yet deliver socket or DNS events.
package com.welvilio.net.format;

import android.content.Context;

import com.welvilio.netdata.NetCollector;

public class NetJniUtil {

    private static volatile boolean capturing = false;

    private final Context context;

    public NetJniUtil(Context context) {
        this.context = context;
    }

    /** Starts capture for this process; 0 = success. */
    public int DB559E062E10D35448AC161EE6542097(Context ctx, int hookFlag) {
        capturing = true;
        return 0;
    }

    /** Stops capture. */
    public int A73B6E14A665E8A0757D352AB7D5CD06() {
        capturing = false;
        return 0;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    public void clearDnsMsg() {
        NetCollector.flushSessions();
    }

    public void clearSocketMsg() {
        NetCollector.dropSessions();
    }

    /** "domain#cname1#cname2..." for a domain, or null when none is known. */
    public String getDNSCNAME(String domain) {
        return null;
    }

    public String getSoVersion() {
        return "jvm-stub";
    }

    Context getContext() {
        return context;
    }
}
