package com.welvilio.buffer;

import com.welvilio.frame.ParsedMessage;

/**
 * Parses one connection's bytes. "Inbound" is the request direction (bytes the app sent),
 * "outbound" the response direction (bytes it received).
 */
public interface StreamHandler {

    void parseReqData(int seq, long sendTime, long updateTime, byte[] data);

    void parseReqData(int seq, long sendTime, long updateTime, byte[] data, int offset);

    void parseRespData(int seq, long sendTime, long updateTime, byte[] data);

    void parseRespData(int seq, long sendTime, long updateTime, byte[] data, int offset);

    ParsedMessage getInbound();

    ParsedMessage getOutbound();
}
