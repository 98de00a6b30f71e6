// Stand-in for the native capture library: what its DNS and socket event beans share (error code, thread,
// process, start and end times as seconds and microseconds, background flag).
package com.welvilio.net.format;

public abstract class CaptureEventData {

    private int errCode;
    private int tid;
    private int pid;
    private long start_sec;
    private long start_usec;
    private long end_sec;
    private long end_usec;
    private boolean background;

    public int getErrCode() { return errCode; }
    public void setErrCode(int errCode) { this.errCode = errCode; }
    public int getTid() { return tid; }
    public void setTid(int tid) { this.tid = tid; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public long getStart_sec() { return start_sec; }
    public long getStart_usec() { return start_usec; }
    public long getEnd_sec() { return end_sec; }
    public long getEnd_usec() { return end_usec; }

    /** Start time in microseconds on the capture clock. */
    public void setStart(long micros) {
        this.start_sec = micros / 1000000L;
        this.start_usec = micros % 1000000L;
    }

    /** End time in microseconds on the capture clock. */
    public void setEnd(long micros) {
        this.end_sec = micros / 1000000L;
        this.end_usec = micros % 1000000L;
    }

    public boolean isBackground() { return background; }
    public void setBackground(boolean background) { this.background = background; }
}
