/*
 * Feeds hand-built socket and DNS events into the collector between start() and stop(), then
 * checks the records it produces: a TcpConnection with parsed HTTP messages and timings, and a
 * DnsResult. The first test reads the raw records from getResults(). The second reads them
 * converted to NetResultBean through AgentImpl's net collector. Times are microseconds taken from
 * System.nanoTime(), and each event's span is an offset from that base, so every expected duration
 * is a plain difference.
 */
package com.welvilio.netdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.base.AgentImpl;
import com.welvilio.buffer.ResultRecord;
import com.welvilio.dns.DnsResult;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.session.TcpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Socket and DNS events become a TcpConnection with parsed messages and a DnsResult. */
@RunWith(RobolectricTestRunner.class)
public class NetDataCollectorTest {

    /**
     * Every event gets socket 42 and the same local and remote address and port, so a run of
     * events joins one connection. A caller that wants a separate connection overrides the socket
     * id and local port afterwards.
     */
    private static SocketEventData event(int type, long startUs, long endUs, byte[] content) {
        SocketEventData e = new SocketEventData();
        e.setType(type);
        e.setSocketId(42);
        e.setLocalIP("10.0.0.2");
        e.setLocalPort(40100);
        e.setRemoteIP("10.1.2.3");
        e.setRemotePort(80);
        e.setPid(1);
        e.setTid(5);
        e.setStart(startUs);
        e.setEnd(endUs);
        e.setContent(content);
        return e;
    }

    @Test
    public void socketAndDnsEventsBecomeRecords() {
        NetDataCollector collector = NetDataCollector.getInstance();
        collector.start();
        long t = System.nanoTime() / 1000;
        DnsEventData dns = new DnsEventData();
        dns.setHostname("api.example.com");
        dns.setIp("10.1.2.3");
        dns.setStart(t);
        dns.setEnd(t + 300);
        collector.handleDnsEvent(dns);
        // The connect time asserted below is this type 2 event's span: (t + 900) - (t + 400) =
        // 500.
        collector.handleSocketEvent(event(2, t + 400, t + 900, null));
        collector.handleSocketEvent(event(5, t + 1000, t + 1100,
                "GET /a HTTP/1.1\r\nHost: api.example.com\r\n\r\n".getBytes()));
        collector.handleSocketEvent(event(7, t + 2000, t + 2100,
                "HTTP/1.1 404 Not Found\r\nContent-Length: 3\r\n\r\nnop".getBytes()));
        collector.handleSocketEvent(event(9, t + 3000, t + 3000, null));
        collector.stop();

        TcpConnection conn = null;
        DnsResult dnsResult = null;
        // Matching on socket 42 skips records of any other connection the collector returns. If
        // several DnsResult records come back, the last one wins.
        for (ResultRecord r : collector.getResults()) {
            if (r instanceof TcpConnection && ((TcpConnection) r).getSocketId() == 42) {
                conn = (TcpConnection) r;
            } else if (r instanceof DnsResult) {
                dnsResult = (DnsResult) r;
            }
        }
        assertNotNull(conn);
        assertEquals(500, conn.getConnectTime());
        assertEquals(1, conn.getRequestQueue().size());
        assertEquals(404, conn.getResponseQueue().peek().getStatusCode());
        assertNotNull(dnsResult);
        assertEquals("api.example.com", dnsResult.getUrl());
        // 300 is the DNS event's end minus its start.
        assertEquals(300, dnsResult.getDnsTime());
        // stop() ends the thread; start() works again
        collector.start();
        collector.stop();
    }

    /** A connect result, two requests, the start of a response, then the close: its results. */
    @Test
    public void closedConnectionReportsUnansweredRequests() {
        NetDataCollector collector = NetDataCollector.getInstance();
        collector.start();
        long t = System.nanoTime() / 1000;
        SocketEventData[] events = {event(3, t, t + 700, null),
                event(5, t + 1000, t + 1100, "GET /a HTTP/1.1\r\nHost: api.example.com\r\n\r\n".getBytes()),
                event(5, t + 1200, t + 1300, "GET /b HTTP/1.1\r\nHost: api.example.com\r\n\r\n".getBytes()),
                event(7, t + 2000, t + 2100, "HTTP/1.1 20".getBytes()), event(9, t + 3000, t + 3000, null)};
        for (SocketEventData e : events) {
            // Socket 43 and port 40102 keep these events apart from the connection built by the
            // first test.
            e.setSocketId(43);
            e.setLocalPort(40102);
            collector.handleSocketEvent(e);
        }
        collector.stop();

        boolean found = false;
        // The only received bytes, "HTTP/1.1 20", end before a full status line, and the close
        // event follows. So the second request, /b, is expected to come out with no answer.
        for (NetResultBean r : new AgentImpl(RuntimeEnvironment.getApplication()).getNetCollector().collectNetResults()) {
            if (r.mRequestUrl.endsWith("/b")) {
                found = true;
                assertEquals(642, r.mErrorId); // unanswered
                assertEquals(700, r.mConnectTimeUs); // the connect result's time
            }
        }
        // This fails if no result for /b was produced at all, which the inner asserts alone would
        // not catch.
        assertTrue(found);
    }
}
