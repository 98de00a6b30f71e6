/*
 * Process-wide singleton that passes result records to listener lists at three points: start,
 * header and finish. Each notify method walks its list in order and returns at once while that
 * list is null. The start listeners get only the record; the header and finish listeners also get
 * the parsed message.
 */
package com.welvilio.hook;

import com.welvilio.buffer.ResultRecord;
import com.welvilio.frame.ParsedMessage;

import java.util.List;

/**
 * 对外扩展单例<br>
 */
public final class HookRegistry
{
    /**
     * 请求监听者
     */
    List<StartListener> startListeners = null;

    List<RecordListener> headerListeners = null;

    List<RecordListener> finishListeners = null;
    
    public static final HookRegistry getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    private HookRegistry()
    {

    }
    
    public void notifyStart(ResultRecord record)
    {
        if (startListeners == null)
            return;

        for (StartListener listener : startListeners)
        {
            listener.onStart(record);
        }
    }
    
    public void notifyHeader(ResultRecord record, ParsedMessage message)
    {
        if (headerListeners == null)
            return;

        for (RecordListener listener : headerListeners)
        {
            listener.onRecord(record, message);
        }
    }

    public void notifyFinish(ResultRecord record, ParsedMessage message)
    {
        if (finishListeners == null)
            return;

        for (RecordListener listener : finishListeners)
        {
            listener.onRecord(record, message);
        }
    }

    /**
     * The class loader creates the instance once, on the first getInstance call.
     */
    private static class SingletonHolder
    {
        private static final HookRegistry INSTANCE = new HookRegistry();

    }
}
