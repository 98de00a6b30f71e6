/*
 * Builds HTTP/2 traffic byte by byte and feeds it straight into a TcpConnection, then checks the
 * parsed streams in its request and response queues. Client bytes go in through addSendData and
 * server bytes through addReceiveData. frame() writes the 9-byte HTTP/2 frame header ahead of each
 * payload. concat() joins the preface, frames and HPACK header blocks into one read. Header blocks
 * use only static-table indexes and one literal, so decoding needs no earlier dynamic-table state.
 */
package com.welvilio.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.http2.Http2Stream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * h2c with prior knowledge: preface + SETTINGS + HEADERS on stream 1, answered by SETTINGS,
 * HEADERS (:status 200) and DATA with END_STREAM; one Http2Stream per direction.
 */
@RunWith(RobolectricTestRunner.class)
public class Http2ParserTest {

    /**
     * Length is 24 bits and the stream id 32 bits, both big-endian.
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift picks out one
     * byte. A 17-byte payload on stream 1 gives 00 00 11, then the type and flags, then 00 00 00
     * 01.
     */
    private static byte[] frame(int type, int flags, int stream, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(payload.length >>> 16);
        out.write(payload.length >>> 8);
        out.write(payload.length);
        out.write(type);
        out.write(flags);
        out.write(stream >>> 24);
        out.write(stream >>> 16);
        out.write(stream >>> 8);
        out.write(stream);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void parsesOneStreamEachWay() {
        long base = 9_000_000L;
        TcpConnection conn = new TcpConnection(11, base, 0, 0, "10.0.0.2", 40002, "10.1.2.3", 80);
        conn.setConnectEnd(base + 500, 0);
        // :method GET, :scheme http, :path /, literal :authority "h2.test" (indexed name 1)
        byte[] reqHeaders = concat(new byte[] {(byte) 0x82, (byte) 0x86, (byte) 0x84, 0x41, 7},
                "h2.test".getBytes());
        // After the 24-byte client preface come an empty SETTINGS frame (type 4) on stream 0 and a
        // HEADERS frame (type 1) on stream 1. That HEADERS frame has flags 0x5, END_STREAM plus
        // END_HEADERS, since the GET has no body.
        byte[] request = concat("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(), frame(4, 0, 0, new byte[0]),
                frame(1, 0x5, 1, reqHeaders));
        conn.addSendData(3, base + 1000, base + 1100, request);
        // The server sends an empty SETTINGS frame, then HEADERS with only END_HEADERS. Its single
        // byte 0x88 is static index 8, :status 200. A DATA frame "hello" with END_STREAM then
        // closes the stream.
        conn.addReceiveData(3, base + 2000, base + 2100, concat(frame(4, 0, 0, new byte[0]),
                frame(1, 0x4, 1, new byte[] {(byte) 0x88}), frame(0, 0x1, 1, "hello".getBytes())));

        assertTrue(conn.isHttp2());
        assertEquals(1, conn.getRequestQueue().size());
        Http2Stream req = (Http2Stream) conn.getRequestQueue().peek();
        // The URL is built from :scheme http, :authority h2.test and :path /.
        assertEquals("http://h2.test/", req.getUrl());
        assertEquals(1, conn.getResponseQueue().size());
        Http2Stream resp = (Http2Stream) conn.getResponseQueue().peek();
        assertEquals(200, resp.getStatusCode());
    }

    /** Frame types: a header block split by CONTINUATION, WINDOW_UPDATE and PING on stream 0, RST_STREAM. */
    @Test
    public void continuationAndResetStream() {
        long base = 9_500_000L;
        TcpConnection conn = new TcpConnection(12, base, 0, 0, "10.0.0.2", 40003, "10.1.2.3", 80);
        conn.setConnectEnd(base + 500, 0);
        // The request header block is split in two. HEADERS without END_HEADERS carries :method
        // and :scheme. CONTINUATION (type 9) with END_HEADERS carries :path and :authority. An
        // empty DATA frame with END_STREAM then ends the request.
        byte[] request = concat("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(), frame(4, 0, 0, new byte[0]),
                frame(1, 0x0, 1, new byte[] {(byte) 0x82, (byte) 0x86}),
                frame(9, 0x4, 1, concat(new byte[] {(byte) 0x84, 0x41, 7}, "h2.test".getBytes())),
                frame(0, 0x1, 1, new byte[0]));
        conn.addSendData(3, base + 1000, base + 1100, request);
        // WINDOW_UPDATE (increment 0x1000 = 4096) and an 8-byte PING both sit on stream 0, so they
        // belong to no request. The RST_STREAM frame on stream 1 carries the 4-byte error code 8.
        conn.addReceiveData(3, base + 2000, base + 2100, concat(frame(8, 0, 0, new byte[] {0, 0, 0x10, 0}),
                frame(6, 0, 0, new byte[8]), frame(3, 0, 1, new byte[] {0, 0, 0, 8})));

        assertEquals(1, conn.getRequestQueue().size());
        assertEquals("http://h2.test/", ((Http2Stream) conn.getRequestQueue().peek()).getUrl());
        // The server sends no HEADERS, so the reset alone is expected to give the stream its
        // response entry.
        assertEquals(1, conn.getResponseQueue().size());
        assertEquals(8, ((Http2Stream) conn.getResponseQueue().peek()).getErrorCode()); // CANCEL
    }

    /** The server's SETTINGS come first and the client's preface is split over two reads. */
    @Test
    public void prefaceSplitOverTwoReads() {
        long base = 9_800_000L;
        TcpConnection conn = new TcpConnection(13, base, 0, 0, "10.0.0.2", 40004, "10.1.2.3", 80);
        conn.setConnectEnd(base + 500, 0);
        // This SETTINGS frame arrives before any client byte, so the preface has not been seen
        // yet.
        conn.addReceiveData(3, base + 600, base + 700, frame(4, 0, 0, new byte[0]));
        // This read holds only the first 16 of the preface's 24 bytes. The next read brings the
        // other 8 ahead of the HEADERS frame.
        conn.addSendData(3, base + 1000, base + 1100, "PRI * HTTP/2.0\r\n".getBytes());
        conn.addSendData(4, base + 1200, base + 1300, concat("\r\nSM\r\n\r\n".getBytes(),
                frame(1, 0x5, 1, concat(new byte[] {(byte) 0x82, (byte) 0x86, (byte) 0x84, 0x41, 7},
                        "h2.test".getBytes()))));

        assertEquals(1, conn.getRequestQueue().size());
        assertEquals("http://h2.test/", ((Http2Stream) conn.getRequestQueue().peek()).getUrl());
    }

    /** A HEADERS frame with the PRIORITY flag: its header block follows the 5 priority bytes. */
    @Test
    public void headersWithPriority() {
        long base = 9_800_000L;
        TcpConnection conn = new TcpConnection(13, base, 0, 0, "10.0.0.2", 40004, "10.1.2.3", 80);
        conn.setConnectEnd(base + 500, 0);
        conn.addSendData(3, base + 1000, base + 1100, concat("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(),
                frame(1, 0x25, 1, concat(new byte[] {(byte) 0x80, 0, 0, 0, 15, (byte) 0x82, (byte) 0x86, (byte) 0x84, 0x41, 7},
                        "h2.test".getBytes()))));
        // Only the request is asserted; the server's SETTINGS is the only frame received.
        conn.addReceiveData(3, base + 2000, base + 2100, frame(4, 0, 0, new byte[0]));
        assertEquals("http://h2.test/", ((Http2Stream) conn.getRequestQueue().peek()).getUrl());
    }
}
