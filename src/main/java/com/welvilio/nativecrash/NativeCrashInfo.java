package com.welvilio.nativecrash;

import com.welvilio.crash.CrashRecord;

/** A crash the native signal handler caught: the signal's name and the native dump. */
public class NativeCrashInfo extends CrashRecord {

    public String errorName;

    public String errorDump;

    public NativeCrashInfo(String errorName, String errorDump, String causedBy) {
        this.errorName = errorName;
        this.errorDump = errorDump == null ? "" : errorDump;
        this.causedBy = causedBy;
    }
}
