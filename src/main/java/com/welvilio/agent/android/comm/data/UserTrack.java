package com.welvilio.agent.android.comm.data;

/** One step of what the user did: the page, fragment and action, and how long it stayed. */
public class UserTrack {
    public String activityName;
    public String fragmentName;
    public String method;
    public String stavingTime;
    public int hashCode;

    public UserTrack(int hashCode) {
        this.hashCode = hashCode;
    }

    @Override
    public String toString() {
        return "UserTrack{activityName=" + activityName + ", fragmentName=" + fragmentName + ", method=" + method
                + ", stavingTime=" + stavingTime + "}";
    }
}
