package com.welvilio.buffer;

/** Byte, header and address helpers for the parsers and the network collector. */
public final class ByteUtils {

    /** Header that carries a request id, reported as the request/response header guid. */
    static final String GUID_HEADER = "X-Request-Id";

    private ByteUtils() {
    }

    /**
     * Value of header name (case-insensitive) in a raw header block with CRLF or LF line ends,
     * trimmed; "" when absent or when the block is null.
     */
    public static String getHeaderValue(String name, String headerText) {
        if (name == null || headerText == null) {
            return "";
        }
        String[] lines = headerText.split("\r?\n");
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    public static String headerValue(String name, String headerText) {
        return getHeaderValue(name, headerText);
    }

    public static String requestHeaderGuid(String rawHeader) {
        return getHeaderValue(GUID_HEADER, rawHeader);
    }

    public static String responseHeaderGuid(String rawHeader) {
        return getHeaderValue(GUID_HEADER, rawHeader);
    }

    /** Big-endian unsigned value of up to 8 bytes. */
    public static long bytesToLong(byte[] b) {
        long v = 0;
        if (b != null) {
            for (byte x : b) {
                v = (v << 8) | (x & 0xff);
            }
        }
        return v;
    }

    /** Big-endian value of up to 4 bytes. */
    public static int bytesToInt(byte[] b) {
        return (int) bytesToLong(b);
    }

    /** Big-endian value of up to 2 bytes. */
    public static short bytesToShort(byte[] b) {
        return (short) bytesToLong(b);
    }

    /** Dotted IPv4 text to int (first part in the high byte); 0 for null, "", IPv6 or bad text. */
    public static int ipToInt(String ip) {
        if (ip == null) {
            return 0;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int v = 0;
        try {
            for (String p : parts) {
                int n = Integer.parseInt(p);
                if (n < 0 || n > 255) {
                    return 0;
                }
                v = (v << 8) | n;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return v;
    }

    /** Hosts whose DNS look-ups are not recorded: empty names and the local host. */
    public static boolean isIgnoredHost(String hostname) {
        if (hostname == null || hostname.trim().isEmpty()) {
            return true;
        }
        String h = hostname.trim().toLowerCase();
        return h.equals("localhost") || h.startsWith("127.0") || h.equals("::1");
    }
}
