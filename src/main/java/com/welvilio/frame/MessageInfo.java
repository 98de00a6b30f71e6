package com.welvilio.frame;

/** A message built from frames (HTTP/2 stream, WebSocket message). */
public interface MessageInfo {

    boolean isComplete();

    boolean isFinished();

    int getStreamId();

    /** Feeds one finished frame parser into the message. */
    void addFrame(FrameSource frame);
}
