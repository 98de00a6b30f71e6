// Stand-in for the native capture library's socket event bean (filled by the hook layer and
// handed to NetCollector.reportSocketEvent).
package com.welvilio.net.format;

/**
 * Carries one tapped socket event's fields, filled by NetJniUtil.Sink from SocketTap's events for
 * NetCollector.
 */
public class SocketEventData extends CaptureEventData {

    private int type;
    private int socketId;
    private int localPort;
    private int remotePort;
    private String localIP;
    private String remoteIP;
    private byte[] content;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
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
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
}
