package com.welvilio.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.frame.ParsedMessage;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP/1.1 over one connection: a request and a chunked response become one message each. */
@RunWith(RobolectricTestRunner.class)
public class TcpConnectionHttp1Test {

    @Test
    public void parsesRequestAndChunkedResponse() {
        long base = 1_000_000L;
        TcpConnection conn = new TcpConnection(7, base, 0, 0, "10.0.0.2", 40000, "10.1.2.3", 8080);
        conn.setConnectEnd(base + 500, 0);
        conn.addSendData(1, base + 1000, base + 1100,
                "GET /list?page=1 HTTP/1.1\r\nHost: api.example.com:8080\r\n\r\n".getBytes());
        conn.addReceiveData(1, base + 2000, base + 2100,
                ("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n").getBytes());
        conn.addReceiveData(1, base + 3000, base + 3100, "6\r\n world\r\n0\r\n\r\n".getBytes());

        assertEquals(1, conn.getRequestQueue().size());
        ParsedMessage req = conn.getRequestQueue().peek();
        assertTrue(req instanceof HttpRequest);
        assertEquals("GET", ((HttpRequest) req).getMethod());
        assertEquals("api.example.com:8080", conn.getRemoteAddress());

        assertEquals(1, conn.getResponseQueue().size());
        ParsedMessage resp = conn.getResponseQueue().peek();
        assertTrue(resp instanceof HttpResponseMessage);
        assertEquals(200, resp.getStatusCode());
        assertEquals("application/json", ((HttpResponseMessage) resp).getMimeType());
        assertTrue(resp.getStartOffset() > req.getStartOffset());

        // the next exchange on the kept-alive connection: the header name in another case, the body in a
        // later read; the response is its 38 header bytes and 5 body bytes
        conn.addSendData(2, base + 4000, base + 4100, "GET /b HTTP/1.1\r\n\r\n".getBytes());
        conn.addReceiveData(2, base + 5000, base + 5100,
                "HTTP/1.1 200 OK\r\nContent-length: 5\r\n\r\n".getBytes());
        conn.addReceiveData(2, base + 6000, base + 6100, "hello".getBytes());
        assertEquals(2, conn.getResponseQueue().size());
        assertEquals(43, ((ParsedMessage) conn.getResponseQueue().toArray()[1]).getDataLength());
    }

    /**
     * Two requests in one read, the first an OPTIONS, the second chunked with lowercase header names and a
     * trailer; the second response's header starts behind the first's body and ends in the next read.
     */
    @Test
    public void pipelinedAndSplitMessages() {
        long base = 2_000_000L;
        TcpConnection conn = new TcpConnection(8, base, 0, 0, "10.0.0.2", 40001, "10.1.2.3", 8080);
        conn.setConnectEnd(base + 500, 0);
        conn.addSendData(1, base + 1000, base + 1100, ("OPTIONS * HTTP/1.1\r\nHost: a.test\r\n\r\nPOST /b HTTP/1.1\r\n"
                + "transfer-encoding: chunked\r\ntrailer: x-sum\r\n\r\n2\r\nhi\r\n0\r\nx-sum: 1\r\n\r\n").getBytes());
        conn.addReceiveData(1, base + 2000, base + 2100,
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nokHTTP/1.1 404 Not".getBytes());
        conn.addReceiveData(1, base + 3000, base + 3100,
                " Found\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nno".getBytes());

        Object[] reqs = conn.getRequestQueue().toArray();
        assertEquals(2, reqs.length);
        assertEquals("OPTIONS", ((HttpRequest) reqs[0]).getMethod());
        assertEquals("/b", ((HttpRequest) reqs[1]).getUrl());
        assertNull(conn.getInboundMessage());
        Object[] resps = conn.getResponseQueue().toArray();
        assertEquals(2, resps.length);
        assertEquals(404, ((HttpResponseMessage) resps[1]).getStatusCode());
        assertEquals("text/plain", ((HttpResponseMessage) resps[1]).getMimeType());
    }
}
