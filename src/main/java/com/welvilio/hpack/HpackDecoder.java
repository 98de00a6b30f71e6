/*
 * Turns HPACK header blocks into lists of HeaderField. decode walks the block byte by byte and
 * dispatches on the representation bits, reading prefix integers and strings through a shared
 * cursor (block, pos). Literals with incremental indexing go into a newest-first dynamic table,
 * and size-based eviction keeps the table within a limit that size updates can lower, bounded by
 * the connection settings. Strings with the Huffman bit set are decoded through a bit tree built
 * once from CODES and CODE_LENGTHS. Any malformed input throws IOException partway through, and
 * this leaves the dynamic table with whatever inserts came before the error.
 */
package com.welvilio.hpack;

import okio.ByteString;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * HPACK header block decoder of one direction of an HTTP/2 connection (RFC 7541): static table,
 * dynamic table with size eviction and size updates, prefix integers and Huffman-coded strings.
 * The dynamic table is kept between blocks, so blocks must be decoded in wire order.
 */
public class HpackDecoder {

    /**
     * Indexes from 1: wire index 1 is element 0, and index 2 is element 1 (":method: GET").
     */
    static final HeaderField[] STATIC_TABLE = {
            new HeaderField(":authority", ""),
            new HeaderField(":method", "GET"),
            new HeaderField(":method", "POST"),
            new HeaderField(":path", "/"),
            new HeaderField(":path", "/index.html"),
            new HeaderField(":scheme", "http"),
            new HeaderField(":scheme", "https"),
            new HeaderField(":status", "200"),
            new HeaderField(":status", "204"),
            new HeaderField(":status", "206"),
            new HeaderField(":status", "304"),
            new HeaderField(":status", "400"),
            new HeaderField(":status", "404"),
            new HeaderField(":status", "500"),
            new HeaderField("accept-charset", ""),
            new HeaderField("accept-encoding", "gzip, deflate"),
            new HeaderField("accept-language", ""),
            new HeaderField("accept-ranges", ""),
            new HeaderField("accept", ""),
            new HeaderField("access-control-allow-origin", ""),
            new HeaderField("age", ""),
            new HeaderField("allow", ""),
            new HeaderField("authorization", ""),
            new HeaderField("cache-control", ""),
            new HeaderField("content-disposition", ""),
            new HeaderField("content-encoding", ""),
            new HeaderField("content-language", ""),
            new HeaderField("content-length", ""),
            new HeaderField("content-location", ""),
            new HeaderField("content-range", ""),
            new HeaderField("content-type", ""),
            new HeaderField("cookie", ""),
            new HeaderField("date", ""),
            new HeaderField("etag", ""),
            new HeaderField("expect", ""),
            new HeaderField("expires", ""),
            new HeaderField("from", ""),
            new HeaderField("host", ""),
            new HeaderField("if-match", ""),
            new HeaderField("if-modified-since", ""),
            new HeaderField("if-none-match", ""),
            new HeaderField("if-range", ""),
            new HeaderField("if-unmodified-since", ""),
            new HeaderField("last-modified", ""),
            new HeaderField("link", ""),
            new HeaderField("location", ""),
            new HeaderField("max-forwards", ""),
            new HeaderField("proxy-authenticate", ""),
            new HeaderField("proxy-authorization", ""),
            new HeaderField("range", ""),
            new HeaderField("referer", ""),
            new HeaderField("refresh", ""),
            new HeaderField("retry-after", ""),
            new HeaderField("server", ""),
            new HeaderField("set-cookie", ""),
            new HeaderField("strict-transport-security", ""),
            new HeaderField("transfer-encoding", ""),
            new HeaderField("user-agent", ""),
            new HeaderField("vary", ""),
            new HeaderField("via", ""),
            new HeaderField("www-authenticate", ""),
    };

    /** Huffman codes of symbols 0..255 (RFC 7541 Appendix B), right-aligned, and their bit lengths. */
    private static final int[] CODES = {
            0x1ff8, 0x7fffd8, 0xfffffe2, 0xfffffe3, 0xfffffe4, 0xfffffe5, 0xfffffe6, 0xfffffe7,
            0xfffffe8, 0xffffea, 0x3ffffffc, 0xfffffe9, 0xfffffea, 0x3ffffffd, 0xfffffeb, 0xfffffec,
            0xfffffed, 0xfffffee, 0xfffffef, 0xffffff0, 0xffffff1, 0xffffff2, 0x3ffffffe, 0xffffff3,
            0xffffff4, 0xffffff5, 0xffffff6, 0xffffff7, 0xffffff8, 0xffffff9, 0xffffffa, 0xffffffb,
            0x14, 0x3f8, 0x3f9, 0xffa, 0x1ff9, 0x15, 0xf8, 0x7fa,
            0x3fa, 0x3fb, 0xf9, 0x7fb, 0xfa, 0x16, 0x17, 0x18,
            0x0, 0x1, 0x2, 0x19, 0x1a, 0x1b, 0x1c, 0x1d,
            0x1e, 0x1f, 0x5c, 0xfb, 0x7ffc, 0x20, 0xffb, 0x3fc,
            0x1ffa, 0x21, 0x5d, 0x5e, 0x5f, 0x60, 0x61, 0x62,
            0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
            0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70, 0x71, 0x72,
            0xfc, 0x73, 0xfd, 0x1ffb, 0x7fff0, 0x1ffc, 0x3ffc, 0x22,
            0x7ffd, 0x3, 0x23, 0x4, 0x24, 0x5, 0x25, 0x26,
            0x27, 0x6, 0x74, 0x75, 0x28, 0x29, 0x2a, 0x7,
            0x2b, 0x76, 0x2c, 0x8, 0x9, 0x2d, 0x77, 0x78,
            0x79, 0x7a, 0x7b, 0x7ffe, 0x7fc, 0x3ffd, 0x1ffd, 0xffffffc,
            0xfffe6, 0x3fffd2, 0xfffe7, 0xfffe8, 0x3fffd3, 0x3fffd4, 0x3fffd5, 0x7fffd9,
            0x3fffd6, 0x7fffda, 0x7fffdb, 0x7fffdc, 0x7fffdd, 0x7fffde, 0xffffeb, 0x7fffdf,
            0xffffec, 0xffffed, 0x3fffd7, 0x7fffe0, 0xffffee, 0x7fffe1, 0x7fffe2, 0x7fffe3,
            0x7fffe4, 0x1fffdc, 0x3fffd8, 0x7fffe5, 0x3fffd9, 0x7fffe6, 0x7fffe7, 0xffffef,
            0x3fffda, 0x1fffdd, 0xfffe9, 0x3fffdb, 0x3fffdc, 0x7fffe8, 0x7fffe9, 0x1fffde,
            0x7fffea, 0x3fffdd, 0x3fffde, 0xfffff0, 0x1fffdf, 0x3fffdf, 0x7fffeb, 0x7fffec,
            0x1fffe0, 0x1fffe1, 0x3fffe0, 0x1fffe2, 0x7fffed, 0x3fffe1, 0x7fffee, 0x7fffef,
            0xfffea, 0x3fffe2, 0x3fffe3, 0x3fffe4, 0x7ffff0, 0x3fffe5, 0x3fffe6, 0x7ffff1,
            0x3ffffe0, 0x3ffffe1, 0xfffeb, 0x7fff1, 0x3fffe7, 0x7ffff2, 0x3fffe8, 0x1ffffec,
            0x3ffffe2, 0x3ffffe3, 0x3ffffe4, 0x7ffffde, 0x7ffffdf, 0x3ffffe5, 0xfffff1, 0x1ffffed,
            0x7fff2, 0x1fffe3, 0x3ffffe6, 0x7ffffe0, 0x7ffffe1, 0x3ffffe7, 0x7ffffe2, 0xfffff2,
            0x1fffe4, 0x1fffe5, 0x3ffffe8, 0x3ffffe9, 0xffffffd, 0x7ffffe3, 0x7ffffe4, 0x7ffffe5,
            0xfffec, 0xfffff3, 0xfffed, 0x1fffe6, 0x3fffe9, 0x1fffe7, 0x1fffe8, 0x7ffff3,
            0x3fffea, 0x3fffeb, 0x1ffffee, 0x1ffffef, 0xfffff4, 0xfffff5, 0x3ffffea, 0x7ffff4,
            0x3ffffeb, 0x7ffffe6, 0x3ffffec, 0x3ffffed, 0x7ffffe7, 0x7ffffe8, 0x7ffffe9, 0x7ffffea,
            0x7ffffeb, 0xffffffe, 0x7ffffec, 0x7ffffed, 0x7ffffee, 0x7ffffef, 0x7fffff0, 0x3ffffee
    };

    private static final byte[] CODE_LENGTHS = {
            13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28,
            28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,
            6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6,
            5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,
            13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,
            15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5,
            6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,
            20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23,
            24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,
            22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23,
            21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,
            26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25,
            19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,
            20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23,
            26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26
    };

    /**
     * Built once when the class loads and shared by every decoder; only read after that.
     */
    private static final Node HUFFMAN_ROOT = buildTree();

    private final Http2Settings settings;

    /** Dynamic table, newest entry first. */
    private final LinkedList<HeaderField> dynamicTable = new LinkedList<HeaderField>();

    /**
     * Sum of hpackSize over the dynamic table, kept up to date by insert and evict.
     */
    private int dynamicTableSize = 0;

    /**
     * Starts at the protocol default and changes only through a size update inside a block.
     */
    private int maxDynamicTableSize;

    /**
     * Cursor of the block being decoded; it is instance state, so one instance decodes one block
     * at a time.
     */
    private byte[] block;

    private int pos;

    public HpackDecoder(Http2Settings settings) {
        this.settings = settings;
        this.maxDynamicTableSize = Http2Settings.DEFAULT_HEADER_TABLE_SIZE;
    }

    public Http2Settings getSettings() {
        return settings;
    }

    /** Decodes one complete header block. */
    public List<HeaderField> decode(byte[] headerBlock) throws IOException {
        // A null block gives an empty list and leaves the dynamic table untouched.
        List<HeaderField> result = new ArrayList<HeaderField>();
        if (headerBlock == null) {
            return result;
        }
        block = headerBlock;
        pos = 0;
        while (pos < block.length) {
            int b = block[pos] & 0xff;
            // The top bits choose the representation, checked from the most specific pattern: 0x82
            // is indexed with index 2, giving ":method: GET".
            if ((b & 0x80) != 0) {
                // indexed header field
                int index = readInt(7);
                result.add(getIndexed(index));
            } else if ((b & 0xc0) == 0x40) {
                // literal with incremental indexing
                HeaderField field = readLiteral(6);
                result.add(field);
                // Added to the result before insertion, so the field is returned even if it is too
                // large for the table.
                insert(field);
            } else if ((b & 0xe0) == 0x20) {
                // dynamic table size update
                int size = readInt(5);
                // The limit comes from the settings, so a peer cannot grow the table past what was
                // advertised.
                if (size > settings.getMaxHeaderTableSize()) {
                    throw new IOException("hpack table size update " + size + " too large");
                }
                maxDynamicTableSize = size;
                // evict(0) only shrinks the table to fit the new maximum; it adds nothing.
                evict(0);
            } else {
                // literal without indexing (0000) or never indexed (0001)
                result.add(readLiteral(4));
            }
        }
        return result;
    }

    private HeaderField readLiteral(int prefixBits) throws IOException {
        int index = readInt(prefixBits);
        // Index 0 means the name follows as a string; otherwise the name is copied from the
        // indexed entry and its value is dropped.
        ByteString name = index == 0 ? readString() : getIndexed(index).name;
        ByteString value = readString();
        return new HeaderField(name, value);
    }

    private HeaderField getIndexed(int index) throws IOException {
        if (index >= 1 && index <= STATIC_TABLE.length) {
            return STATIC_TABLE[index - 1];
        }
        // Dynamic indexes follow the static table, newest first: index STATIC_TABLE.length + 1 is
        // dynamicTable.get(0).
        int dynamicIndex = index - STATIC_TABLE.length - 1;
        // Also rejects index 0, which would otherwise give a negative list index.
        if (index < 1 || dynamicIndex >= dynamicTable.size()) {
            throw new IOException("hpack header index out of range: " + index);
        }
        return dynamicTable.get(dynamicIndex);
    }

    private void insert(HeaderField field) {
        // An entry larger than the whole table empties it and is not stored.
        if (field.hpackSize > maxDynamicTableSize) {
            dynamicTable.clear();
            dynamicTableSize = 0;
            return;
        }
        // Space is freed before adding, so dynamicTableSize stays at or below maxDynamicTableSize.
        evict(field.hpackSize);
        dynamicTable.addFirst(field);
        dynamicTableSize += field.hpackSize;
    }

    /** Drops the oldest entries until an entry of the given size fits. */
    private void evict(int needed) {
        // Removes from the tail, where the oldest entries are.
        while (!dynamicTable.isEmpty() && dynamicTableSize + needed > maxDynamicTableSize) {
            dynamicTableSize -= dynamicTable.removeLast().hpackSize;
        }
    }

    /** Prefix-coded integer (RFC 7541 section 5.1) starting at the current byte. */
    private int readInt(int prefixBits) throws IOException {
        int max = (1 << prefixBits) - 1;
        // The first byte's other bits are masked off; any value below all ones ends the integer
        // there.
        int value = readByte() & max;
        if (value < max) {
            return value;
        }
        int shift = 0;
        while (true) {
            int b = readByte();
            // Checked before adding, so at most five continuation bytes (shifts 0 to 28) are
            // accepted.
            if (shift > 28) {
                throw new IOException("hpack integer overflow");
            }
            // 7-bit groups, least significant first: with a 7-bit prefix, 0x7f then 0x05 gives 127
            // + 5 = 132.
            value += (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
    }

    private int readByte() throws IOException {
        if (pos >= block.length) {
            throw new IOException("hpack block truncated");
        }
        return block[pos++] & 0xff;
    }

    private ByteString readString() throws IOException {
        // The Huffman flag shares the first byte with the length, so it is read before readInt
        // consumes that byte.
        boolean huffman = pos < block.length && (block[pos] & 0x80) != 0;
        int length = readInt(7);
        // A negative length can only come from int overflow in readInt; both cases throw before
        // the copy.
        if (length < 0 || pos + length > block.length) {
            throw new IOException("hpack string length out of range: " + length);
        }
        byte[] raw = new byte[length];
        System.arraycopy(block, pos, raw, 0, length);
        pos += length;
        return ByteString.of(huffman ? huffmanDecode(raw) : raw);
    }

    static byte[] huffmanDecode(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Node node = HUFFMAN_ROOT;
        int bitsSinceSymbol = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                // Bits are read from the most significant end, walking one tree level per bit.
                node = node.children[((b >> bit) & 1)];
                bitsSinceSymbol++;
                // Only the symbols in CODES get leaves, so a bit path that no code reaches finds a
                // null child.
                if (node == null) {
                    throw new IOException("hpack bad huffman code");
                }
                if (node.children == null) {
                    // A leaf emits its symbol and decoding restarts at the root for the next code.
                    out.write(node.symbol);
                    node = HUFFMAN_ROOT;
                    bitsSinceSymbol = 0;
                }
            }
        }
        // padding must be a prefix of EOS (all ones) and shorter than 8 bits
        if (bitsSinceSymbol > 7 || !node.allOnes) {
            throw new IOException("hpack bad huffman padding");
        }
        return out.toByteArray();
    }

    /**
     * Inserts each code one bit at a time from its top bit (length - 1), since codes are stored
     * right-aligned; codes with a common prefix share inner nodes.
     */
    private static Node buildTree() {
        Node root = new Node();
        root.allOnes = true;
        for (int symbol = 0; symbol < CODES.length; symbol++) {
            int code = CODES[symbol];
            int length = CODE_LENGTHS[symbol];
            Node node = root;
            for (int i = length - 1; i >= 0; i--) {
                int bit = (code >>> i) & 1;
                if (i == 0) {
                    Node leaf = new Node(symbol);
                    node.children[bit] = leaf;
                } else {
                    if (node.children[bit] == null) {
                        Node inner = new Node();
                        // Marks nodes reached by 1-bits only, which are the valid padding states
                        // that huffmanDecode checks at the end.
                        inner.allOnes = node.allOnes && bit == 1;
                        node.children[bit] = inner;
                    }
                    node = node.children[bit];
                }
            }
        }
        return root;
    }

    /**
     * children is null exactly for leaves, and symbol is only meaningful there.
     */
    private static final class Node {
        final Node[] children;
        final int symbol;
        boolean allOnes;

        Node() {
            children = new Node[2];
            symbol = 0;
        }

        Node(int symbol) {
            children = null;
            this.symbol = symbol;
        }
    }
}
