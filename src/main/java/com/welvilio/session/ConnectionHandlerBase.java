/*
 * Base for stream handlers bound to one TcpConnection: it forwards finished messages into that
 * connection's request or response queue and offers static helpers that move an offset past filler
 * bytes. The enabled flag starts true. FrameStreamParser.dispatchParse clears it on its first
 * successful parse, and after that each parse adds one to the parser's consumed count.
 */
package com.welvilio.session;

import com.welvilio.buffer.StreamHandler;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.http.HttpUtils;
import com.welvilio.log.LogUtil;

public abstract class ConnectionHandlerBase implements StreamHandler {
    private TcpConnection connection;

    private boolean enabled = true;

    public ParsedMessage inbound;
    
    public ParsedMessage outbound;

    public ConnectionHandlerBase(TcpConnection connection) {
        this.connection = connection;
    }

    public TcpConnection getConnection() {
        return this.connection;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Silently drops the message when either the connection or the message is null; otherwise
     * TcpConnection queues it as a request and notifies the hook registry.
     */
    public void forwardInbound(ParsedMessage message) {
        if (connection == null || message == null) {
            return;
        }
        connection.addInboundMessage(message);
    }

    public void forwardOutbound(ParsedMessage message) {
        if (connection == null || message == null) {
            return;
        }
        connection.addOutboundMessage(message);
    }

    /**
     * 从off开始跳过数据中的零字节.
     *
     * @param data
     * @param off
     * @return 第一个非零字节的下标
     */
    public static int skipTrailingZeros(byte[] data, int off) {
        if (data == null) {
            return off;
        }
        // Returns off unchanged for null data; otherwise returns the index of the first non-zero
        // byte at or after off, or data.length if there is none. For example {0, 0, 5} from 0
        // gives 2.
        int offset = off;
        while (offset < data.length && data[offset] == 0) {
            offset++;
            LogUtil.debug("处理完整数据结尾多余的空字符.");
        }
        return offset;
    }

    /**
     * 从offset开始跳过响应数据末尾多余的字符,直到遇到HH_BYTES中的字符.
     *
     * @param data   数据载体
     * @param offset 起始下标
     * @return
     */
    public static int skipResponseTrailer(byte[] data, int offset) {
        if (data == null) {
            return offset;
        }

        // Advances over zero, CR and LF bytes and over any byte that is neither HH_BYTES value. It
        // stops only on an HH_BYTES byte that is not also 0, CR or LF, or at data.length.
        while (offset < data.length && (
                (data[offset] == 0 || data[offset] == HttpUtils.CRLF[0] || data[offset] == HttpUtils.CRLF[1]) || !(data[offset] == HttpUtils.HH_BYTES[0] || data[offset] == HttpUtils.HH_BYTES[1]))) {
            offset++;
            LogUtil.debug("处理响应数据末尾多余字符.");
        }
        return offset;
    }
    
    /**
     * @return the inbound
     */
    @Override
    public ParsedMessage getInbound() {
        return inbound;
    }

    /**
     * @return the outbound
     */
    @Override
    public ParsedMessage getOutbound() {
        return outbound;
    }
}
