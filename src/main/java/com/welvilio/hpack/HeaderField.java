/*
 * Immutable HPACK header pair held as okio ByteStrings. It carries its dynamic-table size and
 * compares equal by name and value, so it can be used in collections.
 */
package com.welvilio.hpack;

import okio.ByteString;

/** One decoded HTTP/2 header (name and value). */
public final class HeaderField {

    /**
     * Pseudo-header names, for comparing against decoded field names without re-encoding them.
     */
    public static final ByteString STATUS = ByteString.encodeUtf8(":status");

    public static final ByteString METHOD = ByteString.encodeUtf8(":method");

    public static final ByteString SCHEME = ByteString.encodeUtf8(":scheme");

    public static final ByteString AUTHORITY = ByteString.encodeUtf8(":authority");

    public static final ByteString PATH = ByteString.encodeUtf8(":path");

    public final ByteString name;

    public final ByteString value;

    /** Size of the entry in a dynamic table (RFC 7541 section 4.1). */
    final int hpackSize;

    public HeaderField(String name, String value) {
        this(ByteString.encodeUtf8(name), ByteString.encodeUtf8(value));
    }

    public HeaderField(ByteString name, ByteString value) {
        this.name = name;
        this.value = value;
        // Counted in bytes of the encoded strings plus 32 per entry: ":method" with "GET" gives 32
        // + 7 + 3 = 42.
        this.hpackSize = 32 + name.size() + value.size();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HeaderField)) {
            return false;
        }
        HeaderField that = (HeaderField) other;
        return name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two parts as equals, so equal fields hash alike.
        return 31 * name.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return name.utf8() + ": " + value.utf8();
    }
}
