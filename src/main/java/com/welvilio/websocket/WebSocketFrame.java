/*
 * Message object for one WebSocket message, built from WebSocketFrameParser results passed in
 * through addFrame. Each applied frame overwrites the end time, length and consumed count. It sets
 * state 1 while a data message still expects fragments and -1 when done, and isComplete and
 * isFinished both mean state -1. A Close frame's code becomes the error and status code.
 */
package com.welvilio.websocket;

import com.welvilio.frame.FrameSource;
import com.welvilio.frame.MessageInfo;
import com.welvilio.frame.ParsedMessage;

public class WebSocketFrame extends ParsedMessage implements MessageInfo {

    private boolean masked;

    private WebSocketFrameParser frame = null;

    private int opcode;

    private int closeCode;

    public WebSocketFrame(boolean masked, long startTime, long endTime, int messageCount, int seq) {
        super(startTime, endTime, messageCount, seq, (byte) 2);
        this.masked = masked;
    }

    public WebSocketFrame(boolean masked, FrameSource frameParser) {
        this(masked, frameParser.getStartTime(), frameParser.getEndTime(), 0, frameParser.getSeq());
    }

    @Override
    public boolean isFinished() {
        return getState() == -1;
    }

    @Override
    public boolean isComplete() {
        return isFinished();
    }

    @Override
	public void addFrame(FrameSource frame) {
		// Throws ClassCastException for any FrameSource other than WebSocketFrameParser.
		applyFrame((WebSocketFrameParser)frame);
		
	}

	public WebSocketFrameParser getFrame() {
        return frame;
    }
	
    /**
     * 根据web socket消息帧的类型更新消息类型、状态和时间
     * 
     * @param frame
     */
    private void applyFrame(WebSocketFrameParser frame) {
        if (frame == null) {
            return;
        }
        //更新WebSocket消息帧传输的结束时间
        setEndTime(frame.getEndTime());
        //更新WebSocket消息帧已解析的长度
        setLength(frame.getExpectedLength());
        //更新WebSocket消息帧当前已经解析字节累加和
        setConsumed(frame.getConsumed());
        int opcode = frame.getOpcode();
        // Control frames end the message at once, whatever their FIN bit.
        if (frame.isControlFrame()) {
            //控制帧
            this.opcode = opcode;
            if (this.opcode == 0x8) {
                closeCode = frame.getCloseCode();
            }
            setState((byte) -1);
        }
        else {
            // A nonzero opcode starts a new message and moves the start time to this frame's; a
            // continuation frame (opcode 0) keeps the earlier opcode and start time. Example: a
            // text frame with FIN clear, then a continuation with FIN set, applied to one object
            // leave opcode 1, state -1 and the first frame's start time.
            boolean update = false;
            if (frame.getFin() == 0) {
                if (opcode != 0) {
                    this.opcode = opcode;
                    update = true;
                }
                setState((byte) 1);
            }
            else {
                setState((byte) -1);
                if (opcode != 0) {
                    this.opcode = opcode;
                    update = true;
                }
            }
            if (update) { //更新消息开始时间
                setStartTime(frame.getStartTime());
            }
        }
        this.frame = frame;
    }

	@Override
	public int getErrorCode() {
		// Normal closure 1000 reports no error; 0 (no Close frame seen) and every other code pass
		// through.
		if(closeCode == 1000)
		{
			return 0;
		}
		return closeCode;
	}

	public int getStatusCode() {
		return getErrorCode();
	}

	/** Raw close code of a Close frame, 0 when none. */
	public int getCloseCode() {
		return closeCode;
	}

	@Override
	public int getKind() {
		return 0;
	}
}
