package com.welvilio.frame;

/** One incremental frame parser (HTTP/2 or WebSocket). */
public interface FrameSource {

    /** Parses from offset and returns the position reached. */
    int parse(int offset, byte[] data);

    boolean isDone();

    void addConsumed(int n);

    long getStartTime();

    long getEndTime();

    void setEndTime(long time);

    /** Packet sequence the frame started in. */
    int getSeq();

    default int getStreamId() {
        return -1;
    }

    default boolean isValid() {
        return true;
    }

    default boolean isControlFrame() {
        return false;
    }

    default int getFlags() {
        return 0;
    }
}
