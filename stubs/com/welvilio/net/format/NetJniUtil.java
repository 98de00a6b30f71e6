// Stand-in for the native capture library (JNI wrapper around the hook .so that taps the
// process's sockets and DNS). On the JVM the tap is SocketTap (socket implementation factory and
// name-service wrapper); this class turns its events into SocketEventData / DnsEventData and hands
// them to NetCollector, as the native library's upcalls do.
package com.welvilio.net.format;

import android.content.Context;

import com.welvilio.netdata.NetCollector;

import java.util.function.Consumer;

public class NetJniUtil {

    private static volatile boolean capturing = false;

    private final Context context;

    public NetJniUtil(Context context) {
        this.context = context;
    }

    /**
     * The tap shared by the whole process: SocketTap as loaded by the system class loader (one
     * socket factory per JVM, also when several class loaders load this class), else our own.
     */
    private static Class<?> tapClass() {
        try {
            return Class.forName(SocketTap.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            return SocketTap.class;
        }
    }

    /** Starts capture for this process; 0 = success. */
    public int DB559E062E10D35448AC161EE6542097(Context ctx, int hookFlag) {
        try {
            Object ok = tapClass().getMethod("start", Consumer.class).invoke(null, new Sink(android.os.Process.myPid()));
            capturing = Boolean.TRUE.equals(ok);
        } catch (Throwable e) {
            capturing = false;
        }
        return capturing ? 0 : -1;
    }

    /** Stops capture. */
    public int A73B6E14A665E8A0757D352AB7D5CD06() {
        capturing = false;
        try {
            tapClass().getMethod("stop").invoke(null);
        } catch (Throwable e) {
            return -1;
        }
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

    /** Takes SocketTap's events (see its SOCKET / DNS layouts) and reports them. */
    static final class Sink implements Consumer<Object[]> {
        private final int pid;

        Sink(int pid) {
            this.pid = pid;
        }

        @Override
        public void accept(Object[] event) {
            if (SocketTap.SOCKET.equals(event[0])) {
                SocketEventData data = new SocketEventData();
                data.setType((Integer) event[1]);
                data.setErrCode((Integer) event[2]);
                data.setSocketId((Integer) event[3]);
                data.setLocalIP((String) event[4]);
                data.setLocalPort((Integer) event[5]);
                data.setRemoteIP((String) event[6]);
                data.setRemotePort((Integer) event[7]);
                data.setStart((Long) event[8]);
                data.setEnd((Long) event[9]);
                data.setTid((Integer) event[10]);
                data.setContent((byte[]) event[11]);
                data.setPid(pid);
                NetCollector.reportSocketEvent(data);
            } else if (SocketTap.DNS.equals(event[0])) {
                DnsEventData data = new DnsEventData();
                data.setHostname((String) event[1]);
                data.setIp((String) event[2]);
                data.setErrCode((Integer) event[3]);
                data.setErrMsg((String) event[4]);
                data.setStart((Long) event[5]);
                data.setEnd((Long) event[6]);
                data.setTid((Integer) event[7]);
                data.setPid(pid);
                NetCollector.reportDnsEvent(data);
            }
        }
    }
}
