package com.welvilio.frame;

/**
 * One turn of one direction of a connection whose protocol is not known. There is no framing:
 * every byte belongs to the current frame until the parser marks it finished (state -1) when
 * the other direction starts.
 */
public class PrivateFrame extends ParsedMessage {

    private static final int MAX_RAW = 4096;

    private final StringBuilder raw = new StringBuilder();

    public PrivateFrame(long startTime, long endTime, int messageCount, int seq, byte type) {
        super(startTime, endTime, messageCount, seq, type);
    }

    @Override
    public int parse(byte[] data, int offset) {
        if (data == null) {
            return offset;
        }
        int keep = Math.min(data.length - offset, MAX_RAW - raw.length());
        if (keep > 0) {
            raw.append(new String(data, offset, keep, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return data.length;
    }

    @Override
    public String getRawData() {
        return raw.toString();
    }
}
