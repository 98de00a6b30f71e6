package com.welvilio.parser;

import com.welvilio.frame.FrameSource;
import com.welvilio.frame.MessageInfo;
import com.welvilio.session.FrameStreamParser;
import com.welvilio.session.TcpConnection;
import com.welvilio.websocket.WebSocketFrame;
import com.welvilio.websocket.WebSocketFrameParser;

/**
 * Parses a connection after an HTTP/1.1 upgrade to WebSocket: one WebSocketFrame per frame,
 * client frames (request direction) are masked.
 */
public class WebSocketParser extends FrameStreamParser {

	public WebSocketParser(TcpConnection connection) {
		super(connection);
	}

	@Override
	public FrameSource createParser(long startTime, long endTime, int seq) {
		return new WebSocketFrameParser(seq, startTime, endTime,
				isEnabled() ? getConnection().getMessageCount() : 0);
	}

	@Override
	public MessageInfo createFrame(boolean inbound, FrameSource parser) {
		return new WebSocketFrame(inbound, parser);
	}
}
