// Stand-in for the native capture library's DNS event bean (filled by the hook layer and handed
// to NetCollector.reportDnsEvent).
package com.welvilio.net.format;

public class DnsEventData {

    private String hostname;
    private String ip;
    private int errCode;
    private String errMsg;
    private int tid;
    private int pid;
    private long start_sec;
    private long start_usec;
    private long end_sec;
    private long end_usec;
    private boolean background;

    /** Plain host, or "host(CNAME: c1#c2)". */
    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    /** Resolved addresses joined with "@". */
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public int getErrCode() { return errCode; }
    public void setErrCode(int errCode) { this.errCode = errCode; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public int getTid() { return tid; }
    public void setTid(int tid) { this.tid = tid; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public long getStart_sec() { return start_sec; }
    public long getStart_usec() { return start_usec; }
    public long getEnd_sec() { return end_sec; }
    public long getEnd_usec() { return end_usec; }

    public void setStart(long micros) {
        this.start_sec = micros / 1000000L;
        this.start_usec = micros % 1000000L;
    }

    public void setEnd(long micros) {
        this.end_sec = micros / 1000000L;
        this.end_usec = micros % 1000000L;
    }

    public boolean isBackground() { return background; }
    public void setBackground(boolean background) { this.background = background; }
}
