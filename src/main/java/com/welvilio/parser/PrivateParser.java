/*
 * Parses a custom protocol into PrivateFrame objects, keeping one frame in progress per direction.
 * Requests and responses are treated as alternating: when data arrives in one direction, any
 * unfinished frame from the other direction is marked with state -1 and forwarded first. Bytes
 * left after a frame go back through the connection's current handler. A per-chunk offset/length
 * record stops a call that repeats. The first frame built while enabled takes the connection's
 * message count, and later frames get 1.
 */
package com.welvilio.parser;

import com.welvilio.frame.PrivateFrame;
import com.welvilio.session.ConnectionHandlerBase;
import com.welvilio.session.TcpConnection;
import com.welvilio.log.LogUtil;

/**
 * 自定义协议解析器
 */
public class PrivateParser extends ConnectionHandlerBase {

	/**
	 * The first offset and length seen on each path since its chunk came in; a repeat of both ends
	 * the re-dispatch loop, and an offset of 0 counts as unset.
	 */
	private int requestRepeatOffset = 0;
	private int requestRepeatLength = 0;

	private int responseRepeatOffset = 0;
	private int responseRepeatLength = 0;

	public PrivateParser(TcpConnection conn) {
		super(conn);
	}

	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte[] data) {
		requestRepeatOffset = 0; // a new chunk: the pair recorded for an earlier one no longer applies
		parseReqData(seq, startTime, endTime, data, 0);
	}

	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte[] data, int offset) {

		if(offset < 0 || offset >= data.length) {
			return;
		}
		//先提交尚未完成的响应对象
		if(outbound != null) {
			// State -1 marks a response that was forwarded before it was complete.
			outbound.setState((byte) -1);
			forwardOutbound(outbound);
			outbound = null;
		}

		// A partly parsed request is continued as it is; its times are not updated here.
		if(inbound == null) {
			inbound = newPrivateFrame(startTime, endTime,seq);
		}

		int pos = inbound.parse(data, offset);
		int dataLen = data.length;
		// error
		if(pos == offset || pos < 0) {
			LogUtil.error("private parser parseReqData error! no need handle!");
			return;
		} else {
			if(pos != offset) {
				inbound.addParsedLength(pos - offset);
			}
		}

		// Clearing the flag after the first parse means newPrivateFrame later falls back to a
		// count of 1.
		if(isEnabled()) {
			setEnabled(false);
		} else {
			inbound.setMessageCount(1);
		}

		if(inbound.isComplete()) {
			forwardInbound(inbound);
			inbound = null;
		}

		// check data trailer 0
		if(pos < dataLen) {
			// When only the bytes skipped by skipTrailingZeros remain, npos equals dataLen and
			// re-dispatch is skipped.
			int npos = skipTrailingZeros(data, pos);

			if(npos < dataLen) {

				if (checkRequestRepeat(offset, dataLen)) {
					LogUtil.error("parse private request data error! stop parse loop!");
					return;
				}

				// Remaining bytes go through the connection's current handler, with endTime used as
				// both start and end.
				getConnection().getHandler().parseReqData(seq, endTime, endTime, data, npos);
			} else {
				LogUtil.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
			}
		}
	}

	@Override
	public void parseRespData(int seq, long startTime, long endTime, byte[] data){
		responseRepeatOffset = 0;
		parseRespData(seq, startTime, endTime, data, 0);
	}

	@Override
	public void parseRespData(int seq, long startTime, long endTime, byte[] data, int offset) {

		if(offset < 0 || offset >= data.length) {
			return;
		}
		//先提交尚未完成的请求对象
		if(inbound != null) {

			// State -1 marks a request that was forwarded before it was complete.
			inbound.setState((byte) -1);
			forwardInbound(inbound);
			inbound = null;
		}

		if(outbound == null) {
			// Responses use endTime as both start and end.
			outbound = newPrivateFrame(endTime, endTime, seq);
		}

		int pos = outbound.parse(data, offset);

		// error
		if(pos == offset || pos < 0) {
			LogUtil.info("private parser parseRespData error! no need handle!");
			return;
		} else {
			if(pos != offset) {
				outbound.addParsedLength(pos - offset);
			}
		}

		if(isEnabled()) {
			setEnabled(false);
		} else {
			outbound.setMessageCount(1);
		}

		if(outbound.isComplete()) {
			forwardOutbound(outbound);
			outbound = null;
		}

		int dataLen = data.length;
		if(pos < dataLen) {
			// The response path skips with skipResponseTrailer and then re-dispatches with the
			// original startTime.
			int npos = skipResponseTrailer(data, pos);	
			if(npos < dataLen) {

				if (checkResponseRepeat(offset, dataLen)) {
					LogUtil.error("parse private response data error! stop parse loop!");
					return;
				}

				getConnection().getHandler().parseRespData(seq, startTime, endTime, data, npos);
			} else {
				LogUtil.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
			}
		}
	}

	/**
	 * Records the first nonzero offset and the length seen for this response chunk, and returns
	 * true when a later call repeats both.
	 */
	private boolean checkResponseRepeat(int offset, int dataLen){
		if (responseRepeatOffset == 0){
			responseRepeatOffset = offset;
			responseRepeatLength = dataLen;
		}else{
			if (responseRepeatOffset == offset && responseRepeatLength == dataLen){
				return true;
			}
		}

		return false;
	}


	private boolean checkRequestRepeat(int offset, int dataLen){
		if (requestRepeatOffset == 0){
			requestRepeatOffset = offset;
			requestRepeatLength = dataLen;
		}else{
			if (requestRepeatOffset == offset && requestRepeatLength == dataLen){
				return true;
			}
		}

		return false;
	}

	/**
	 * The count defaults to 1 and becomes the connection's message count only while the handler is
	 * enabled.
	 */
	private PrivateFrame newPrivateFrame(long startTime, long endTime, int seq) {
		int count = 1;

		if(isEnabled()) {
			count = getConnection().getMessageCount();
		}
		
		return new PrivateFrame(startTime, endTime, count, seq, (byte) 5);
	}
}
