package com.welvilio.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.frame.ParsedMessage;
import com.welvilio.session.FrameStreamParser;
import com.welvilio.session.TcpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a 101 upgrade the connection parses WebSocket frames; a Close frame carries its code. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketCloseTest {

    @Test
    public void upgradeThenTextAndCloseFrames() {
        long base = 5_000_000L;
        TcpConnection conn = new TcpConnection(9, base, 0, 0, "10.0.0.2", 40001, "10.1.2.3", 80);
        conn.setConnectEnd(base + 500, 0);
        conn.addSendData(2, base + 1000, base + 1100, ("GET /ws HTTP/1.1\r\nHost: ws.example.com\r\n"
                + "Connection: Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Key: x\r\n\r\n").getBytes());
        conn.addReceiveData(2, base + 2000, base + 2100, ("HTTP/1.1 101 Switching Protocols\r\n"
                + "Connection: Upgrade\r\nUpgrade: websocket\r\n\r\n").getBytes());
        // server text frame "hi", then server close frame with code 1001
        conn.addReceiveData(2, base + 3000, base + 3100, new byte[] {(byte) 0x81, 0x02, 'h', 'i'});
        conn.addReceiveData(2, base + 4000, base + 4100, new byte[] {(byte) 0x88, 0x02, 0x03, (byte) 0xE9});

        assertTrue(conn.isWebSocket());
        assertEquals(3, conn.getResponseQueue().size());
        conn.getResponseQueue().poll(); // the 101 response
        ParsedMessage text = conn.getResponseQueue().poll();
        assertEquals(2, text.getType());
        assertEquals(4, text.getDataLength()); // frame bytes: 2 header + 2 payload
        WebSocketFrame close = (WebSocketFrame) conn.getResponseQueue().poll();
        assertEquals(1001, close.getCloseCode());
        assertEquals(1001, close.getErrorCode());

        // client frames are masked: two packets of three text frames each ("a", key 0), then Close 1001 (key 1 2 3 4)
        byte[] three = {(byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 'a', (byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 'a',
                (byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 'a'};
        conn.addSendData(3, base + 5000, base + 5100, three);
        conn.addSendData(4, base + 6000, base + 6100, three);
        conn.addSendData(5, base + 7000, base + 7100, new byte[] {(byte) 0x88, (byte) 0x82, 1, 2, 3, 4, 2, (byte) 0xEB});
        assertEquals(8, conn.getRequestQueue().size()); // the upgrade request, six text frames, the Close
        assertEquals(1001, ((WebSocketFrame) conn.getRequestQueue().toArray()[7]).getCloseCode());
        assertEquals(0, ((FrameStreamParser) conn.getHandler()).getInParsers().size()); // finished parsers are dropped
    }

    @Test
    public void closeCodeRules() {
        assertTrue(CloseCodes.isValid(1000));
        assertTrue(!CloseCodes.isValid(1005));
        assertTrue(CloseCodes.isValid(4999));
        assertTrue(!CloseCodes.isValid(5000));
    }
}
