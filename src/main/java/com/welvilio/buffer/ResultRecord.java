/*
 * Holds the fields every network record shares. Type and the three times are fixed at
 * construction, while outcome, sizes, state and thread details are set afterwards. The constructor
 * also captures the network state at that moment. Several accessors are aliases over one field:
 * error id over status code, sub error code over error code, and elapsed time over elapsed.
 */
package com.welvilio.buffer;

/**
 * Base of the records the network collector keeps: type 1 (DNS) and type 2 (TCP connection).
 * Times are microseconds; baseTime is the absolute start, startTime the start relative to the
 * collector's base time.
 */
public abstract class ResultRecord {

    private final short type;

    private final long baseTime;

    private final long startTime;

    private final long duration;

    /**
     * Stays 0 until setElapsed is called, so until then getEndTime returns just startTime.
     */
    private long elapsed;

    private int statusCode;

    private int errorCode;

    private short resultType;

    private int dataLength;

    private int totalLength;

    /**
     * Volatile and true from creation, so a change made on one thread is seen by readers on
     * others.
     */
    private volatile boolean active = true;

    private boolean background;

    private int pid;

    private int threadId;

    private final NetStateSnapshot netState;

    protected ResultRecord(short type, long baseTime, long startTime, long duration) {
        this.type = type;
        this.baseTime = baseTime;
        this.startTime = startTime;
        this.duration = duration;
        // capture returns null when the monitor cannot be read, so getNetState may return null and
        // callers must allow for it.
        this.netState = NetStateSnapshot.capture();
    }

    public short getType() {
        return type;
    }

    public long getBaseTime() {
        return baseTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Uses elapsed, not duration: startTime 1000 with elapsed 250 gives 1250.
     */
    public long getEndTime() {
        return startTime + elapsed;
    }

    public long getDuration() {
        return duration;
    }

    public long getElapsed() {
        return elapsed;
    }

    public long getElapsedTime() {
        return getElapsed();
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /** The reported error id (errno, 652, 653 ...). */
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorId() {
        return getStatusCode();
    }

    /**
     * Writes the same field as setStatusCode, so whichever of the two runs last decides both
     * getStatusCode and getErrorId.
     */
    public void setErrorId(int errorId) {
        setStatusCode(errorId);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getSubErrorCode() {
        return getErrorCode();
    }

    public short getResultType() {
        return resultType;
    }

    public void setResultType(short resultType) {
        this.resultType = resultType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public NetStateSnapshot getNetState() {
        return netState;
    }
}
