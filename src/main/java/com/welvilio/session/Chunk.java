package com.welvilio.session;

/** One recorded piece of a connection's event stream (offset, code, bytes, packet sequence). */
public class Chunk {

    private final long startOffset;

    private final int code;

    private final byte[] data;

    private final int seq;

    public Chunk(long startOffset, int code, byte[] data, int seq) {
        this.startOffset = startOffset;
        this.code = code;
        this.data = data;
        this.seq = seq;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    public int getSeq() {
        return seq;
    }
}
