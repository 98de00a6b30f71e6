/*
 * Checks that one HpackDecoder decodes two header blocks in order. hex turns a spaced hex string
 * into bytes, two digits to a byte. The decoder is reused so that the table state left by the
 * first block serves the second.
 */
package com.welvilio.hpack;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HPACK decoding: static table, Huffman strings and the dynamic table (RFC 7541 C.4.1, C.4.2). */
@RunWith(RobolectricTestRunner.class)
public class HpackDecoderTest {

    private static byte[] hex(String s) {
        // Spaces only group the digits. With an odd digit count, the integer division drops the
        // last digit.
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void decodesHuffmanRequestsWithDynamicTable() throws Exception {
        HpackDecoder decoder = new HpackDecoder(new Http2Settings());
        List<HeaderField> first = decoder.decode(hex("8286 8441 8cf1 e3c2 e5f2 3a6b a0ab 90f4 ff"));
        assertEquals(4, first.size());
        assertEquals(":method: GET", first.get(0).toString());
        assertEquals(":scheme: http", first.get(1).toString());
        assertEquals(":path: /", first.get(2).toString());
        assertEquals(":authority: www.example.com", first.get(3).toString());

        // The fourth field of this shorter block is expected to equal the first block's authority,
        // which relies on the table kept from the earlier decode.
        List<HeaderField> second = decoder.decode(hex("8286 84be 5886 a8eb 1064 9cbf"));
        assertEquals(5, second.size());
        assertEquals(":authority: www.example.com", second.get(3).toString());
        assertEquals("cache-control: no-cache", second.get(4).toString());
    }
}
