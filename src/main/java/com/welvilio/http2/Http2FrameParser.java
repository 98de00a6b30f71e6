/*
 * Parses one HTTP/2 frame from byte arrays that may split it at any point. parse runs a byte state
 * machine: 1 reads the 3-byte length, 2 the type, 3 the flags, 4 the 4-byte stream id, 5 the
 * payload, and 0 means done. Partial header bytes are kept in buffers between calls, so a caller
 * feeds successive chunks until isDone turns true. Payload bytes are stored for every type except
 * DATA (type 0), whose bytes are only counted. The getters decode length, stream id, flags and
 * padding from the stored bytes, and getFrameSize reports how much of the frame has been taken so
 * far.
 */
package com.welvilio.http2;

import com.welvilio.buffer.ByteBuffer;
import com.welvilio.frame.FrameSource;

public final class Http2FrameParser implements FrameSource {

    /**
     * Collects the 3 big-endian length bytes; getLength reads 0 until all three are present.
     */
    private ByteBuffer lengthBuf;

    /**
     * Collects the 4 stream-id bytes; parseStreamId gives -1 until all four are present.
     */
    private ByteBuffer streamIdBuf;

    private byte frameType;

    private byte frameFlags;

    /**
     * Payload bytes of non-DATA frames; stays null for DATA frames and for zero-length frames.
     */
    private ByteBuffer payload;

    /**
     * Payload bytes taken so far, including DATA bytes that were not stored; consumeData compares
     * it with getLength to find the end of the frame.
     */
    private int payloadRead;

    /**
     * Starts at 1 so the first byte fed in is read as a length byte.
     */
    private byte state = 1;

    private int seq;

    private long beginTime;

    private long endTime;

    /**
     * Running total that addConsumed adds to, starting from the constructor value.
     */
    private int consumed;

    public Http2FrameParser(long beginTime, long endTime, int consumed, int seq) {
        this.seq = seq;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.consumed = consumed;
    }

    public int getFrameType() {
        return frameType & 0xFF;
    }

    public int getLength() {
        int result = 0;
        // Example: the bytes 0x00 0x40 0x00 give 16384.
        if (lengthBuf != null && lengthBuf.getData().length == 3) {
            byte[] lengthBytes = lengthBuf.getData();
            int length = (lengthBytes[0] & 0xff) << 16;
            length |= (lengthBytes[1] & 0xff) << 8;
            length |= (lengthBytes[2] & 0xff);
            result = length;
        }
        return result;
    }

    public int parseStreamId() {
        int result = -1;
        if (streamIdBuf != null && streamIdBuf.getData().length == 4) {
            //get stream id bytes
            byte[] streamIdBytes = streamIdBuf.getData();
            //drop the reserved bit of the first byte
            int unsignedInt = ((streamIdBytes[0] & 0xff) << 25) & 0xffffffff;
            // Shifting left by 25 pushes bit 7 of the first byte out of the int, and the unsigned
            // shift back by one leaves its low 7 bits at positions 24 to 30. So the bytes 0x80
            // 0x00 0x00 0x05 give stream id 5.
            int streamId = ((unsignedInt >>> 1) & 0xffffffff);
            streamId |= (streamIdBytes[1] & 0xff) << 16;
            streamId |= (streamIdBytes[2] & 0xff) << 8;
            streamId |= (streamIdBytes[3] & 0xff);
            result = streamId;
            //stream id must not be negative
            if (result < 0) {
                result = -2;
            }
        }
        return result;
    }

    /**
     * When the PADDED flag is set, the first payload byte is the pad length. Returns 0 when no
     * payload was stored, as for DATA frames.
     */
    public int getPadLength() {
        if (payload != null) {
            return payload.getData()[0] & 0xFF;
        } else {
            return 0;
        }
    }

    /**
     * ACK and END_STREAM share flag bit 0x1; which one applies depends on the frame type: SETTINGS
     * and PING versus DATA and HEADERS.
     */
    public boolean isAck() {
        return hasFlag((byte) 1);
    }

    public boolean isEndHeaders() {
        return hasFlag((byte) 4);
    }

    public boolean isEndStream() {
        return hasFlag((byte) 1);
    }

    public boolean isPadded() {
        return hasFlag((byte) 8);
    }

    public boolean isPriority() {
        return hasFlag((byte) 0x20);
    }

    /**
     * True only when every bit of flag is set in frameFlags.
     */
    private boolean hasFlag(byte flag) {
        return flag == (frameFlags & flag);
    }

    /**
     * Returns the position after the last byte taken. It stops at the end of the buffer or as soon
     * as the frame completes, so bytes of the next frame stay for another parser. Header states
     * take one byte per pass; the payload state takes a block.
     */
    @Override
    public int parse(int position, byte[] buffer) {
        int bufferSize = buffer.length;
        while (position < bufferSize && !isDone()) {
            int read = 0;
            switch (state) {
                case 1: // length
                    read = readLength(buffer[position]);
                    break;
                case 2: // type
                    read = readType(buffer[position]);
                    break;
                case 3: // flags
                    read = readFlags(buffer[position]);
                    break;
                case 4: // stream id
                    read = readStreamId(buffer[position]);
                    break;
                case 5: // payload
                    read = consumeData(position, buffer);
                    break;
                default:
                    break;
            }
            position += read;
        }
        return position;
    }

    /**
     * Example: with length 10 and 4 bytes left in the buffer, it takes 4 and stays in state 5. On
     * the next call left is 6, and if the new buffer holds at least 6 bytes it takes exactly 6 and
     * finishes.
     */
    private int consumeData(int position, byte[] buffer) {
        int left = getLength() - payloadRead;
        int remaining = buffer.length - position;
        if (left <= remaining) {
            appendPayload(position, left, buffer);
            payloadRead += left;
            setState((byte) 0);
            return left;
        } else {
            appendPayload(position, remaining, buffer);
            payloadRead += remaining;
            return remaining;
        }
    }

    private void appendPayload(int position, int remaining, byte[] buffer) {
        // DATA bytes are not stored; only payloadRead counts them.
        if (isDataFrame()) {
            return;
        }

        if (payload == null) {
            payload = new ByteBuffer();
        }
        payload.appendRange(buffer, remaining, position);
    }

    private int readStreamId(byte aByte) {
        if (fillStreamIdBuf(aByte) >= 4) {
            setState((byte) 5);
            // A zero-length frame finishes right after its header, without needing another input
            // byte to enter state 5.
            if (getLength() == 0) {
                setState((byte) 0);
            }
        }
        return 1;
    }

    private int fillStreamIdBuf(byte aByte) {
        if (streamIdBuf == null) {
            streamIdBuf = new ByteBuffer();
        }

        // Once four bytes are held, further bytes are not appended.
        if (streamIdBuf.getData() == null || streamIdBuf.getData().length < 4) {
            streamIdBuf.appendByte(aByte);
        }
        return streamIdBuf.getData().length;
    }

    private int readFlags(byte aByte) {
        frameFlags = (byte) (aByte & 0xFF);
        setState((byte) 4);
        return 1;
    }

    private int readType(byte aByte) {
        frameType = (byte) (aByte & 0xFF);
        setState((byte) 3);
        return 1;
    }

    private int readLength(byte aByte) {
        if (fillLengthBuf(aByte) >= 3) {
            setState((byte) 2);
        }
        return 1;
    }

    private int fillLengthBuf(byte aByte) {
        if (lengthBuf == null) {
            lengthBuf = new ByteBuffer();
        }

        if (lengthBuf.getData() == null || lengthBuf.getData().length < 3) {
            lengthBuf.appendByte(aByte);
        }
        return lengthBuf.getData().length;
    }

    /**
     * Derives the bytes of this frame taken so far from the state. In state 3 the three length
     * bytes and the type byte are in, giving 4. In state 5 it is the 9-byte header plus the
     * payload read so far. Once done, it is 9 plus the declared length.
     */
    public int getFrameSize() {
        // a frame header is 9 bytes long
        switch (state) {
            case 1:
                return lengthBuf == null ? 0 : lengthBuf.size();
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return streamIdBuf == null ? 5 : 5 + streamIdBuf.size();
            case 5:
                return 9 + payloadRead;
            case 0:
                return 9 + getLength();
            default:
                return 0;
        }
    }

    public void setState(byte state) {
        this.state = state;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public int getStreamId() {
        return parseStreamId();
    }

    @Override
    public long getStartTime() {
        return beginTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(long time) {
        this.endTime = time;
    }

    public int getConsumed() {
        return consumed;
    }

    @Override
    public void addConsumed(int incremental) {
        this.consumed += incremental;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public boolean isDataFrame() {
        return getFrameType() == 0;
    }

    @Override
    public boolean isValid() {
        // Accepts frame types 0 to 11 with a complete, non-negative stream id; a header still
        // missing stream-id bytes gives -1 and is rejected.
        return getFrameType() <= 11 && parseStreamId() >= 0;
    }

    @Override
    public boolean isDone() {
        return state == 0;
    }

}
