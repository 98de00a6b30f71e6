package com.welvilio.net;

public class IpParser {
    /**
     * The dotted IPv4 text as a number (a.b.c.d = a*2^24 + b*2^16 + c*2^8 + d), or -1 when the
     * text is not an IPv4 address.
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return -1;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return -1;
            }
            int n;
            try {
                n = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (n < 0 || n > 255) {
                return -1;
            }
            value = (value << 8) | n;
        }
        return value;
    }
}
