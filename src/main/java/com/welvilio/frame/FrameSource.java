package com.welvilio.frame;

/**
 * One incremental frame parser (HTTP/2 or WebSocket). The two implementations name some
 * operations differently; each pair below is one operation, an implementation overrides one name.
 */
public interface FrameSource {

    /** Parses from offset and returns the position reached. */
    default int parse(int offset, byte[] data) {
        return consume(offset, data);
    }

    default int consume(int offset, byte[] data) {
        return parse(offset, data);
    }

    boolean isDone();

    void addConsumed(int n);

    default void setTimestamp(long time) {
        setEndTime(time);
    }

    default void setEndTime(long time) {
        setTimestamp(time);
    }

    default long getTimestamp() {
        return getEndTime();
    }

    default long getEndTime() {
        return getTimestamp();
    }

    default long getStartOffset() {
        return getBeginTime();
    }

    default long getBeginTime() {
        return getStartOffset();
    }

    default long getStartTime() {
        return getStartOffset();
    }

    /** Packet sequence the frame started in. */
    default int getConnNo() {
        return getInitialWindow();
    }

    default int getInitialWindow() {
        return getFrameType();
    }

    int getFrameType();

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
