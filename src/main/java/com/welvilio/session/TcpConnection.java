package com.welvilio.session;

import com.welvilio.buffer.ByteBuffer;
import com.welvilio.buffer.ProtocolDetector;
import com.welvilio.buffer.ResultRecord;
import com.welvilio.buffer.StreamHandler;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.hook.HookRegistry;
import com.welvilio.parser.Http2Parser;
import com.welvilio.parser.HttpParser;
import com.welvilio.parser.PrivateParser;
import com.welvilio.parser.WebSocketParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * Description : TCP连接会话
 * </p>
 */
public class TcpConnection extends ResultRecord {
	/**
	 * 所有TCP链接创建的实例总数
	 */
	public static int instanceCount = 0;
	
	// 实例属性
	int instanceId;
    int socketId;
    String srcAddress;
    int srcPort;
    String dstAddress;
    int dstPort;
    short state;
    boolean ended;

    int firstOffset;
    int seqIndex;
    int connectTime;
    int sslTime;

    // 消息数目及发送消息发送时间
    int messageCount = 0;
    int sequence = 0;
    long sendStartTime = 0; // 发送消息发送时间
    long lastSendTime = 0; // 最后一次发送消息时间

    ByteBuffer sendBuffer;
    ByteBuffer recvBuffer;

    boolean local = false;
    List<Chunk> chunks = null;

    StreamHandler handler; // 解析消息的handler

    boolean closing = false;

    Chunk requestRecord = null;

    Chunk responseRecord = null;

    int sendBytes; //发送的报文字节数
    int recvBytes; //接收的报文字节数
    int sendPackets; //发送的TCP包记录数
    int recvPackets; //接收的TCP包记录数
    String remoteAddress = null;

    boolean reported = false;

    boolean ssl = false;
    int sslSocketId;
    short lostType;
    final Queue<ParsedMessage> requestQueue = new ConcurrentLinkedQueue<ParsedMessage>();
    final Queue<ParsedMessage> responseQueue = new ConcurrentLinkedQueue<ParsedMessage>();
    boolean ignored = false;

    public TcpConnection(int socketId, long baseTime, long startTime, long duration, String srcAddress,
                         int srcPort, String dstAddress, int dstPort) {
        super((short) 2, baseTime, startTime, duration);
        this.socketId = socketId;
        this.srcAddress = srcAddress;
        this.srcPort = srcPort;
        this.dstAddress = dstAddress;
        this.dstPort = dstPort;
        ++instanceCount;
        // instanceId takes the count after the increment, so the first connection gets 1.
        instanceId = instanceCount;
        initParser();
        HookRegistry.getInstance().notifyStart(this);
    }

    public void initParser() {
        this.handler = null;
        this.sendBuffer = null;
        this.recvBuffer = null;
    }
    
    public void setConnectResult(long endTime, int stateCode) {
        closing = true;
        // Any non-zero code, negative ones included, marks a failed result here, while
        // setConnectStart records only positive codes.
        if (stateCode != 0) {
            setErrorCode(stateCode);
            setStatusCode(stateCode);
            setResultType((short) 2);
        }
        setConnectTime((int) (endTime - getBaseTime()));
        setElapsed(endTime - getBaseTime());
        setState((short) 2);
    }

	public void setConnectStart(long endTime, int stateCode) {
		if (stateCode > 0) {
			setErrorCode(stateCode);
			setStatusCode(stateCode);
			if (stateCode == 110) {
				state = 1;
			}
		}
			setElapsed(endTime - getBaseTime());
			setConnectTime((int) getElapsed());
			setState((short) 1);
	}

    public void setConnectEnd(long endTime, int errorCode) {
        setElapsed(endTime - getBaseTime());
        // The connect time moves only while the connection is in state 0 or 1.
        if (this.getState() == 1 || this.getState() == 0) {
            this.setConnectTime((int) getElapsed());
        }
        // Code 110 leaves the state as it was.
        if (errorCode != 110) {
            this.setState((short) 2);
        }
        // An earlier error other than 110 is kept; the new code only replaces 0 or 110.
        int val = getErrorCode();
        if (val == 0 || val == 110) {
            setErrorCode(errorCode);
            setStatusCode(errorCode);
        }
        // Only positive codes mark the result as failed (2); 0 and negative codes give 0.
        if (errorCode > 0) {
            setResultType((short) 2);
        } else {
            setResultType((short) 0);
        }
    }

    public void setSslHandshake(long startTime, long endTime, int stateCode) {
    	setElapsed(endTime - getBaseTime());
        // The SSL time is measured only once, on the first handshake end. Example: base 1000,
        // startTime 1050, endTime 1200 and no first offset yet give firstOffset 50, elapsed 200
        // and sslTime 150.
        if (getSslTime() == 0) {
            if (getFirstOffset() == 0) {
                setFirstOffset((int) (startTime - getBaseTime()));
            }
            long offset = getFirstOffset();
            setSslTime((int) (getElapsed() - offset));
        }
        setErrorCode(stateCode);
        setStatusCode(stateCode);
        setState((short) 4);
    }

    public void setSslHandshakeStart(long startTime, int stateCode) {
        // Keeps the first offset if setSslHandshake or an earlier call already set it.
        if (getFirstOffset() == 0) {
            setFirstOffset((int) (startTime - getBaseTime()));
        }
        setErrorCode(stateCode);
        setStatusCode(stateCode);
        setState((short) 3);
        setElapsed(startTime - getBaseTime());
    }

    public void setSslHandshakeEnd(long startTime, long endTime, int stateCode) {
        setSslHandshake(startTime, endTime, stateCode);
    }

    /**
     * 记录发送的数据;首次调用时只记录偏移量和状态码,之后的数据作为消息段保存.
     *
     * @param sequence 当前packet序号
     * @param stateCode 状态码
     * @param data 数据载体
     * @param endTime 发送时间
     */
    public void onError(int sequence, int stateCode, byte[] data, long endTime) {
        int offset = (int) (endTime - getBaseTime()); // 每个包距离链接创建的时间偏移量
        // A connectTime of 0 means nothing has been recorded yet. If a send falls exactly on
        // the base time, the offset stays 0 and the next call is treated as the first again.
        if (getConnectTime() == 0) {
        	setConnectTime(offset);
            setErrorCode(stateCode);
            setStatusCode(stateCode);
        } else {
            addChunk(offset, stateCode, data, sequence);
        }
        // Elapsed moves only for sends after the base time.
        if (offset > 0) {
            setElapsed((long) offset);
        }
    }
    
    /**
     * 记录请求消息.
     *
     * @param sequence 当前packet序号
     * @param eventCode 事件编码
     * @param endTime 发送时间
     */
    public void onClose(int sequence, int eventCode, long endTime) {
        long offset = endTime - getBaseTime(); //相对于当前TcpConnection开始时间的偏移量
        requestRecord = new Chunk(offset, eventCode, null, sequence);
        // Event code 0 moves the connection to state 7.
        if (eventCode == 0) {
            setState((short) 7);
        }
        setElapsed(offset);
    }

    /**
     * 记录响应消息并标记连接结束.
     *
     * @param sequence 当前packet序号
     * @param eventCode 事件编码
     * @param endTime
     */
    public void onPeerClose(int sequence, int eventCode, long endTime) {
        long offset = endTime - getBaseTime();
        responseRecord = new Chunk(offset, eventCode, null, sequence);
        setElapsed(offset);
        // markFinished overwrites state 8 at once, so the connection ends in state 9.
        this.setState((short) 8);
        markFinished();
    }

    /**
     * 处理发送的有效载荷数据.
     *
     * @param sequence 当前packet序号
     * @param sendTime 发送时间
     * @param updateTime 更新时间
     * @param data 当前payload数据
     */
    public void addSendData(int sequence, long sendTime, long updateTime, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Packets and bytes are counted even when no handler exists yet and the data is only
        // buffered.
        this.sendPackets++;
        this.sendBytes += data.length;
        sendTime = sendTime - getBaseTime();
        updateTime = updateTime - getBaseTime();
        // Before a handler exists there are two paths. If received data was buffered first, the
        // protocol is picked from that buffer, the buffer is replayed as outbound, and then this
        // packet is handled. Otherwise this packet is buffered, and a handler is only created once
        // the buffered send data is recognised as HTTP/1.
        if (handler == null) {
            if (recvBuffer != null) {
                handler = createHandler(this.recvBuffer, true);
                if (handler != null) {
                    handler.parseRespData(this.sequence, this.sendStartTime,
                            this.lastSendTime, this.recvBuffer.getData());
                }
            } else {
                if (this.sendStartTime == 0) {
                    this.sendStartTime = sendTime;
                }
                handler = createHandler(appendSendBuffer(data), false);
                this.messageCount++;
                this.lastSendTime = updateTime;
                this.sequence = sequence; //保存最后一次处理发送包顺序
                // With no handler yet, the data stays in sendBuffer and waits for the next packet.
                if (handler == null) {
                    return;
                }
                // 新建的handler处理缓存的全部发送数据,起始时间取首次发送时间
                sendTime = this.sendStartTime;
                data = this.sendBuffer.getData();
            }
        }
        if (handler != null) {
            // Sent data goes to parseReqData and received data to parseRespData throughout this
            // class.
            handler.parseReqData(sequence, sendTime, updateTime, data);
        }
        this.setState((short) 5);
        setElapsed(updateTime);
    }

    /**
     * 处理接收的有效载荷数据.
     *
     * @param sequence
     * @param sendTime
     * @param updateTime
     * @param data
     */
    public void addReceiveData(int sequence, long sendTime, long updateTime, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        this.recvPackets++;
        this.recvBytes += data.length;
        sendTime = sendTime - getBaseTime();
        updateTime = updateTime - getBaseTime();
        // Mirror of addSendData. If sendBuffer exists, the protocol is chosen from it and the
        // buffered send data is replayed first. Otherwise createHandler(false) always returns null
        // here because sendBuffer is null, so received data keeps buffering until a send arrives.
        if (handler == null) {
            if (sendBuffer != null) {
                handler = createHandler(this.sendBuffer, true);
                if (handler != null) {
                    handler.parseReqData(this.sequence, this.sendStartTime,
                            this.lastSendTime, this.sendBuffer.getData());
                }
            } else {
                if (this.sendStartTime == 0) {
                    // sendStartTime, lastSendTime and sequence are shared with the send path and
                    // are passed to the replay once a handler exists.
                    this.sendStartTime = sendTime;
                }
                handler = createHandler(appendRecvBuffer(data), false);
                this.messageCount++;
                this.lastSendTime = updateTime;
                this.sequence = sequence;
                if (handler == null) {
                    return;
                }
                // 新建的handler处理缓存的全部接收数据,起始时间取首次发送时间
                sendTime = this.sendStartTime;
                data = this.recvBuffer.getData();
            }
        }
        if (handler != null) {
            handler.parseRespData(sequence, sendTime, updateTime, data);
        }
        this.setState((short) 6);
        setElapsed(updateTime);
    }
    
    private ByteBuffer appendSendBuffer(byte[] data) {
        if (sendBuffer == null) {
            sendBuffer = new ByteBuffer(data);
        } else {
            sendBuffer.append(data);
        }
        return sendBuffer;
    }

    private ByteBuffer appendRecvBuffer(byte[] data) {
        if (recvBuffer == null) {
            recvBuffer = new ByteBuffer(data);
        } else {
            recvBuffer.append(data);
        }
        return recvBuffer;
    }

    /**
     * 根据缓存的数据创建对应协议的handler.
     *
     * @param respData 缓存的数据
     * @param isSend 为true时直接按respData识别协议
     * @return
     */
    public StreamHandler createHandler(ByteBuffer respData, boolean isSend) {
        // With isSend true a handler is always returned, PrivateParser when neither HTTP version
        // matches. With false, respData is ignored and only an HTTP/1 sendBuffer longer than 10
        // bytes yields a handler.
        if (isSend) {
            if (ProtocolDetector.isHttp1(respData)) {
                return new HttpParser(this);
            } else if (ProtocolDetector.isHttp2(respData)) {
                return new Http2Parser(this);
            } else {
                return new PrivateParser(this);
            }
        } else if (this.sendBuffer != null) {
            if (sendBuffer.size() > 10 && ProtocolDetector.isHttp1(sendBuffer)) {
                return new HttpParser(this);
            }
        } else if (this.recvBuffer != null) {
            return null;
        }
        return null;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getSeqIndex() {
        return seqIndex;
    }

	public int getConnectTime() {
        return this.connectTime;
    }

    /**
     * Sets the connect time: the offset from the base time at which the connection was made, or else its first send.
     *
     * @param connectTime
     */
    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    public void setFirstOffset(int firstOffset) {
        this.firstOffset = firstOffset;
    }

    public int getFirstOffset() {
        return this.firstOffset;
    }

    public int getSslTime() {
        return this.sslTime;
    }

    public void setSslTime(int sslTime) {
        this.sslTime = sslTime;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getState() {
        return this.state;
    }
 
    /**
     * @return 状态值不小于2时返回true
     */
    public boolean isEstablished() {
        return state >= 2;
    }

    public boolean isClosing() {
        // States 7, 8 and 9 are set by onClose, onPeerClose and markFinished.
        return this.state == 9 || this.state == 7 || this.state == 8;
    }

    /**
     * 标注TCP链接结束.
     */
    public void markFinished() {
        this.state = 9;
    }

	public boolean isEnded() {
		return ended;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	public boolean isClosed() {
		return isEnded();
	}

	public int getLocalPort() {
		return getSrcPort();
	}

	public int getSocketId() {
		return socketId;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public int getSslSocketId() {
		return sslSocketId;
	}

	public void setSslSocketId(int sslSocketId) {
		this.sslSocketId = sslSocketId;
	}

	/** How the session was created after a missed connect event (5 send, 3 handshake, 4 SSL write). */
	public void setLostType(short lostType) {
		this.lostType = lostType;
	}

	public void addInboundMessage(ParsedMessage message) {
		requestQueue.add(message);
		HookRegistry.getInstance().notifyFinish(this, message);
	}

	public void addOutboundMessage(ParsedMessage message) {
		responseQueue.add(message);
		HookRegistry.getInstance().notifyFinish(this, message);
	}

	public void handleResponse(ParsedMessage message) {
		addOutboundMessage(message);
	}

	/** Finished requests (sent messages); written on the collector thread, polled by the upload. */
	public Queue<ParsedMessage> getRequestQueue() {
		return requestQueue;
	}

	/** Finished responses (received messages). */
	public Queue<ParsedMessage> getResponseQueue() {
		return responseQueue;
	}
	

    /**
     * @return 获取当前链接向对方发送的消息
     */
    public ParsedMessage getInboundMessage() {
        if (getHandler() != null) {
            return getHandler().getInbound();
        }
        return null;
    }

    /**
     * @return 获取当前链接收到对方发送的消息
     */
    public ParsedMessage getOutboundMessage() {
        if (getHandler() != null) {
            return getHandler().getOutbound();
        }
        return null;
    }

    /**
     * 累加消息段
     *
     * @param startOffset
     * @param code
     * @param data
     * @param seq
     */
    public void addChunk(long startOffset, int code, byte[] data, int seq) {
        if (chunks == null) {
            chunks = new ArrayList<>();
        }
        chunks.add(new Chunk(startOffset, code, data, seq));
    }
    
    public boolean isLocal() {
        // Once true, local stays true. A null or empty destination counts as local, as does any
        // address containing "127.0".
        if (dstAddress == null || "".equals(dstAddress) || dstAddress.contains("127.0")) {
            local = true;
        }
        return local;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(StreamHandler handler) {
        this.handler = handler;
    }

    /**
     * @return the handler
     */
    public StreamHandler getHandler() {
        return handler;
    }

    public void setRemoteAddress(String remoteAddress) {
        // The first non-empty address wins; later calls are ignored.
        if (this.remoteAddress == null || this.remoteAddress.isEmpty()) {
            this.remoteAddress = remoteAddress;
        }
    }

    public String getRemoteHost() {
        // The host is the text before the first colon. A value without a colon, or null, comes
        // back unchanged.
        if (remoteAddress != null && remoteAddress.contains(":")) {
            return remoteAddress.substring(0, remoteAddress.indexOf(":"));
        }
        return remoteAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setDstAddress(String dstAddress) {
        this.dstAddress = dstAddress;
    }

    /**
     * @return the reported
     */
    public boolean isReported() {
        return reported;
    }

    /**
     * @param reported the reported to set
     */
    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * @param ignored the ignored to set
     */
    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public boolean isWebSocket() {
        return handler instanceof WebSocketParser;
    }

    public boolean isHttp2() {
        return handler instanceof Http2Parser;
    }
}
