/*
 * Incremental parser for a single WebSocket frame. parse walks the bytes from a given offset
 * through a state machine: first byte, length byte, an optional 2- or 8-byte extended length, an
 * optional 4-byte mask key, then the payload. It returns the offset after the last byte it took.
 * State persists between calls, so a frame split over several packets resumes where it left off. A
 * frame that ends mid-packet stops there, so the caller can parse the rest as the next frame.
 * Payload bytes are kept only for Close frames, for getCloseCode; other payloads are just counted.
 */
package com.welvilio.websocket;

import com.welvilio.buffer.ByteBuffer;
import com.welvilio.frame.FrameSource;
import com.welvilio.log.LogUtil;

/**
 * <p>
 * Description : WebSocket帧消息解析
 * </p>
 */
public final class WebSocketFrameParser implements FrameSource {
    
    private int seq;
    
    /**
     * Reported as the start time. timestamp below is the end time, which
     * FrameStreamParser.dispatchParse updates for each further packet of the frame.
     */
    private long startOffset;

    private long timestamp;

    /**
     * Starts from the constructor value and only grows through addConsumed; WebSocketFrame copies
     * it.
     */
    private int consumed;

    private byte parseState = F_READY;
    
    private byte firstByte;

    private byte secondByte;

    private ByteBuffer extLengthBuf;

    private ByteBuffer maskKeyBuf;

    private long frameLength;

    private ByteBuffer payloadBuf;

    /**
     * Payload bytes counted so far, compared with frameLength to decide when the frame ends.
     */
    private long bytesRead;

    // 扩展长度字段的字节数(2或8)
    private int lengthFieldSize = 0;

    /**
     * 等待解析首字节
     */
    private static final byte F_READY = 1;

    /**
     * 等待解析长度字节
     */
    private static final byte F_LENGTH1 = 2;

    /**
     * 等待解析扩展长度字节
     */
    private static final byte F_LENGTH2 = 3;

    /**
     * 等待解析掩码密钥
     */
    private static final byte F_MASKKEY = 4;

    /**
     * 等待解析数据包
     */
    private static final byte F_PAYLOAD = 5;

    /**
     * 解析完成
     */
    private static final byte F_CLOSED = 0;
    
    public WebSocketFrameParser() {
    }
    
    public WebSocketFrameParser(int seq, long startOffset, long timestamp, int consumed) {
        this.seq = seq;
        this.startOffset = startOffset;
        this.timestamp = timestamp;
        this.consumed = consumed;
    }

    /**
     * @return FIN标志位(0x80),非0表示消息的最后一个分片
     */
    public int getFin() {
        // Masks the 0x80 bit of the first byte, so it returns 0 or 128 rather than 0 or 1.
        return firstByte & 0x80;
    }

    public int getOpcode() {
        return firstByte & 0xf;
    }

    boolean isMasked() {
        return (secondByte & 0x80) == 0x80;
    }

    int getPayloadLengthBits() {
        return secondByte & 0x7f;
    }

    @Override
    public int parse(int off, byte[] data) {
        if (data == null) {
            return 0;
        }
        int length = data.length;
        long offset = off;
        int delta = 0;
        // Each step returns how many bytes it took. The loop ends at the end of the data or once
        // the frame is done, so a returned value below data.length means a following frame starts
        // there.
        while (offset < length && !isDone()) {
            switch (this.parseState) {
                case F_CLOSED: {
                    delta = 0;
                    break;
                }
                case F_READY: {
                    delta = readFirstByte(data[(int) offset]);
                    break;
                }
                case F_LENGTH1: {
                    delta = readLengthByte(data[(int) offset]);
                    break;
                }
                case F_LENGTH2: {
                    delta = readExtLength(data[(int) offset]);
                    break;
                }
                case F_MASKKEY: {
                    delta = readMaskKey(data[(int) offset]);
                    break;
                }
                case F_PAYLOAD: {
                    delta = readPayload((int) offset, data);
                    break;
                }
                default: {
                    delta = 0;
                    break;
                }
            }
            offset += delta;
        }
        return (int) offset;
    }

    private int readPayload(int offset, byte[] data) {
        if (data == null || data.length <= offset) {
            return 0;
        }
        // Takes at most the rest of the frame. Example: frameLength 300 with 100 bytes available
        // reads 100 and stays in F_PAYLOAD. A next packet of 250 bytes reads the remaining 200 and
        // finishes the frame, so parse returns off + 200 and leaves 50 bytes for the next frame.
        int readLen = data.length - offset;
        long remainLen = this.frameLength - this.bytesRead;
        if (remainLen <= readLen) {
            this.bytesRead += remainLen;
            this.setParseState(F_CLOSED);
            appendPayload(offset, (int) remainLen, data);
            return (int) remainLen;
        }
        appendPayload(offset, readLen, data);
        this.bytesRead += readLen;
        return readLen;
    }
    
    private void appendPayload(int offset, int length, byte[] data) {
        // Only Close frame payloads are buffered, because getCloseCode is the only reader of
        // payloadBuf; other payloads are counted but not stored.
        if (!isCloseFrame()) {
            return;
        }
        if (payloadBuf == null) {
            payloadBuf = new ByteBuffer();
        }
        payloadBuf.appendRange(data, length, offset);
    }
    
    private int readMaskKey(byte data) {
        if (maskKeyBuf == null) {
            maskKeyBuf = new ByteBuffer();
        }
        maskKeyBuf.appendByte(data);
        // After the fourth key byte, a zero-length frame is already done; otherwise the payload
        // follows.
        if (maskKeyBuf.size() >= 4) {
            if (this.frameLength > 0) {
                this.setParseState(F_PAYLOAD);
            }
            else {
                this.setParseState(F_CLOSED);
            }
        }
        return 1;
    }

    private int readExtLength(byte data) {
        if (extLengthBuf == null) {
            extLengthBuf = new ByteBuffer();
        }
        extLengthBuf.appendByte(data);
        // Once all 2 or 8 length bytes are in, they are read big-endian. A mask key, if the mask
        // bit is set, comes before the payload.
        if (extLengthBuf.size() >= lengthFieldSize) {
            this.frameLength = bytesToLong(extLengthBuf.getData());
            if (isMasked()) {
                this.setParseState(F_MASKKEY);
            }
            else {
                this.setParseState(F_PAYLOAD);
            }
        }
        return 1;
    }
    
    // 大端序转换为长整型数据
    private long bytesToLong(byte[] data) {
        if (data == null) {
            return 0L;
        }
        long longVar = 0L;
        // Each byte is shifted by (remaining bytes - 1) * 8. Example: {0x01, 0x2C} gives 256 + 44
        // = 300.
        int drift = data.length;
        for (byte b : data) {
            if (drift > 1) {
                longVar += ((long) (b & 0xFF)) << ((drift - 1) * 8);
            }
            else if (drift == 1) {
                longVar += b & 0xFF;
            }
            drift -= 1;
        }
        return longVar;
    }
    
    private int readLengthByte(byte data) {
        this.secondByte = data;
        // The low seven bits are the length itself when below 126; 126 and 127 select a 2- or
        // 8-byte extended length.
        int capacity = getPayloadLengthBits();
        if (capacity == 126) {
            lengthFieldSize = 2;
            this.setParseState(F_LENGTH2);
        }
        else if (capacity == 127) {
            lengthFieldSize = 8;
            this.setParseState(F_LENGTH2);
        }
        else {
            if (capacity < 126) {
                this.frameLength = capacity;
            }
            else {
                LogUtil.error(capacity + " is error PayloadLen,web socket frame parse fail!!!");
            }
            if (isMasked()) {
                this.setParseState(F_MASKKEY);
            }
            else {
                // An unmasked zero-length frame has no more bytes, so it is done right after this
                // byte.
                if (capacity == 0) {
                    this.setParseState(F_CLOSED);
                }
                else {
                    this.setParseState(F_PAYLOAD);
                }
            }
        }
        return 1;
    }
    
    private int readFirstByte(byte data) {
        this.firstByte = data;
        this.setParseState(F_LENGTH1);
        return 1;
    }

    /**
     * @return 判断当前帧是否为Close帧
     */
    public boolean isCloseFrame() {
        return getOpcode() == 0x8;
    }

    /**
     * @return 判断当前帧是否为控制帧(opcode不小于8)
     */
    @Override
    public boolean isControlFrame() {
        // Opcodes 8 to 15 count as control frames; WebSocketFrame ends the message on any of them.
        return this.getOpcode() >= 0x8;
    }

    /**
     * @return 当前帧已解析的字节长度
     */
    public int getExpectedLength() {
        long retValue = 0;
        // The count is the two fixed header bytes plus the extended length, key and payload read
        // so far. Example: masked, 2-byte length, 300 payload bytes gives 2 + 2 + 4 + 300 = 308.
        // F_READY gives 0.
        switch (this.parseState) {
            // F_LENGTH1 means only the first byte has been read.
            case F_LENGTH1: {
                retValue = 1;
                break;
            }
            case F_LENGTH2: {
                retValue = 2;
                if (this.extLengthBuf != null) {
                    retValue += this.extLengthBuf.size();
                }
                break;
            }
            case F_MASKKEY: {
                retValue = 2;
                if (this.extLengthBuf != null) {
                    retValue += this.extLengthBuf.size();
                }
                if (this.maskKeyBuf != null) {
                    retValue += this.maskKeyBuf.size();
                }
                break;
            }
            case F_CLOSED:
            case F_PAYLOAD: {
                retValue = 2;
                if (this.extLengthBuf != null) {
                    retValue += this.extLengthBuf.size();
                }
                if (this.maskKeyBuf != null) {
                    retValue += this.maskKeyBuf.size();
                }
                retValue += this.bytesRead;
                break;
            }
        }
        return (int) retValue;
    }

    public void setParseState(byte parseState) {
		this.parseState = parseState;
	}
    
	@Override
    public int getSeq() {
        return this.seq;
    }

    @Override
    public long getStartTime() {
        return this.startOffset;
    }

    @Override
    public long getEndTime() {
        return this.timestamp;
    }

    @Override
    public void setEndTime(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the consumed
     */
    public int getConsumed() {
        return consumed;
    }

    /**
     * 累加解析的字节数
     *
     * @param len
     */
    @Override
    public void addConsumed(int len) {
        // FrameStreamParser.dispatchParse adds 1 here on each parse call after the handler's
        // first.
        this.consumed += len;
    }
    
    @Override
    public boolean isDone() {
        // Also ends the parse loop. A done parser takes no further data, since parse then returns
        // the offset it was given.
        return parseState == F_CLOSED;
    }

    /**
     * @return CLOSE帧的关闭状态码,当前帧不是CLOSE帧或状态码无效时返回0
     */
    public int getCloseCode() {
        // Non-Close frames give 0, an empty Close payload gives 1006, a one-byte payload gives
        // 1005, and a two-byte code that CloseCodes rejects gives 0. Example: unmasked payload
        // 0x03 0xE8 gives 1000, which WebSocketFrame reports as error 0.
        if (getOpcode() != 0x8) {
            return 0;
        }
        if (payloadBuf == null || payloadBuf.size() == 0) {
            return 1006;
        }
        int length = payloadBuf.size();
        if (length < 2) {
            LogUtil.error("websocket close frame, is not full payload data!");
            return 1005;
        }
        byte[] val = payloadBuf.getData();
        // the payload is stored as sent: a masked frame's bytes are unmasked with its key
        byte[] key = isMasked() ? maskKeyBuf.getData() : new byte[2];
        int code = ((val[0] ^ key[0]) & 0xFF) << 8 | ((val[1] ^ key[1]) & 0xFF);
        if (length > 2) {
            LogUtil.error("websocket close frame, statueCode:" + code + ". info:" + new String(val));
        }
        if (!CloseCodes.isValid(code)) {
            return 0;
        }
        return code;
    }

	@Override
	public int getFlags() {
		return 0;
	}
}
