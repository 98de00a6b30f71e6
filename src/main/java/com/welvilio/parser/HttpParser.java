/*
 * Parses HTTP/1 requests and responses from each direction's chunks into HttpRequest and
 * HttpResponseMessage objects. A partly parsed message is kept in inbound or outbound across calls
 * until it is complete, and then it is forwarded. When bytes remain after a message, they are
 * passed back through the connection's current handler. Because of this, a 101 response that swaps
 * the handler sends the later bytes to the WebSocket or HTTP/2 parser. The four-argument overloads
 * clear the per-chunk repeat record before parsing from offset 0, and a repeated offset/length
 * pair ends the re-dispatch loop.
 */
package com.welvilio.parser;

import com.welvilio.base.AgentConfig;
import com.welvilio.buffer.ByteUtils;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponseMessage;
import com.welvilio.log.LoggerFactory;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.session.ConnectionHandlerBase;
import com.welvilio.session.TcpConnection;
import com.welvilio.log.LogUtil;

public class HttpParser extends ConnectionHandlerBase {

	/**
	 * The first offset and data length recorded for the current request chunk; the response pair
	 * below works the same way.
	 */
	private int requestRepeatOffset = 0;
	private int requestRepeatLength = 0;

	private int responseRepeatOffset = 0;
	private int responseRepeatLength = 0;
	
	public HttpParser(TcpConnection conn) {
		super(conn);
	}


	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte[] data) {
		requestRepeatOffset = 0; // a new chunk: the pair recorded for an earlier one no longer applies
		parseReqData(seq, startTime, endTime, data, 0);
	}

	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte[] data, int offset) {

		// This check also ends recursion once the remaining bytes start at or past the end of the
		// array.
		if(offset < 0 || offset >= data.length) {

			return;
		}

		// A missing message starts a new request; otherwise the current one continues, and its end
		// time moves to this chunk's.
		if(inbound == null) {
			inbound = newRequest(seq, startTime, endTime);
		} else {

			inbound.updateTime(endTime);
		}

		int pos = inbound.parse(data, offset);
		// A result equal to offset means nothing was consumed. Returning here keeps the partial
		// message in inbound and stops re-dispatch.
		if(pos == offset || pos < 0) {

			LogUtil.error("http parser parseReqData error! no need handle!");
			return;
		} else {
			if(pos != offset) {
				inbound.addParsedLength(pos - offset);
			}
		}

		// The first parse done while enabled clears the flag. newRequest checks the same flag, so
		// only a request built before that gets the connection's message count, and later requests
		// are set to 1 here.
		if(isEnabled()) {

			setEnabled(false);

		} else {

			inbound.setMessageCount(1);
		}

		// The message is cleared after forwarding so that the next bytes start a new request.
		if(inbound.isComplete()) {
			if (AgentConfig.getInstance().isDebugLog()) {
				LoggerFactory.getLogger().debug("HttpRequest-ParseCompleted:" + ((HttpRequest) inbound).getUrl() + ", localport:" + getConnection().getSrcPort());
			}
			forwardInbound(inbound);
			inbound = null;
		}

		int dataLen = data.length;
		if(pos < dataLen) {

			// If only the bytes skipped by skipTrailingZeros remain, npos reaches dataLen and
			// nothing more is parsed.
			int npos = skipTrailingZeros(data, pos);

			if(npos < dataLen) {

				// Exceptions thrown by the next handler are printed and not rethrown, so this call
				// still returns normally.
				try {
					// Stops the re-dispatch loop when a call repeats the first offset and length
					// recorded for this chunk. An offset of 0 still reads as unset, so it never
					// triggers the stop.
					if (checkRequestRepeat(offset, dataLen)) {
						LogUtil.error("parse http request data error! stop parse loop!");
						return;
					}

					// getHandler() is used instead of this so that bytes after an upgrade response
					// reach the new parser. Both times are set to endTime.
					getConnection().getHandler().parseReqData(seq, endTime, endTime, data, npos);
				} catch(Exception e) {
					e.printStackTrace();
				}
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

		if(outbound == null) {
			// Responses use endTime as both start and end; startTime is ignored.
			outbound = newResponse(seq, endTime, endTime);
		} else {

			// A continuing response only has its end time moved forward.
			outbound.updateTime(endTime);
		}

		int pos = outbound.parse(data, offset);
		if(pos == offset || pos < 0) {

			LogUtil.error("http parser parseRespData error! no need handle!");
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
			if (AgentConfig.getInstance().isDebugLog()) {
				LoggerFactory.getLogger().debug("HttpResponse-ParseCompleted:" + ((HttpResponseMessage) outbound).getStatusCode() + ", localport:" + getConnection().getSrcPort());
			}
			forwardOutbound(outbound);
			outbound = null;
		}

		int dataLen = data.length;
		if(pos < dataLen) {

			// Unlike the request path, the response path passes the original startTime along and
			// does not catch exceptions from the next handler.
			int npos = skipResponseTrailer(data, pos);	

			if(npos < dataLen) {

				if (checkResponseRepeat(offset, dataLen)) {
					LogUtil.error("parse http response data error! stop parse loop.");
					return;
				}

				getConnection().getHandler().parseRespData(seq, startTime, endTime, data, npos);
			} else {
				LogUtil.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
			}
		}
	}

	/**
	 * Records the first offset and length seen on the response path for the current chunk and
	 * returns true when a later call repeats both.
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


	/**
	 * Worked example with dataLen 500: the outer call at offset 0 records 0, which still reads as
	 * unset. The recursion at offset 120 records 120. A later call at 300 passes, but a second
	 * call at offset 120 with length 500 returns true.
	 */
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
	 * Only a request built while enabled takes the connection's message count.
	 */
	public HttpRequest newRequest(int seq, long startTime, long endTime) {
		if(isEnabled()) {
			return new HttpRequest(getConnection(), startTime, endTime, getConnection().getMessageCount(), 0, seq);
		} else {
			return new HttpRequest(getConnection(), startTime, endTime, 0, seq);			
		}
	}

	public HttpResponseMessage newResponse(int seq, long startTime, long endTime) {
		// The startTime argument is not used; endTime is used for both times and the message count
		// is 0.
		return new HttpResponseMessage(getConnection(), endTime, endTime, 0, seq);	

	}

	@Override
	public void forwardOutbound(ParsedMessage msg) {
		HttpResponseMessage resp = (HttpResponseMessage)msg;
		int status = resp.getStatusCode();
		TcpConnection conn = getConnection();

		if(status == 100) { 
			// 100 Continue is not handed to the connection
			return;
		} else if(status == 101) {  
			// The 101 response reaches the connection before the handler is swapped, so the bytes
			// after it go to the new parser.
			conn.handleResponse(resp);

			upgradeConnection(resp.getHeaders());
		} else {
			conn.handleResponse(resp);
		}
	}

	/**
	 * WebSocket is checked before HTTP/2. If neither matches, the current handler stays in place.
	 */
	private void upgradeConnection(String upgradeHeader) {

		TcpConnection conn = getConnection();

		WebSocketParser wsp = createWebSocketParser(upgradeHeader);
		if(wsp != null) {
			
			conn.setHandler(wsp);
			return;
		}

		Http2Parser h2p = createHttp2Parser(upgradeHeader);
		if(h2p != null) {	
			conn.setHandler(h2p);
			return;
		}
	}

	private Http2Parser createHttp2Parser(String upgradeInfo) {
		if(upgradeInfo == null) {
			return null;
		}

		if (upgradeInfo != null) {
			// Connection must equal "Upgrade" ignoring case, and the Upgrade value is lowercased
			// and searched for "h2". For example, "h2c" matches, and that lowercased value is
			// passed to the new parser.
			String hconn = ByteUtils.getHeaderValue("Connection", upgradeInfo);
			if (hconn.equalsIgnoreCase("Upgrade")) {
				String hupgrade = ByteUtils.getHeaderValue("Upgrade", upgradeInfo).toLowerCase();
				if (hupgrade != null && hupgrade.contains("h2")) {
					LogUtil.info("upgrade Http2Parser!!!!!");
					return new Http2Parser(getConnection(),hupgrade);
				}
			}
		}
		return null;
	}

	private WebSocketParser createWebSocketParser(String upgradeInfo) {

		if(upgradeInfo == null) {
			return null;
		}

		if (upgradeInfo != null) {
			String hconn = ByteUtils.getHeaderValue("Connection", upgradeInfo);
			if (hconn.equalsIgnoreCase("Upgrade")) {
				String hupgrade = ByteUtils.getHeaderValue("Upgrade", upgradeInfo).toLowerCase();
				// Any Upgrade value that contains "websocket" after lowercasing selects the
				// WebSocket parser.
				if (hupgrade != null && hupgrade.contains("websocket")) {
					LogUtil.info("upgrade WebSocketParser!!!!!");
					return new WebSocketParser(getConnection());
				}
			}
		}
		return null;
	}
	
}
