package com.welvilio.hook;

import com.welvilio.buffer.ResultRecord;
import com.welvilio.frame.ParsedMessage;

/** Told when a captured request's headers are parsed, or when it finishes. */
public interface RecordListener {
    void onRecord(ResultRecord record, ParsedMessage message);
}
