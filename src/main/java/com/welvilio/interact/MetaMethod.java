/*
 * Holds one span of an interaction as an Android Parcelable, so it can be written to a Parcel and
 * rebuilt from one. The identity fields are fixed when the object is built, while the start and
 * end times are filled in later through setters. writeToParcel and the Parcel constructor copy all
 * nine fields in one matching order. A static volatile timestamp is shared by every instance and
 * every thread, and it is read and written only through the two static accessors.
 */
package com.welvilio.interact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recorded span of an interaction: a lifecycle phase or instrumented method (type 0) or a
 * network request (type 1, with its URL). Times are SystemClock.uptimeMillis() values.
 */
public class MetaMethod implements Parcelable {

    public static final String START = "onStart";

    public static final String STOP = "onStop";

    public static final String PAUSE = "onPause";

    public static final String FINISH = "finish";

    /** Last time a non-sampling method started or a request ended; the sampler stops when idle. */
    private static volatile long lastTimestamp;

    private final String interactId;

    private final String methodName;

    private final String threadName;

    private final String url;

    private final int threadId;

    private final int threadType;

    private final int type;

    /**
     * Zero until setStartTime or setEndTime runs; these two are the only fields that are not
     * final.
     */
    private long startTime;

    private long endTime;

    public MetaMethod(String interactId, String methodName, String threadName, String url, int threadId,
            int threadType, int type) {
        this.interactId = interactId;
        this.methodName = methodName;
        this.threadName = threadName;
        // A null URL becomes "", so getUrl never returns null for an object built by this
        // constructor.
        this.url = url == null ? "" : url;
        this.threadId = threadId;
        this.threadType = threadType;
        this.type = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four strings, three ints,
     * then the two times. Changing one order without the other shifts every later field into the
     * wrong member.
     */
    protected MetaMethod(Parcel in) {
        interactId = in.readString();
        methodName = in.readString();
        threadName = in.readString();
        url = in.readString();
        threadId = in.readInt();
        threadType = in.readInt();
        type = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    /**
     * Volatile makes a value set on one thread visible to the others, but the getter and setter
     * are separate calls, so a read followed by a write is not atomic.
     */
    public static void setLastTimestamp(long timestamp) {
        lastTimestamp = timestamp;
    }

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    public String getInteractId() {
        return interactId;
    }

    public String getMethodName() {
        return methodName;
    }

    /** Name reported for the span. */
    public String getDisplayName() {
        return methodName;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getUrl() {
        return url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getThreadType() {
        return threadType;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(interactId);
        dest.writeString(methodName);
        dest.writeString(threadName);
        dest.writeString(url);
        dest.writeInt(threadId);
        dest.writeInt(threadType);
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    /**
     * Android looks up this field by name to rebuild instances, so it has to stay public, static
     * and named CREATOR.
     */
    public static final Creator<MetaMethod> CREATOR = new Creator<MetaMethod>() {
        @Override
        public MetaMethod createFromParcel(Parcel in) {
            return new MetaMethod(in);
        }

        @Override
        public MetaMethod[] newArray(int size) {
            return new MetaMethod[size];
        }
    };
}
