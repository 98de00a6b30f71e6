// Stand-in for the native capture library's socket event bean (filled by the hook layer and
// handed to NetCollector.reportSocketEvent).
package com.welvilio.net.format;

public class SocketEventData {

    private int type;
    private int errCode;
    private int socketId;
    private int localPort;
    private int remotePort;
    private String localIP;
    private String remoteIP;
    private long start_sec;
    private long start_usec;
    private long end_sec;
    private long end_usec;
    private int tid;
    private int pid;
    private byte[] content;
    private boolean background;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getErrCode() { return errCode; }
    public void setErrCode(int errCode) { this.errCode = errCode; }
    public int getSocketId() { return socketId; }
    public void setSocketId(int socketId) { this.socketId = socketId; }
    public int getLocalPort() { return localPort; }
    public void setLocalPort(int localPort) { this.localPort = localPort; }
    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
    public String getLocalIP() { return localIP; }
    public void setLocalIP(String localIP) { this.localIP = localIP; }
    public String getRemoteIP() { return remoteIP; }
    public void setRemoteIP(String remoteIP) { this.remoteIP = remoteIP; }
    public long getStart_sec() { return start_sec; }
    public long getStart_usec() { return start_usec; }
    public long getEnd_sec() { return end_sec; }
    public long getEnd_usec() { return end_usec; }

    /** Start time in microseconds on the capture clock. */
    public void setStart(long micros) {
        this.start_sec = micros / 1000000L;
        this.start_usec = micros % 1000000L;
    }

    /** End time in microseconds on the capture clock. */
    public void setEnd(long micros) {
        this.end_sec = micros / 1000000L;
        this.end_usec = micros % 1000000L;
    }

    public int getTid() { return tid; }
    public void setTid(int tid) { this.tid = tid; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
    public boolean isBackground() { return background; }
    public void setBackground(boolean background) { this.background = background; }
}
