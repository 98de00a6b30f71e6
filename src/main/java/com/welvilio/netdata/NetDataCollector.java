/*
 * Collects DNS and socket events on a background HandlerThread and turns them into result records
 * held in one shared copy-on-write list. Producers call sendDnsEvent or sendSocketEvent, which
 * post message codes 0 and 1; NetDataHandler dispatches them to handleDnsEvent and
 * handleSocketEvent, which route each socket event by type to a handler. Handlers look up
 * TcpConnection records by scanning the list newest-first, or create and append new ones, then
 * record connect, send, receive, SSL and close data on them. start must run before any send
 * succeeds, and all times are microseconds, mostly built by toMicros.
 */
package com.welvilio.netdata;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.welvilio.agent.android.net.backup.BackupManager;
import com.welvilio.agent.android.util.BaseHandler;
import com.welvilio.agent.android.util.BaseHandlerThread;
import com.welvilio.buffer.ByteUtils;
import com.welvilio.buffer.ResultRecord;
import com.welvilio.base.AgentConfig;
import com.welvilio.dns.DnsResult;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.session.TcpConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetDataCollector
{
	private Logger logger;
	private Handler handler;
	private HandlerThread handlerThread;
	/**
	 * Earliest known time in microseconds; record offsets are measured from it, and handleDnsEvent
	 * lowers it to the earliest event start it sees.
	 */
	private long baseTime;
	/**
	 * Wall-clock time of the last start call, in microseconds.
	 */
	private long startTime;
	/**
	 * Holds DnsResult and TcpConnection records in arrival order; every lookup walks it from the
	 * end, so the newest match wins.
	 */
	private List<ResultRecord> results; 
	
	private static class SingletonHolder
	{
		/**
		 * Created by class initialization on the first getInstance call.
		 */
		private static final NetDataCollector INSTANCE = new NetDataCollector();
	}
	
	public static NetDataCollector getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	private NetDataCollector()
	{
		logger = LoggerFactory.getLogger();
		results = new CopyOnWriteArrayList<ResultRecord>();
		handlerThread = new BaseHandlerThread("ActivityHandler");
	}
	
	public boolean start()
	{
		// Converts the configured start millis to microseconds, e.g. 1,500 ms becomes 1,500,000
		// µs, matching the units of toMicros.
		baseTime = (long)AgentConfig.getInstance().getStartTimeMillis() * (long)1000;
		startTime = (long)(System.currentTimeMillis()) *(long)1000;
		try {
			// a thread quit by stop() cannot run again: start a new one
			if (handlerThread.getState() != Thread.State.NEW) {
				handlerThread = new BaseHandlerThread("ActivityHandler");
			}
			handlerThread.start();
			if (AgentConfig.getInstance().isLogEnabled()) {
				logger.info("Net started successed!");
			}
		} catch (Throwable t) {
			logger.errorWithCause("NetDataHandler startHandler", t);
		}
		
		// getLooper waits until the thread's looper is ready, so handled messages run on that
		// thread rather than the caller's.
		handler = new NetDataHandler(handlerThread.getLooper());
		return true;
	}
	
	/**
	 * handler stays set after quit, so later sends are refused by the isAlive check instead; a new
	 * start replaces the thread.
	 */
	public void stop()
	{
		if(handler !=null){
			handlerThread.quit();
		}
	}
	
	/**
	 * Returns false when start has not run or the thread has quit; otherwise queues the event as
	 * message code 0 and returns whether it was enqueued.
	 */
	boolean sendDnsEvent(DnsEventData dns){
		if(handler == null || handlerThread == null|| !handlerThread.isAlive()){
			return false;
		}
		Message message = handler.obtainMessage(0, dns);
		return handler.sendMessage(message);
	}
	
	boolean sendSocketEvent(SocketEventData socket){
		if(handler == null || handlerThread == null || !handlerThread.isAlive()){
			return false;
		}
		Message message = handler.obtainMessage(1, socket);
		return handler.sendMessage(message);
	}

	/**
	 * Drops queued socket events (code 1) that the handler has not yet run.
	 */
	void removeSocketMessages(){
		if(handler != null) {
			handler.removeMessages(1);
		}
	}

	void removeDnsMessages(){
		if(handler != null) {
			handler.removeMessages(0);
		}
	}
	
	private class NetDataHandler extends BaseHandler
	{

		public NetDataHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Codes match those posted by sendDnsEvent (0) and sendSocketEvent (1); any other code
			// is ignored.
			if(msg.what == 0){
				handleDnsEvent(msg.obj);
			}
			else if(msg.what == 1){
				handleSocketEvent(msg.obj);	
			}
		}
		
	}
	
	/**
	 * Returns the live list itself, so callers see later additions.
	 */
	public List<ResultRecord> getResults()
	{
		return results;
	}
	
	public void handleDnsEvent(Object object){
		if(object == null){
			return;
		}
		
		DnsEventData event = (DnsEventData)object;
		
		// In debug mode the raw event is also handed to BackupManager before any filtering.
		if(AgentConfig.getInstance().isDebugMode()){
			BackupManager.getInstance().saveDnsEvent(event);
		}
		
		try {
			
			String hostname = event.getHostname();
			if(hostname == null || hostname.trim().length() == 0){
				return;
			}
			String cname = "";
			String[] headers = null;
			// A hostname such as "a.com(CNAME: b.com#c.com)" yields cname "b.com#c.com", headers
			// {"b.com", "c.com"} and hostname "a.com".
			if(hostname.contains("CNAME:")){
				cname = extractCname(hostname);
				hostname = hostname.substring(0, hostname.indexOf("("));
				if(!"".equals(cname)){
					headers = cname.split("#");
				}
			}
			
			if(ByteUtils.isIgnoredHost(hostname)){
				return;
			}

			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());

			// Pulling baseTime back to the earliest event keeps startTime - baseTime non-negative
			// for this record.
			if(baseTime == 0 || startTime < baseTime){
				baseTime = startTime;
			}
			
			if(hostname != null && hostname.length() > 0){
			    
			    long dnsTime = toMicros(event.getEnd_sec(), event.getEnd_usec()) - startTime;
			    
			    // 小于0或大于60秒，异常
			    if(dnsTime < 0 || dnsTime > 60 * 1000 * 1000) {
			        logger.info("异常 dnsTime:" + dnsTime);
			        // Out-of-range durations are replaced with 1000 µs rather than dropping the
			        // record.
			        dnsTime = 1000L;
			    }
			    DnsResult dnsDetail = new DnsResult(startTime, startTime - baseTime, dnsTime, hostname, event.getIp(), event.getErrCode());
			    
			    dnsDetail.setThreadId(event.getTid());
			    dnsDetail.setPid(event.getPid());
				dnsDetail.setErrorMessage(event.getErrMsg());
				dnsDetail.setBackground(event.isBackground());
				dnsDetail.setCname(cname);
				dnsDetail.setCnames(headers);
				if(AgentConfig.getInstance().isLogEnabled()){
					// Logs the unsplit hostname from the event, not the trimmed one.
					logger.info("hostname:" + event.getHostname() + ",cname:" + cname);
				}
				this.results.add(dnsDetail);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the text from two characters after the first colon up to, but not including, the last
	 * character; if that would be empty the result stays "". For "x(CNAME: y)" the colon is at
	 * index 7 and the result is "y".
	 */
	private String extractCname(String hostname){
		String cname = "";
		int index = hostname.indexOf(":");
		if(hostname.length() > index + 3){
			cname = hostname.substring(index + 2, hostname.length() - 1);
		}
		return cname;
	}
	
	public void handleSocketEvent(Object object){
		if(object == null){
			return;
		}
		
		try {
		    SocketEventData event = (SocketEventData)object;
			
			if(AgentConfig.getInstance().isDebugMode()){
				BackupManager.getInstance().saveSocketEvent(event);
			}
			int errcode = event.getErrCode();
			// Events with error code 113 are dropped before dispatch, whatever their type.
			if(errcode == 113){
				if(AgentConfig.getInstance().isLogEnabled()){
					logger.info("NetDataHandler" + event.getSocketId() + "," + "113 will return! ErrorCode:" + errcode + "localPort"
					   + event.getLocalPort() + ", targetIp:" +  event.getRemoteIP() + " , targetPort "
                                            + event.getRemotePort() + " type: " + event.getType());
				}
				 return;
			}
			
			// Types 0, 1, 10, 11, 16 and 17 are accepted but produce no record; unknown types are
			// only logged.
			switch (event.getType()) {
			case 0:
			case 1:
			case 10:
			case 11:
			case 16:
			case 17:
				break;
			case 2:
			case 3:
			case 24:
				handleTcpConnect(event);
				break;
			case 5:
			case 6:
			case 12:
			case 14:
			case 18:
			case 20:
				handleTcpSend(event);
				break;
			case 7:
			case 8:
			case 13:
			case 15:
			case 19:
			case 21:
				// A refused connection reported on a receive type is treated as the end of the
				// connect attempt instead of as data.
				if(errcode == 111){//Connection refused
					printDebug("TCP_RECV Connection refused! errorCode " + errcode + ", localPort:" + event.getLocalPort() + " targetIp:" + event.getRemoteIP());
					handleTcpConnectEnd(event);
				}else{
					handleTcpReceive(event);
				}
				break;
			case 4:
			case 32:
				handleTcpConnectEnd(event);
				break;
			case 22:
				handleSocketError(event);
				break;
			case 9:
			case 23:
				handleSocketClose(event);
				break;
			case 25:
			case 26:
				handleSslState(event);
				break;
			case 27:
			case 28:
			case 29:
				handleSslHandshake(event);
				break;
			case 30:
				handleSslWrite(event);
				break;
			case 31:
				handleSocketContent(event);
				break;
			default:
				if(AgentConfig.getInstance().isLogEnabled()) {
					logger.info("NetDataHandler 未知类型数据:" + event.getSocketId() + "--type:" + event.getType() + "---localPort:" + event.getLocalPort());
				}
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only an existing open SSL session receives content here; no session is created.
	 */
	private void handleSocketContent(SocketEventData event){
		TcpConnection tcpDetail = findSslSession(event.getSocketId(), event.getLocalPort(), event.getRemotePort());
		if(tcpDetail != null){	
			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			tcpDetail.addReceiveData(event.getTid(), startTime, endTime, event.getContent());
		}	
	}
	
	/**
	 * Unlike content events, an SSL write may create or adopt a session through
	 * findOrCreateSslSession.
	 */
	private void handleSslWrite(SocketEventData event){
		int socketId = event.getSocketId();
		int localPort = event.getLocalPort();
		int remotePort = event.getRemotePort();		
		TcpConnection tcpDetail = findOrCreateSslSession(event);
		if(tcpDetail != null){		
			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			tcpDetail.addSendData(event.getTid(), startTime, endTime, event.getContent());
		}	
	}
	
	private void handleSslHandshake(SocketEventData event){
		int socketId = event.getSocketId();
		int localPort = event.getLocalPort();
		int remotePort = event.getRemotePort();	
		int pid = event.getPid();

		TcpConnection tcpDetail = findOrCreateSslSession(event);
		if(tcpDetail != null){		
			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			
			int statusCode = event.getErrCode();
			int type = event.getType();

			// Type 28 records only the start time; types 27 and 29 record both ends.
			if(type == 27){
				tcpDetail.setSslHandshake(startTime, endTime, statusCode);		
			}else if(type == 28){
				tcpDetail.setSslHandshakeStart(startTime, statusCode);				
			}else if(type == 29){
				tcpDetail.setSslHandshakeEnd(startTime, endTime, statusCode);				
			}else{
				if(AgentConfig.getInstance().isLogEnabled()){
					logger.info("NetDataHandler" + socketId + " 无效的SSLSocket 握手类型..");
				}
			}
		}else{
			if(AgentConfig.getInstance().isLogEnabled()){
				printDebug("sslId:" + socketId + ", "
						+  "sourcePort:" + localPort 
						+ ",threadId:" + event.getTid() + ", can not find tcp sslsocket record");
			}
		}
	}
	
	/**
	 * Type 25 picks the newest open non-SSL session by local port; type 26 passes the local port
	 * to findOpenSessionByRemotePort, which compares it with each session's socket id. Marking the
	 * session SSL with the event's socket id is what lets findSslSessionByKey find it later.
	 */
	private void handleSslState(SocketEventData event){
		int socketId = event.getSocketId();
		int localPort = event.getLocalPort();
		int type = event.getType();
		TcpConnection tcpDetail = null;
		if(type == 25){
			tcpDetail = findOpenSessionByLocalPort(localPort);
		}
		else if(type == 26){
			tcpDetail = findOpenSessionByRemotePort(localPort);
		}
		
		if(tcpDetail != null){
			tcpDetail.setSsl(true);
			tcpDetail.setSslSocketId(socketId);
		}else{
			printDebug("SSLSocket sslid:" + socketId  + ", localPort:" + localPort + " has not found ResultRecord!");
		}
	}
	
	private void handleSocketClose(SocketEventData event){
		int sourcePort = event.getLocalPort();
		int socketId = event.getSocketId();
		// Closed sessions are included and the pid must match unless it is 0, so a close arriving
		// after markClosed still reaches its record.
		TcpConnection session = findSessionByPid(sourcePort, socketId, false, event.getPid());
		if(session != null){
			// State 1 becomes 2 with error id 652; state 3 keeps its state but gets 653; other
			// states keep their error fields.
			if(session.getState() == 1){
				session.setErrorId(652);
				session.setErrorCode(event.getErrCode());
				session.setState((short) 2);
			}else if(session.getState() == 3){
				session.setErrorId(653);
				session.setErrorCode(event.getErrCode());
				session.setState((short) 3);
			}
			
			int type = event.getType(); 
			int threadId = event.getTid();
			int statusCode = event.getErrCode();	
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			if(type == 9){
				session.onClose(threadId,statusCode, endTime);
				printDebug("Socket Client CloseData, socketId:" + socketId + ",localPort:" + sourcePort);
			}else if(type == 23){
				session.onPeerClose(threadId, statusCode, endTime);
				printDebug("Socket Server CLOSE_PEER CloseData, socketId:" + socketId + ",localPort:"
						+ sourcePort + ",close time:" + (endTime - session.getStartTime()));
			}else{
				printDebug("Socket Server CloseData, socketId:" + socketId + ",localPort:" + sourcePort);
			}
		}else{
			printDebug("Socket CloseData, give up!");
		}
	}
	
	private void handleTcpReceive(SocketEventData event){
		
		int sourcePort = event.getLocalPort();
		int socketId = event.getSocketId();
		TcpConnection session = findOpenSession(sourcePort, socketId);

		if(session != null){
		    // Reads on SSL sessions are skipped because handleSocketContent records received data
		    // for them.
		    if(session.isSsl()) {
                return;
            }

			int threadId = event.getTid();
			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			byte[] content = event.getContent();	
			session.addReceiveData(threadId, startTime, endTime, content);
		}else{
			printDebug("Socket TcpReceiveData, give up! socketid:" + socketId + " local port:" + sourcePort);
		}
	}
	
	private void handleTcpSend(SocketEventData event){
		TcpConnection session = getOrCreateSession(event);
		// Data is added only while no error id is set; SSL sessions are skipped because
		// handleSslWrite records their outgoing data.
		if(session != null && session.getErrorId() == 0){
		    if(session.isSsl()) {
		        return;
		    }
		    int threadId = event.getTid();
			long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
		    long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
		    byte[] content = event.getContent();
		    session.addSendData(threadId, startTime, endTime, content);
		}else{
			printDebug("Socket TcpSendData, give up! may serversocket msg, socketid:" 
			   + event.getSocketId() + " local port:" + event.getLocalPort() + " data size:" + (event.getContent() == null ? 0 : event.getContent().length) 
					 +", errId:" + event.getErrCode());
		}
	}
	
	private void handleSocketError(SocketEventData event){
		int sourcePort = event.getLocalPort();
		int socketId = event.getSocketId();
		// Only an open session takes the error; closed ones are not matched.
		TcpConnection session = findOpenSession(sourcePort, socketId);
		if(session != null){
			int threadId = event.getTid();	
			int statusCode = event.getErrCode();	
			byte[] content = event.getContent();	
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
			session.onError(threadId, statusCode, content, endTime);
			printDebug("Socket SocketError, socketId:" + socketId + ",errorCode:" + statusCode);
		}else{
			printDebug("Socket SocketError, give up! ");
		}
	}
	
	/**
	 * Returns a new session for connect and send types, an existing open session adopted for SSL
	 * types 28, 29 and 30, or null for type 27 and any other type.
	 */
	private TcpConnection createSessionDetail(SocketEventData event){
		
		int localPort = event.getLocalPort();
		int targetPort = event.getRemotePort();
		int socketId = event.getSocketId();
		String targetIp = event.getRemoteIP();
		long startTime = toMicros(event.getStart_sec(), event.getStart_usec());
		// Connect duration in microseconds, narrowed to int.
		int connectTime = (int)(toMicros(event.getEnd_sec(), event.getEnd_usec()) - startTime);
		String sourceIp = event.getLocalIP();
		long relativeStartTime = startTime - baseTime;
		// only newly created sessions are added to the results
		boolean success = false;
		TcpConnection detail = null;
		switch (event.getType()) {
		case 2:
		case 3:
		case 4:
		case 24:
		case 32:
			detail = new TcpConnection(socketId, startTime, relativeStartTime, connectTime, sourceIp, localPort, targetIp, targetPort);
			success = true;
			break;
		case 5:
		case 6:
		case 12:
		case 14:
		case 18:
		case 20:
			printDebug("Lose Tcp Message , createTcpSessionDetail By TCP_SEND localPort:" + localPort + ", socketId:" + socketId);
			detail = new TcpConnection(socketId, startTime, relativeStartTime, connectTime, sourceIp, localPort, targetIp, targetPort);
			// A send with no prior connect event gets lost type 5 and a fixed connect time of
			// 1000.
			detail.setLostType((short) 5);
			detail.setConnectTime(1000);
			success = true;
			break;
		case 27:
			printDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE localPort:" + localPort + ", socketId:" + socketId);
			break;
		case 28:
			if(event.getType() == 28){
				printDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_START localPort:" + localPort + ", socketId:" + socketId);
			}
			// fall through
		case 29:
			if(event.getType() == 29){
				printDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_END localPort:" + localPort + ", socketId:" + socketId);
			}
			// Socket id 0 makes findOpenSession match on local port alone, so the plain TCP
			// session on that port is converted to SSL in place and not appended again.
			detail = findOpenSession(localPort, 0);
			if(detail != null){
				printDebug("getTcpSessionDetailBySocketKey and initParser localPort:" + localPort + ", socketId:" + socketId);
				detail.initParser();
				detail.setLostType((short) 3);	
				detail.setConnectTime(1000);
				detail.setSsl(true);
				detail.setSslSocketId(socketId);
				
				if(event.getType() == 29){
					detail.setSslTime(1000);
				}
			}else{
				printDebug("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" + localPort + ", socketId:" + socketId);
			}
			break;
		case 30:
			printDebug("Lose Tcp Message , createTcpSessionDetail By SSL_WRITE localPort:" + localPort + ", socketId:" + socketId);
			detail = findOpenSession(localPort, 0);
			if(detail != null){
				detail.initParser();
				detail.setLostType((short) 4);
				detail.setConnectTime(1000);
				detail.setSsl(true);
				detail.setSslSocketId(socketId);	
				detail.setSslTime(1000);
			}else{
				printDebug("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message"
				+ localPort + ", socketId:" + socketId + ", " + new String(event.getContent()));
			}
			break;
		default:
			break;
		}
		
		// Adopted SSL sessions keep their existing pid and background flag.
		if(success && detail != null){
			detail.setPid(event.getPid());
			detail.setBackground(event.isBackground());
			results.add(detail);
		}
		
		return detail;
	}
	
	/**
	 * Creates the session when none exists, since createSessionDetail accepts connect-end types 4
	 * and 32 as well as the send types.
	 */
	private void handleTcpConnectEnd(SocketEventData event){
		int sourcePort = event.getLocalPort();
		int socketId = event.getSocketId();
		TcpConnection session = getOrCreateSession(event);
		if(session != null){
			int statusCode = event.getErrCode();
			long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());	
			String targetIp = event.getRemoteIP();
			session.setConnectEnd(endTime, statusCode);	
			
			// An empty target IP with status 0 marks the session with error id 652; a later end
			// event with a target IP replaces that id with its status code and recomputes connect
			// time from the elapsed time.
			if((targetIp == null || "".equals(targetIp)) && statusCode == 0){
				session.setErrorId(652);
				session.setErrorCode(statusCode);
			}else{
				if(session.getErrorId() == 652){
					session.setErrorId(statusCode);
					session.setErrorCode(statusCode);
					session.setConnectTime((int)session.getElapsedTime());
				}
			}

			// Fills the destination only when the session has none yet.
			if(session.getDstAddress() == null || "".equals(session.getDstAddress())){
				if(targetIp != null && !targetIp.equals("")){
					session.setDstAddress(targetIp);
				}
			}
		}else{
			printDebug("Socket TcpConnectEnd, give up! socketId:" + socketId + ",localPort:" + sourcePort);
		}
	}
	
	private void handleTcpConnect(SocketEventData event){
		
		int sourcePort = event.getLocalPort();	
		int targetPort = event.getRemotePort();
		String targetIp = event.getRemoteIP();
		// Connect events lacking either port or the target IP are discarded.
		if(sourcePort == 0 || targetPort == 0 || targetIp == null || targetIp.equals("")){
			return;
		}
		
		int socketId = event.getSocketId();
		int type = event.getType();
		int errorCode = event.getErrCode();
		
		// A failed type 3 result on a known session only marks it failed (state 1 to 2) while it
		// is still open; with no session it falls through and creates one.
		if(type == 3 && errorCode > 0){
			TcpConnection session = findSession(sourcePort, socketId);
			if(session != null){
				if(!session.isClosed() && session.getState() == 1){
					session.setErrorId(errorCode);
					session.setErrorCode(errorCode);
					session.setState((short) 2);
				}
				return;
			}
		}
		// Ends any open session with the same port and socket id first, so the new record is the
		// one later lookups return.
		markClosed(sourcePort, socketId);
		long endTime = toMicros(event.getEnd_sec(), event.getEnd_usec());
		TcpConnection session = createSessionDetail(event);
		// createSessionDetail returns non-null for types 2, 3 and 24, the only types routed here.
		if(type == 3){
			session.setConnectResult(endTime, errorCode);
		}else if(type == 24){
			session.setConnectStart(endTime, errorCode);
		}else{
			session.setConnectEnd(endTime, errorCode);
		}
	}

	public void markClosed(int sourcePort, int socketId){
		TcpConnection session = findOpenSession(sourcePort, socketId);
		if(session != null){
			session.setEnded(true);
			printDebug("Socket ResultRecordClosed, setClosed!");	
		}
	}
	
	/**
	 * Includes closed sessions; see findSessionByPid for how port and socket id are matched.
	 */
	public TcpConnection findSession(int sourcePort, int socketId){
		return findActiveSession(sourcePort, socketId, false);
	}

	/**
	 * A found but closed session yields null rather than a new record, so events for it are
	 * dropped.
	 */
	public TcpConnection getOrCreateSession(SocketEventData event) {
		TcpConnection tcpDetail = findSession(event.getLocalPort(), event.getSocketId());
		if(tcpDetail == null){
			tcpDetail = createSessionDetail(event);
		}else{
			if(tcpDetail.isClosed()){
				printDebug("getTcpSessionDetailBySocketEventData tcpSessionDetail is Closed!!" + event.getLocalPort() + event.getSocketId());
				tcpDetail = null;
			}
		}
		
		return tcpDetail;
	}
	
	/**
	 * Holds the results lock while walking from newest to oldest, considering only records of type
	 * 2 cast to TcpConnection. pid 0 matches any pid. With port 80 and socket 5 both must match;
	 * with socket 0 only the port is compared; with port 0 only the socket id.
	 */
	public TcpConnection findSessionByPid(int sourcePort, int socketId, boolean filterClosed, int pid){
		if(results == null){
			return null;
		}
		synchronized (results) {
			final int size = results.size();
			for(int i = size - 1; i >= 0; i--){
				ResultRecord detail = results.get(i);
				if(detail.getType() == 2){
					TcpConnection session = (TcpConnection)detail;
					if(pid != 0 && session.getPid() != pid){
						continue;
					}
					if(filterClosed){
						if(session.isClosed()){
							continue;
						}
					}
					//端口以及SocketId都存在
					if(sourcePort != 0 && socketId != 0){
						if(session.getLocalPort() == sourcePort
								&& session.getSocketId() == socketId){
							return session;
						}
					}else{
						//只有sourcePort存在的
						if(socketId == 0 && session.getLocalPort() == sourcePort){
							return session;
						}
						//只有SocketId存在
						if(sourcePort == 0 && session.getSocketId() == socketId){
							return session;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	public TcpConnection findActiveSession(int sourcePort, int socketId, boolean filterClosed){
		return findSessionByPid(sourcePort, socketId, filterClosed, 0);
	}
	
	public TcpConnection findOpenSession(int sourcePort, int socketId){
		return findActiveSession(sourcePort, socketId, true);
	}
	
	/**
	 * Compares the value with the socket id of each open non-SSL session, newest first.
	 */
	public TcpConnection findOpenSessionByRemotePort(int remotePort){
		if(results == null){
			return null;
		}
		synchronized (results) {
			final int size = results.size();
			for(int i = size - 1; i >= 0; i--){
				ResultRecord detail = results.get(i);
				if(detail.getType() == 2){
					TcpConnection session = (TcpConnection)detail;
					if(session.isClosed() || session.isSsl()){
						continue;
					}

					if(session.getSocketId() == remotePort){
						return session;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches SSL sessions including closed ones; a closed match returns null, and no match
	 * creates one through createSessionDetail.
	 */
	private TcpConnection findOrCreateSslSession(SocketEventData event){
		TcpConnection detail = findSslSessionByKey(event.getSocketId(), event.getLocalPort(), event.getRemotePort(), false);
		if(detail == null){
			detail = createSessionDetail(event);
		}else{
			if(detail.isClosed()){
				detail = null;
			}
		}
		
		return detail;
	}
	
	private TcpConnection findSslSession(int socketId, int sourcePort, int targetPort){
		return findSslSessionByKey(socketId, sourcePort, targetPort, true);
	}
	
	/**
	 * Only SSL sessions whose SSL socket id equals socketId qualify. A positive sourcePort must
	 * equal the local port; otherwise a positive targetPort must equal the session's socket id;
	 * when both are 0 the newest qualifying session wins.
	 */
	private TcpConnection findSslSessionByKey(int socketId, int sourcePort, int targetPort, boolean filterClosed){
		if(results == null){
			return null;
		}
		synchronized (results) {
			final int size = results.size();
			for(int i = size - 1; i >= 0; i--){
				ResultRecord detail = results.get(i);
				if(detail.getType() == 2){
					TcpConnection session = (TcpConnection)detail;
					if(filterClosed){
						if(session.isClosed()){
							continue;
						}
					}
					
					if(!session.isSsl()){
						continue;
					}
					
					if(socketId == session.getSslSocketId()){
						if(sourcePort > 0){
							if(sourcePort == session.getLocalPort()){
								return session;
							}
						}else if(targetPort > 0){
							if(targetPort == session.getSocketId()){
								return session;
							}
						}else if(sourcePort == 0 && targetPort == 0){
							return session;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the newest open non-SSL session on the given local port.
	 */
	private TcpConnection findOpenSessionByLocalPort(int sourcePort){
		if(results == null){
			return null;
		}
		synchronized (results) {
			final int size = results.size();
			for(int i = size - 1; i >= 0; i--){
				ResultRecord detail = results.get(i);
				if(detail.getType() == 2){
					TcpConnection session = (TcpConnection)detail;
					if(session.isClosed() || session.isSsl()){
						continue;
					}
					
					if(sourcePort == session.getLocalPort()){
						return session;
					}
				}
			}
		}
		
		return null;
	}


	/**
	 * Writes to standard output only in debug mode.
	 */
	public void printDebug(String msg){
		if(AgentConfig.getInstance().isDebugMode()){
			System.out.println("-------" + msg);
		}
	}
	
	public long getBaseTime()
	{
		return baseTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public static String normalizeIp(String ip){
		if(TextUtils.isEmpty(ip))return "";
		if(ip.contains("::") && ip.contains(".") && ip.startsWith("::ffff:")){
			return ip.replace("::ffff:", "");
		}
		return ip;
	}
	
	/**
	 * toMicros(2, 500) is 2,000,500.
	 */
	public static long toMicros(long sec, long microsec){
		return (sec * 1000000) + microsec;
	}
}
