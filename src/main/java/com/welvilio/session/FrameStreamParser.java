package com.welvilio.session;

import com.welvilio.frame.FrameSource;
import com.welvilio.frame.MessageInfo;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description : 数据帧解析
 * </p>
 */
public abstract class FrameStreamParser extends ConnectionHandlerBase {

    private List<MessageInfo> frames;

    private List<MessageInfo> outFrames;

    // 入站帧解析器
    private List<FrameSource> inParsers;

    // 出站帧解析器
    private List<FrameSource> outParsers;

    // 上一次继续解析剩余数据时的起始偏移和数据长度,用于判断是否陷入重复解析
    private int inOffset = 0;
    private int inLength = 0;
    private int outOffset = 0;
    private int outLength = 0;

    public FrameStreamParser(TcpConnection connection) {
        super(connection);
    }

    @Override
    public void parseReqData(int seq, long sendTime, long updateTime, byte[] data) {
        parseReqData(seq, sendTime, updateTime, data, 0);
    }

    @Override
    public void parseReqData(int seq, long sendTime, long updateTime, byte[] data,
                  int offset) {
        dispatchParse(true, seq, sendTime, updateTime, data, offset);
    }

    @Override
    public void parseRespData(int seq, long sendTime, long updateTime, byte[] data) {
        parseRespData(seq, sendTime, updateTime, data, 0);
    }

    @Override
    public void parseRespData(int seq, long sendTime, long updateTime, byte[] data,
                  int offset) {
        dispatchParse(false, seq, sendTime, updateTime, data, offset);
    }

    /**
     * 取得当前方向未完成的帧解析器(没有时新建)解析数据,帧完成时转发消息,并继续解析剩余的数据.
     *
     * @param inbound    接收消息或者发送消息
     * @param seq        当前TCP包序列标记.
     * @param sendTime
     * @param updateTime
     * @param data       payload数据包载体
     * @param off        Offset to start processing at
     */
    public final void dispatchParse(boolean inbound, int seq, long sendTime, long updateTime, byte[] data, int off) {
        // data must not be null. An offset outside the array ends the call without parsing.
        if (off < 0 || off >= data.length) {
            return;
        }
        FrameSource parser;
        if (inbound) {
            parser = getActiveInParser();
        } else {
            parser = getActiveOutParser();
        }
        if (parser == null) {
            // A new parser starts at sendTime for inbound data and at updateTime for outbound
            // data.
            parser = createParser((inbound ? sendTime : updateTime), updateTime, seq);
            if (inbound) {
                addInParser(parser);
            } else {
                addOutParser(parser);
            }
        } else {
            parser.setEndTime(updateTime); //更新当前帧的传输/更新时间
        }
        int next = parser.parse(off, data); // 返回本次解析结束的偏移位置
        if (next == off || next < 0) {
            LogUtil.error("tcp stream parser error! no need handle!");
            return; //防止死循环.
        }
        // enabled is shared by the whole handler. The very first call only clears it, and every
        // later call adds 1 to the current parser's consumed count.
        if (isEnabled()) {
            setEnabled(false);
        } else {
            parser.addConsumed(1);
        }
        // Only done parsers produce a frame, and only complete frames are forwarded, so a
        // non-final fragment is not passed on.
        if (parser.isDone()) { // 当前帧已解析完成
            (inbound ? getInParsers() : getOutParsers()).remove(parser); // a done parser is not used again
            MessageInfo frame = handleFrame(inbound, parser);
            if (frame != null && frame.isComplete() && !isForwarded(frame)) {
                if (inbound) {
                    forwardInbound((ParsedMessage) frame);
                } else {
                    forwardOutbound((ParsedMessage) frame);
                }
            }
        }
        // 处理粘/组包现象：
        int len = data.length;
        if (next < len) {
            if (next < len) {
                // 与上一次的起始偏移和长度相同时停止,防止死循环
                if (isSameParseState(inbound, off, len)) {
                    LogUtil.error("parse tcp stream error! stop parse loop!");
                    return;
                }
                // The remainder goes back through the connection's handler with the same data
                // starting at next, so a packet holding several frames is parsed one frame per
                // call. Both times become updateTime.
                if (inbound) {
                    getConnection().getHandler().parseReqData(seq, updateTime, updateTime, data, next);
                } else {
                    getConnection().getHandler().parseRespData(seq, updateTime, updateTime, data, next);
                }
            } else {
                LogUtil.debug("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    /**
     * Builds or continues the message a finished frame parser belongs to and feeds the frame to
     * it. Subclasses may continue an earlier message (HTTP/2 streams).
     */
    public MessageInfo handleFrame(boolean inbound, FrameSource parser) {
        MessageInfo frame = createFrame(inbound, parser);
        if (frame != null) {
            frame.addFrame(parser);
        }
        return frame;
    }

    // a message that was already forwarded once (a later frame on a finished stream) is not queued again
    private boolean isForwarded(MessageInfo frame) {
        if (forwarded == null) {
            forwarded = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<MessageInfo, Boolean>());
        }
        return !forwarded.add(frame);
    }

    private java.util.Set<MessageInfo> forwarded;

    /**
     * 与上次记录的解析状态对比.
     *
     * @param inbound
     * @param off
     * @param len
     * @return false: 不是相同状态；
     */
    private boolean isSameParseState(boolean inbound, int off, int len) {
        // A pair is stored while the stored offset is 0 and again at offset 0, where each packet
        // starts, so an offset of 0 never stops the loop and a pair of an earlier packet does not
        // stop a later one.
        boolean sameState = inbound ? checkInState(off, len) :
                checkOutState(off, len);
        return sameState;
    }

    private boolean checkOutState(int off, int len) {
        if (outOffset == 0 || off == 0) {
            outOffset = off;
            outLength = len;
        } else if (outOffset == off && outLength == len) {
            return true;
        }
        return false;
    }

    private boolean checkInState(int off, int len) {
        if (inOffset == 0 || off == 0) {
            inOffset = off;
            inLength = len;
        } else if (inOffset == off && inLength == len) {
            return true;
        }
        return false;
    }

    public List<MessageInfo> getFrames() {
        if (frames == null) {
            frames = new ArrayList<MessageInfo>();
        }
        return frames;
    }

    public List<MessageInfo> getOutFrames() {
        if (outFrames == null) {
            outFrames = new ArrayList<MessageInfo>();
        }
        return outFrames;
    }

    public List<FrameSource> getInParsers() {
        if (inParsers == null) {
            inParsers = new ArrayList<FrameSource>();
        }
        return inParsers;
    }

    public List<FrameSource> getOutParsers() {
        if (outParsers == null) {
            outParsers = new ArrayList<FrameSource>();
        }
        return outParsers;
    }

    public void addInParser(FrameSource frame) {
        List<FrameSource> inParsers = getInParsers();
        // contains compares with equals, so the same parser is not added twice.
        if (!inParsers.contains(frame)) {
            inParsers.add(frame);
        }
    }

    public void addOutParser(FrameSource frame) {
        List<FrameSource> parsers = getOutParsers();
        if (!parsers.contains(frame)) {
            parsers.add(frame);
        }
    }

    
    public FrameSource getActiveInParser() {
        return findActiveParser(getInParsers());
    }

    public FrameSource getActiveOutParser() {
        return findActiveParser(getOutParsers());
    }

    // 从后向前查找第一个未解析完成的解析器
    private FrameSource findActiveParser(List<FrameSource> parsers) {
        if (parsers == null) {
            return null;
        }
        // Finished parsers are removed by dispatchParse. Scanning from the end returns the newest
        // unfinished one, or null if there is none.
        for (int i = parsers.size() - 1; i >= 0; --i) {
            FrameSource frame = parsers.get(i);
            if (!frame.isDone()) {
                return frame;
            }
        }
        return null;
    }

    /**
     * 创建当前Stream对应的解析器
     *
     * @return
     */
    public abstract FrameSource createParser(long startTime, long endTime, int seq);

    /**
     * 创建封装好的帧对象
     *
     * @param inbound
     * @param parser
     * @return
     */
    public abstract MessageInfo createFrame(boolean inbound, FrameSource parser);
}
