/*
 * Result record for one HTTP exchange, holding its URL, host, user agent and header lines. The
 * constructor sets both data and total length to the given length. It then passes the record to
 * HookRegistry's start listeners, so they receive it with its URL, host and lengths already set.
 */
package com.welvilio.result;

import com.welvilio.buffer.ResultRecord;
import com.welvilio.hook.HookRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 抓取结果<br>
 */
public class HttpRecord extends ResultRecord
{
    private String url = null;

    private String host = null;

    private String userAgent = null;

    private List<String> headers;

    public HttpRecord(long startTime, long endTime, long duration, String url, String host, int length)
    {
        super((short) 1, startTime, endTime, duration);
        this.url = url;
        this.host = host;

        setDataLength(length);
        setTotalLength(length);
        HookRegistry.getInstance().notifyStart(this);
    }

    /** DNS duration in microseconds. */
    public long getDnsTime()
    {
        return getDuration();
    }

    /** Absolute time of the record (microseconds), never 0 for a real event. */
    public long getMonitorTime()
    {
        return getBaseTime();
    }

    public String getUrl()
    {
        return url;
    }

    public String getHost()
    {
        return host;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setHeaders(String[] headers)
    {
        // A null or empty array keeps the current list. Otherwise the list is created if needed
        // and its contents are replaced by the array's elements.
        if(null == headers || 0 == headers.length)
        {
            return;
        }
        if(null == this.headers)
        {
            this.headers = new ArrayList<String>(headers.length);
        }
        this.headers.clear();
        this.headers.addAll(Arrays.asList(headers));
    }

    public List<String> getHeaders()
    {
        // Creates an empty list on first use and returns the record's own list, so changes made by
        // a caller stay in the record.
        if (headers == null)
        {
            headers = new ArrayList<String>();
        }
        return headers;
    }
}
