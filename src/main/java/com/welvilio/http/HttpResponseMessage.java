package com.welvilio.http;

import com.welvilio.buffer.ByteUtils;
import com.welvilio.session.TcpConnection;

/** One HTTP/1.x response of a connection. */
public class HttpResponseMessage extends HttpParser
{
    public HttpResponseMessage(TcpConnection conn, long startTime, long endTime, int dataLength, int seq)
    {
        super(conn, startTime, endTime, 1, dataLength, seq);
    }

    /**
     * 解析状态行, 例如 "HTTP/1.1 404 Not Found"
     */
    @Override
    public void parseStartLine(String line)
    {
        setCode(HttpUtils.parseStatusCode(line));
    }

    @Override
    public int getStatusCode()
    {
        return getCode();
    }

    @Override
    public String getHeaders()
    {
        return getRawData();
    }

    /** Content-Type of the response without parameters, or null when absent. */
    public String getMimeType()
    {
        String type = ByteUtils.getHeaderValue(HttpUtils.CONTENT_TYPE, getRawData());
        int semi = type.indexOf(';');
        if (semi >= 0)
        {
            type = type.substring(0, semi);
        }
        type = type.trim();
        return type.isEmpty() ? null : type;
    }
}
