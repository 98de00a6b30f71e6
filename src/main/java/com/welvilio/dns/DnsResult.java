package com.welvilio.dns;

import com.welvilio.result.HttpRecord;

/**
 * One DNS look-up: url is the queried domain, host the "@"-joined addresses, headers the CNAME
 * chain; the status code is the resolver's error code (greater than 0 = failed).
 */
public class DnsResult extends HttpRecord {

    private String errorMessage;

    private String cname;

    public DnsResult(long startTime, long relativeStartTime, long dnsTime, String hostname, String ips,
            int errCode) {
        super(startTime, relativeStartTime, dnsTime, hostname, ips, 0);
        setStatusCode(errCode);
        setErrorCode(errCode);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Raw CNAME chain "c1#c2". */
    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setCnames(String[] cnames) {
        setHeaders(cnames);
    }
}
