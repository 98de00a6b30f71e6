package com.welvilio.hook;

import com.welvilio.buffer.ResultRecord;

/** Told when a captured request starts. */
public interface StartListener {
    void onStart(ResultRecord record);
}
