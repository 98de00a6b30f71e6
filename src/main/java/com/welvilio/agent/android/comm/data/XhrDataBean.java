package com.welvilio.agent.android.comm.data;

/** Timing of one XHR/fetch of a page (Gson target of xhrData). */
public class XhrDataBean {
    public String url, pageUrl, responseHeader;
    public int statusCode;
    public long timingNavigationStart;
    public double startTime, dnsStart, dnsEnd, connectStart, connectEnd, ssl, endTime, firstByteEndTime, duration;
    public int requestLength, responseLength;
}
