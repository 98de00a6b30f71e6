/*
 * Request side of the HTTP parser: reads the method and URL from the start line and passes each
 * Host value on to the TCP connection. Both getters return an empty string instead of null, which
 * lets callers such as the HEAD check compare the method directly.
 */
package com.welvilio.http;

import com.welvilio.log.LogUtil;
import com.welvilio.session.TcpConnection;

public class HttpRequest extends HttpParser
{
    private String method = null;

    private String url = null;

    private String host = null;

    private String cookie = null;

    public HttpRequest(TcpConnection conn, long startTime, long endTime, int dataLength, int seq)
    {
        this(conn, startTime, endTime, 1, dataLength, seq);
    }

    public HttpRequest(TcpConnection conn, long startTime, long endTime, int messageCount, int dataLength,
            int seq)
    {
        super(conn, startTime, endTime, messageCount, dataLength, seq);
    }

    /**
     * 解析第一行,解析出method以及url
     */
    @Override
    public void parseStartLine(String line)
    {
        // Splits on runs of whitespace. The first token is the method, the last is skipped, and
        // the tokens between are joined with single spaces as the URL, so "GET /a b HTTP/1.1"
        // gives "/a b". With fewer than three tokens, method and URL stay unset and connection
        // details are logged.
        if (line != null)
        {
            String str = line.trim();
            String[] data = str.split("\\s+");
            if (data.length >= 3)
            {
                method = data[0];
                url = data[1];
                if (data.length > 3)
                {
                    for (int i = 2; i < data.length - 1; i++)
                    {
                        url += " " + data[i];
                    }
                }
            }
            else
            {

                LogUtil.debug( " 请求URL不正常! " + str
                        + ", connectNum:" + getConnection().getInstanceId() + ", localPort"
                        + getConnection().getSrcPort() + "----->targetIP:" + getConnection().getDstAddress()
                        + ":" + getConnection().getDstPort());
            }
        }
    }

    @Override
    public void onHostHeader(String str)
    {
        // Called for each Host line, whose value may include ":port".
        host = str;
        getConnection().setRemoteAddress(host);
    }

    public String getUrl()
    {
        return url == null ? "" : url;
    }

    public String getMethod()
    {
        return method == null ? "" : method;
    }
}
