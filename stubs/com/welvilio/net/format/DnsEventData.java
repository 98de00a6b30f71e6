// Stand-in for the native capture library's DNS event bean (filled by the hook layer and handed
// to NetCollector.reportDnsEvent).
package com.welvilio.net.format;

public class DnsEventData extends CaptureEventData {

    private String hostname;
    private String ip;
    private String errMsg;

    /** Plain host, or "host(CNAME: c1#c2)". */
    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    /** Resolved addresses joined with "@". */
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
}
