package com.welvilio.agent.android.comm.data;

/** The ANR part of a crash log. */
public class ANRLogBean {
    public String mAnrMessage, mAnrThread, mAnrType, mCausedBy, mAnrPart, mAnrTrace;

    @Override
    public String toString() {
        return "ANRLogBean{mAnrType=" + mAnrType + ", mCausedBy=" + mCausedBy + ", mAnrPart=" + mAnrPart + "}";
    }
}
