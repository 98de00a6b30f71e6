/*
 * Base record of one parsed protocol message: start and end offsets, a message count, a byte
 * length, the packet sequence, a type byte, and a state byte in which -1 means finished. The
 * network state is captured once, at construction. The base parse consumes nothing, and code,
 * error code, kind and raw data are empty defaults; protocol subclasses override them. Several
 * methods are aliases of one another, such as isComplete and isEnded for isFinished, and
 * getHeader, getHeaders and getRawData.
 */
package com.welvilio.frame;

import com.welvilio.buffer.NetStateSnapshot;

/**
 * One parsed protocol message of a connection (HTTP/1 message, WebSocket frame, HTTP/2 stream,
 * private frame). Times are microsecond offsets from the connection's base time.
 */
public abstract class ParsedMessage {

    private long startTime;

    private long endTime;

    /**
     * Also used as a consumed-count: setConsumed and updateConsumed both write this field.
     */
    private int messageCount;

    private int dataLength;

    /**
     * Fixed at creation; getStreamId() returns it unless a subclass overrides that method.
     */
    private final int seq;

    private final byte type;

    /**
     * 0 at creation; a parser sets -1 when the message ends, and that is the only value
     * isFinished() checks.
     */
    private byte state = 0;

    private final NetStateSnapshot netState;

    protected ParsedMessage(long startTime, long endTime, int messageCount, int dataLength, int seq, byte type) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.messageCount = messageCount;
        this.dataLength = dataLength;
        this.seq = seq;
        this.type = type;
        // Taken at construction, so it shows the network at the moment the message started, not
        // when it finished.
        this.netState = NetStateSnapshot.capture();
    }

    protected ParsedMessage(long startTime, long endTime, int messageCount, int seq, byte type) {
        this(startTime, endTime, messageCount, 0, seq, type);
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public boolean isFinished() {
        return getState() == -1;
    }

    public boolean isComplete() {
        return isFinished();
    }

    public boolean isEnded() {
        return isFinished();
    }

    public int parse(byte[] data) {
        return parse(data, 0);
    }

    /** Consumes nothing by default; parsers of a concrete protocol override it. */
    public int parse(byte[] data, int offset) {
        // Returning the offset unchanged tells the caller that no bytes were used.
        return offset;
    }

    public void updateTime(long time) {
        setEndTime(time);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartOffset() {
        return startTime;
    }

    public long getEndOffset() {
        return endTime;
    }

    public int getDuration() {
        // Narrowed to int; with microsecond offsets, 1500000 - 500000 gives 1000000, i.e. one
        // second.
        return (int) (endTime - startTime);
    }

    /**
     * Adds to the byte length, like updateSize; setLength replaces it instead.
     */
    public void addParsedLength(int n) {
        dataLength += n;
    }

    public void updateSize(int n) {
        dataLength += n;
    }

    public void setLength(int n) {
        dataLength = n;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setMessageCount(int count) {
        messageCount = count;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setConsumed(int count) {
        setMessageCount(count);
    }

    public void updateConsumed(int n) {
        messageCount += n;
    }

    public byte getType() {
        return type;
    }

    public int getCode() {
        return 0;
    }

    public int getStatusCode() {
        return getCode();
    }

    public int getErrorCode() {
        return 0;
    }

    public int getKind() {
        return 0;
    }

    public String getRawData() {
        return null;
    }

    public String getHeaders() {
        return getRawData();
    }

    public String getHeader() {
        return getHeaders();
    }

    public int getStreamId() {
        return seq;
    }

    public NetStateSnapshot getNetState() {
        return netState;
    }
}
