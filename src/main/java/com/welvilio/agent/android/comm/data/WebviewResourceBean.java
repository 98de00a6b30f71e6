/*
 * Data holder for one resource-timing row: navigationStart is a long, the timing points are
 * doubles and the three sizes are longs.
 */
package com.welvilio.agent.android.comm.data;

/** One resource-timing row of a page. */
public class WebviewResourceBean {
    public long navigationStart;
    public double startTime, duration, fetchStart, domainLookupStart, domainLookupEnd, connectStart, connectEnd,
            secureConnectionStart, requestStart, responseStart, responseEnd;
    public String resourceType, name;
    public long transferSize, encodedBodySize, decodedBodySize;

    @Override
    public String toString() {
        // The text holds only name, type, navigationStart, startTime, duration, responseEnd and
        // transferSize, which keeps debug output short.
        return "WebviewResourceBean{name=" + name + ", resourceType=" + resourceType + ", navigationStart=" + navigationStart
                + ", startTime=" + startTime + ", duration=" + duration + ", responseEnd=" + responseEnd
                + ", transferSize=" + transferSize + "}";
    }
}
