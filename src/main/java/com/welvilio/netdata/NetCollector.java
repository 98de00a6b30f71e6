/*
 * Turns natively captured DNS lookups and TCP connections, plus JavaScript-reported webview
 * timings, into NetResultBean lists for reporting. startCollector installs the native hook through
 * NetJniUtil and starts the shared NetDataCollector. The static report methods feed DNS and socket
 * events into that collector while net collection is on and the app has not been in the background
 * too long. Each collectNetResults call drains the collector's ResultRecord list: DNS records
 * (type 1) are kept or reported as errors, and TCP connections (type 2) have their request and
 * response messages paired, joined with the newest earlier DNS record and given URLs and error
 * codes. Webview resources, page infos, XHRs and JavaScript errors are then appended, checked
 * against the URLs already captured from sockets. The domain-to-IP cache, the captured webview URL
 * set with its full flag, and the open-error map persist across collections until stopCollector
 * clears them.
 */
package com.welvilio.netdata;

import android.os.Build;
import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.net.backup.BackupManager;
import com.welvilio.agent.android.util.AgentException;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.ProtocolUtil;
import com.welvilio.agent.android.webview.WebviewDataCenter;
import com.welvilio.agent.android.webview.WebviewErrorBean;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import com.welvilio.buffer.ByteUtils;
import com.welvilio.buffer.NetStateSnapshot;
import com.welvilio.buffer.ResultRecord;
import com.welvilio.device.DeviceManager;
import com.welvilio.device.NetworkMonitor;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponseMessage;
import com.welvilio.http2.Http2Stream;
import com.welvilio.interact.InteractCollector;
import com.welvilio.lifecycle.AppLifecycle;
import com.welvilio.log.LoggerFactory;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.NetJniUtil;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.result.HttpRecord;
import com.welvilio.session.TcpConnection;
import com.welvilio.url.UrlResolver;
import com.welvilio.websocket.WebSocketFrame;
import com.welvilio.websocket.WebSocketFrameParser;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetCollector extends MonitorBase {
    /**
     * Set to true by markWebviewBean once webviewResourceNames has reached 50 entries. From then
     * on, plain-http webview results from resources, page infos, XHRs and errors are all skipped,
     * and no more names are recorded.
     */
    private AtomicBoolean       webviewResourceSetFull = new AtomicBoolean(false);
    /**
     * Request URLs of socket-captured results that markWebviewBean classed as webview traffic. The
     * plain-http webview fillers skip any URL found here so the same request is not reported from
     * both the socket and the JavaScript side; https URLs are never checked against it.
     */
    private Set<String>         webviewResourceNames   = Collections.synchronizedSet(new HashSet<String>());
    private String              logTag                 = "BRSDK-NC";
    /**
     * True only after the native start call returned status 0 in checkHookResult. clearCaptureData
     * and stopCollector clear it. While it is set, startHook does not reinitialize the native
     * side.
     */
    private AtomicBoolean       hookEnabled            = new AtomicBoolean(false);
    /**
     * Maps a host name without port to the address string from its first InetAddress lookup in
     * resolveIpAndPort. Entries live until stopCollector. Presence of a key is also what
     * hasDnsCache reports, so CNAME chains are only requested for hosts resolved here before.
     */
    private Map<String, String> domainIpCache          = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Keyed by socket id plus source port. Holds true once an open, long-lived failing connection
     * has been put on the error list, so later collections do not queue the same connection again.
     * Cleared only by stopCollector.
     */
    private Map<Long, Boolean>  tcpErrorRecords        = Collections.synchronizedMap(new HashMap<Long, Boolean>());
    /**
     * Replaced by a fresh instance each time startHook actually initializes the native side.
     */
    private NetJniUtil          netJni                 = new NetJniUtil(AgentConfig.getInstance().getContext());
    /**
     * The same singleton that the static methods and collectNetResults reach through getInstance.
     * stopCollector stops it and sets this field to null.
     */
    private NetDataCollector    sessionManager         = NetDataCollector.getInstance();

    public NetCollector(AgentImpl appConfig) {
        super(appConfig);
    }

    /**
     * Returns false without forwarding when net collection is disabled or data is null. Otherwise
     * the event goes to the shared collector, and its result is returned.
     */
    public static boolean reportDnsEvent(DnsEventData data) {
        if (!AgentConfig.getInstance().isNetEnabled()) {
            return false;
        }

        if (data == null) {
            return false;
        }

        // The background flag is set before the duration check, so an event that is then dropped
        // has still been marked.
        if (AppLifecycle.isBackground()) {
            data.setBackground(true);
            // 30 * 60 * 1000 = 1,800,000, which is thirty minutes if getBackgroundDuration counts
            // milliseconds. Events arriving after a longer background stretch are dropped and
            // false is returned.
            if (AppLifecycle.getBackgroundDuration() > 30 * 60 * 1000) {
                return false;
            }
        }

        return NetDataCollector.getInstance().sendDnsEvent(data);
    }

    /**
     * Same gating as reportDnsEvent: config switch, null check, background marking, and the
     * 1,800,000 background-duration cutoff.
     */
    public static boolean reportSocketEvent(SocketEventData data) {
        if (!AgentConfig.getInstance().isNetEnabled()) {
            return false;
        }

        if (data == null) {
            return false;
        }

        if (AppLifecycle.isBackground()) {
            data.setBackground(true);
            if (AppLifecycle.getBackgroundDuration() > 30 * 60 * 1000) {
                return false;
            }
        }

        return NetDataCollector.getInstance().sendSocketEvent(data);
    }

    /**
     * Delegates to removeDnsMessages on the shared collector. This instance's own caches are left
     * as they are.
     */
    public static void flushSessions() {
        NetDataCollector.getInstance().removeDnsMessages();
    }

    /**
     * Delegates to removeSocketMessages on the shared collector, without touching this instance's
     * state.
     */
    public static void dropSessions() {
        NetDataCollector.getInstance().removeSocketMessages();
    }

    /**
     * Converts a double to a long via BigDecimal. The value is first set to 20 decimals with
     * ROUND_HALF_UP and then multiplied. longValue truncates toward zero and
     * keeps only the low 64 bits. Examples: (1.5, 1000) gives 1500 and (-2.7, 1) gives -2.
     */
    public static long scaleToLong(double value, double scale) {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 enters as
        // 0.1000000000000000055511151231257827…; setScale then rounds that to 20 decimals.
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.setScale(20, BigDecimal.ROUND_HALF_UP);
        decimal = decimal.multiply(new BigDecimal(scale));
        // Every caller in this class passes scale 1, using the method as a truncating
        // double-to-long conversion of microsecond values: 3500.9 becomes 3500.
        return decimal.longValue();
    }

    /**
     * MonitorBase entry point, routed to startCollector.
     */
    @Override
    public boolean start() {
        return startCollector();
    }

    /**
     * MonitorBase exit point, routed to stopCollector.
     */
    @Override
    public boolean stop() {
        return stopCollector();
    }

    /**
     * Starts native capture and the shared collector at most once per enabled period. The
     * synchronized block stops two concurrent callers from both starting sessionManager.
     */
    public boolean startCollector() {
        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("Net started...isCollectorStarted == " + this.enabled);
        }
        synchronized (this) {
            // Short-circuit order matters: initHook runs before the sessionManager null check, so
            // the native hook can be installed even when the collector is not started.
            if ((!this.enabled) && initHook() && sessionManager != null) {
                sessionManager.start();
                this.enabled = true;
            }
        }
        return false;
    }

    /**
     * Tears down in a fixed order: stop and release the collector, reset NetSupport, clear the
     * webview and DNS caches, stop native capture, then forget open-error records. Any Exception
     * is logged, enabled is still cleared, and the method returns true.
     */
    public boolean stopCollector() {
        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("Net stopped...");
        }
        try {
            if (sessionManager != null) {
                sessionManager.stop();
                sessionManager = null;
            }
            NetSupport.reset();
            if (this.webviewResourceNames != null) {
                this.webviewResourceNames.clear();
            }

            if (this.domainIpCache != null) {
                this.domainIpCache.clear();
            }
            // clearCaptureData acts only while hookEnabled is set, so it has to run before the
            // flag is cleared below; otherwise native capture would never be switched off.
            if (netJni != null) {
                clearCaptureData();
            }
            // Cleared again here in case clearCaptureData did nothing because the flag was already
            // false.
            this.hookEnabled.getAndSet(false);
            tcpErrorRecords.clear();
        } catch (Exception e) {
            logger.error(logTag, e);
        }
        this.enabled = false;
        return true;
    }

    /**
     * Stops native capture and discards the DNS and socket messages still buffered in NetJniUtil.
     * A second call does nothing, because the flag is cleared at its start.
     */
    public void clearCaptureData() {
        if (this.hookEnabled.get()) {
            this.hookEnabled.getAndSet(false);

            //关闭Native侧的抓包
            this.netJni.A73B6E14A665E8A0757D352AB7D5CD06();

            if (AgentConfig.getInstance().isDebug()) {
                logger.debug("disable capture, clear net data");
            }
            //如果有消息缓存，清空所有消息
            netJni.clearDnsMsg();
            // Socket messages are cleared after DNS messages, both after the native side was told
            // to stop, so nothing new should refill the buffers.
            netJni.clearSocketMsg();
        }
    }

    /**
     * Asks startHook for mode 2. On failure it logs the native library version, warns, shows a
     * toast and calls settings.onHookFailed before returning false. The version is logged on
     * success too.
     */
    private boolean initHook() {
        if (!startHook(2)) {
            logSoVersion();
            LoggerFactory.getInstance().warn("BRAgent initialize net hook exception!");
            FileUtils.showToast("SDK启动失败\nso初始化异常");
            this.settings.onHookFailed();
            return false;
        }

        logSoVersion();
        return true;
    }

    /**
     * When the hook is not yet enabled, a new NetJniUtil is built and the native start call
     * receives the settings context and hookFlag. checkHookResult turns the returned status into
     * the flag or an exception. The current flag is returned, so an already-enabled hook yields
     * true without any native call.
     */
    public boolean startHook(int hookFlag) {
        try {
            if ((!this.hookEnabled.get())) {
                netJni = new NetJniUtil(AgentConfig.getInstance().getContext());
                // start catching.
                int status = netJni.DB559E062E10D35448AC161EE6542097(this.settings.getContext(), hookFlag);

                // Throws AgentException on a nonzero status. The catch below turns that into
                // false, after the flag has been cleared.
                checkHookResult(status);
            }
            return hookEnabled.get();
        } catch (Throwable e) {
            logger.error(logTag, e);
            return false;
        }
    }

    /**
     * getSoVersion is only queried in debug mode. Any Throwable, such as a link error from the
     * native side, is logged and not propagated.
     */
    public void logSoVersion() {
        try {
            if (AgentConfig.getInstance().isDebug()) {
                logger.debug("so version " + this.netJni.getSoVersion());
            }
        } catch (Throwable e) {
            logger.warn("Maybe old so?");
            logger.error(logTag, e);
        }
    }

    /**
     * Status 0 is the only success value. Any other value notifies settings, clears the flag and
     * throws, so callers see failure as an exception rather than as a return value.
     */
    private void checkHookResult(int status) throws Exception {
        if (status != 0) {
            settings.onHookFailed();
            hookEnabled.getAndSet(false);
            AgentConfig.logger.info("BRAgent 832 check unkown exception");
            throw new AgentException("BRAgent 832 check unkown exception");
        }
        hookEnabled.getAndSet(true);
    }

    /**
     * Reports the native hook flag, not whether this collector object is enabled.
     */
    public boolean isCapturing() {
        return this.hookEnabled.get();
    }

    /**
     * Synchronized on this, so two collections cannot interleave. It returns a new list every
     * call, empty when neither sessions nor webview data produce anything. Records it has finished
     * with are removed from the collector's shared list; the rest stay for the next call.
     */
    public synchronized List<NetResultBean> collectNetResults() {
        //flush runtime url container
        UrlResolver.getInstance().flush();

        // Microseconds since the collector's base time, on the same clock as the base (the agent's
        // start time in wall-clock ms) and the capture events.
        long currentTimeUs = (System.currentTimeMillis() * 1000) - NetDataCollector.getInstance().getBaseTime();
        // Output order is DNS error results and socket results in session order, then
        // error-connection results, then webview resources, page infos, XHRs and JavaScript
        // errors.
        List<NetResultBean> netRstList = new ArrayList<NetResultBean>();
        // The live list owned by NetDataCollector. Reads in the loop below are unsynchronized, and
        // the two removals further down lock on the list itself.
        List<ResultRecord> sessions = NetDataCollector.getInstance().getResults();

        // A null or empty list skips all socket work but still collects webview data through the
        // else branch.
        if ((sessions != null) && (!sessions.isEmpty())) {
            List<ResultRecord> removeSessions = new ArrayList<ResultRecord>();
            List<ResultRecord> selfRequestSessions = new ArrayList<ResultRecord>();
            List<TcpConnection> tcpErrRecords = new ArrayList<TcpConnection>();
            List<TcpConnection> reportedSessions = new ArrayList<TcpConnection>();
            // newest start time first
            Map<Long, HttpRecord> dnsMap = new TreeMap<Long, HttpRecord>(new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    // Reversed comparison, so iteration in findDnsSession meets the most recent
                    // DNS lookups first. Keys are autoboxed longs and never null. Two DNS records
                    // with the same start time share one entry, and the later put wins.
                    if (o1 != null && o2 != null) {
                        return o2.compareTo(o1);
                    }
                    return 0;
                }
            });
            // URLs that InteractCollector had pending. markWebviewBean marks matching socket
            // results as not webview.
            List<String> pendingWebviewUrls = InteractCollector.getPendingUrls();
            // Collects the URLs markWebviewBean classes as webview in this pass. It replaces the
            // pending list at the end.
            List<String> webviewUrls = new ArrayList<String>();
            // TCP connections are gathered first and handled only after every DNS record has
            // entered dnsMap, so each connection can be matched against all of this pass's
            // lookups.
            List<TcpConnection> tcpConnRecords = new ArrayList<TcpConnection>();
            // Per domain, the successful DNS record with the smallest monitor time seen in this
            // pass. Every other record for that domain is queued for removal but stays in dnsMap
            // for merging.
            Map<String, HttpRecord> dnsByDomain = new HashMap<String, HttpRecord>();
            // Size is read once; records appended by other code during the loop are left for the
            // next collection.
            int size = sessions.size();

            // Walks records in list order; the order of tcpConnRecords, and through it
            // reportedSessions and tcpErrRecords, follows from this.
            for (int i = 0; i < size; i++) {

                ResultRecord record = sessions.get(i);
                // Inactive records and local TCP connections are collected apart and removed from
                // the shared list below, whatever their type.
                if (shouldSkipSession(record)) {
                    selfRequestSessions.add(record);
                    continue;
                }

                // Type 1 records are handled as DNS lookups and cast to HttpRecord.
                if (record.getType() == 1) {
                    HttpRecord dnsMsg = (HttpRecord) record;
                    // A positive status code marks a failed lookup, which becomes its own result
                    // at once. dnsSessionToResult also deactivates the record, so the inactive
                    // check below normally queues it for removal.
                    if (dnsMsg.getStatusCode() > 0) {
                        //dns error直接上报
                        NetResultBean errResult = dnsSessionToResult(dnsMsg);
                        if (errResult != null) {
                            netRstList.add(errResult);
                            // An error record still active after conversion stays in sessions and
                            // is reported again next time.
                            if (!dnsMsg.isActive()) {
                                if (AgentConfig.getInstance().isDebug()) {
                                    logger.info("dns error and remove dns session domain:" + dnsMsg.getUrl());
                                }
                                removeSessions.add(record);
                            }
                        }
                    } else {
                        // A successful lookup with empty domain, zero DNS time, zero monitor time
                        // or empty host is not used for merging. It is not queued for removal
                        // either, so it remains in sessions.
                        String domain = dnsMsg.getUrl();
                        long startTime = dnsMsg.getStartTime();
                        Long monitorTime = dnsMsg.getMonitorTime();
                        long dnsTime = dnsMsg.getDnsTime();
                        if (!FileUtils.isEmpty(domain) && dnsTime != 0 && monitorTime != 0 && dnsMsg.getHost() != null && !FileUtils.isEmpty(dnsMsg.getHost())) {
                            // Every usable lookup enters dnsMap, even one removed further down, so
                            // connections in this same pass can still merge with it.
                            dnsMap.put(startTime, dnsMsg);

                            //same host,compare monitortime
                            boolean firstSetDomain = false;
                            Long alreadyExistHostMonitorTime;
                            // For a domain seen for the first time in this pass, the existing
                            // monitor time equals the record's own, so the comparison below fails
                            // and the record is kept without removal.
                            if (!dnsByDomain.containsKey(domain)) {
                                alreadyExistHostMonitorTime = dnsMsg.getMonitorTime();
                                dnsByDomain.put(domain, dnsMsg);
                                firstSetDomain = true;
                            } else {
                                alreadyExistHostMonitorTime = dnsByDomain.get(domain).getMonitorTime();
                            }

                            HttpRecord needRemove = dnsMsg;
                            // Example: monitor times 500 then 300 for one domain. The second has
                            // the smaller time, so the 500 record is queued for removal and 300 is
                            // kept; a later 800 record is itself removed.
                            if (alreadyExistHostMonitorTime > monitorTime) {
                                needRemove = dnsByDomain.get(domain);
                                dnsByDomain.put(domain, dnsMsg);
                            } else {
                                if (firstSetDomain)
                                    needRemove = null;
                            }

                            //not need remove,continue
                            if (needRemove == null) {
                                if (AgentConfig.getInstance().isDebug()) {
                                    logger.debug("no need remove dns session domain:" + domain + ",monitorTime:" + monitorTime);
                                }
                                // The first record for a domain is kept and nothing is queued.
                                continue;
                            }

                            if (AgentConfig.getInstance().isDebug()) {
                                logger.info(
                                        "dns session keep alive ," + "remove dns session domain:" + needRemove.getUrl() + ",monitorTime:" + needRemove.getMonitorTime() + ",dns total time:" + needRemove.getDnsTime());
                            }

                            // The record that lost the comparison leaves sessions at the end of
                            // collection.
                            removeSessions.add(needRemove);
                        }
                    }
                } else if (record.getType() == 2) {
                    // Type 2 records are the TCP connections handled after the loop; any other
                    // type is ignored here and left in sessions.
                    tcpConnRecords.add((TcpConnection) record);
                }
            }

            //除去自身上报的请求记录
            synchronized (sessions) {
                // Self and inactive records are dropped before connection processing, under the
                // list's own monitor.
                if (AgentConfig.getInstance().isDebug()) {
                    logger.info("remove self request session size:" + selfRequestSessions.size());
                }
                // removeAll uses equals, so every element equal to a skipped record goes.
                sessions.removeAll(selfRequestSessions);
            }

            // Only established connections are processed; the others stay untouched in sessions
            // until they become established or inactive.
            for (TcpConnection sessionRecord : tcpConnRecords) {
                if (sessionRecord.isEstablished()) {
                    // A closing connection is finished in this pass. With a positive status it
                    // goes to the error list; otherwise its remaining message pairs are reported
                    // and it is removed.
                    if (sessionRecord.isClosing()) {
                        // A positive status code on a connection is handled as a failure and
                        // reported once through the error list below.
                        if (sessionRecord.getStatusCode() > 0) {
                            tcpErrRecords.add(sessionRecord);
                        } else {
                            // buildSessionResults polls paired messages from the queues, so
                            // results already produced are not produced again.
                            List<NetResultBean> list = buildSessionResults(sessionRecord);
                            if (list != null && list.size() > 0) {
                                // The ignored flag is set only on connections that produced at
                                // least one result in this pass.
                                sessionRecord.setIgnored(true);
                                mergeDnsInfo(list, dnsMap, sessionRecord, pendingWebviewUrls, webviewUrls);
                                netRstList.addAll(list);
                                //记录当前的session
                                reportedSessions.add(sessionRecord);
                            }
                            // The connection is finished, deactivated and removed even when it
                            // produced no result.
                            sessionRecord.markFinished();
                            sessionRecord.setActive(false);
                            // Removal happens at the end, after every result has been built.
                            removeSessions.add(sessionRecord);
                        }
                    } else {
                        //tcp连接未关闭
                        Long jvmTcpTag = new Long(sessionRecord.getSocketId() + sessionRecord.getSrcPort());
                        // Null or false means this connection has not yet been placed on the error
                        // list in an earlier collection.
                        Boolean containsJvmTcpTag = tcpErrorRecords.get(jvmTcpTag);
                        // An open connection counts as an error only with a failure status, a
                        // known start time, an age above 5 * 60 * 1000 * 1000 = 300,000,000 µs, no
                        // earlier flagging, and empty queues with no pending inbound or outbound
                        // message. Example: start 10,000,000 and now 320,000,000 gives
                        // 310,000,000, which qualifies.
                        if (sessionRecord.getStatusCode() > 0 && sessionRecord.getStartTime() != 0
                                //tcp连接建立的时间>5min
                                && ((currentTimeUs - sessionRecord.getStartTime()) > 5 * 60 * 1000 * 1000)
                                //如果该五元组没有加入到map中，add
                                && ((containsJvmTcpTag == null) || (!containsJvmTcpTag.booleanValue())) && ((sessionRecord.getRequestQueue() == null || sessionRecord.getRequestQueue().isEmpty()) && (sessionRecord.getResponseQueue() == null || sessionRecord.getResponseQueue().isEmpty()) && (sessionRecord.getInboundMessage() == null
                                && sessionRecord.getOutboundMessage() == null))) {
                            // The map entry keeps this connection from being queued again while it
                            // stays open.
                            tcpErrRecords.add(sessionRecord);
                            tcpErrorRecords.put(jvmTcpTag, true);
                        } else {
                            // Open connections that are not errors report their completed pairs
                            // and stay in sessions, so the rest of their traffic is picked up
                            // later.
                            List<NetResultBean> list = buildSessionResults(sessionRecord);
                            if (list != null && list.size() > 0) {
                                sessionRecord.setIgnored(true);
                                mergeDnsInfo(list, dnsMap, sessionRecord, pendingWebviewUrls, webviewUrls);
                                netRstList.addAll(list);
                                //记录当前的session
                                reportedSessions.add(sessionRecord);
                            }
                        }
                    }
                }
            }
            // Assumes tcpErrRecords follows start order; markDuplicateSessions stops scanning at
            // the first entry more than 1 s later.
            for (int j = 0; j < tcpErrRecords.size(); j++) {
                if (AgentConfig.getInstance().isDebug()) {
                    logger.debug("tcpErrRecord : " + tcpErrRecords.toString());
                }
                // Error connections younger than 1,000,000 µs, or already deactivated, are left
                // for a later collection.
                TcpConnection connection = tcpErrRecords.get(j);
                //tcp connection is active 并且>1s
                if (connection.isActive() && ((currentTimeUs - connection.getStartTime()) > 1 * 1000 * 1000)) {
                    // A connection to the same destination address and port within 1 s of one that
                    // already produced results is not reported, but it is still deactivated and
                    // removed below.
                    if (!hasNearbySession(connection, reportedSessions)) {
                        NetResultBean httpResult = buildDnsMergedResult(dnsMap, connection);
                        // Deactivates later duplicates, so this loop passes them over; the next
                        // collection drops them as inactive through shouldSkipSession.
                        markDuplicateSessions(tcpErrRecords, connection, j, currentTimeUs);
                        if (!isErrorStatus(httpResult.mErrorId)) {
                            netRstList.add(httpResult);
                        }
                    }
                    // Deactivating and queuing the connection here ends its reporting after this
                    // pass, whether or not a result was added.
                    connection.setActive(false);
                    removeSessions.add(connection);
                }
            }

            // The pending list is replaced, not merged, so only URLs seen as webview in this pass
            // are pending for the next one.
            InteractCollector.setPendingUrls(webviewUrls);
            // Runs on socket and DNS results only; webview results are appended later and keep the
            // type getProtocolType gave them.
            for (NetResultBean netResultBean : netRstList) {
                fixProtocolType(netResultBean);
            }

            // Webview results come after socket results, so fillWebviewErrors can find this pass's
            // socket results by address and port.
            fillWebviewResults(netRstList);

            synchronized (sessions) {
                // DNS losers, finished connections and handled error connections all leave the
                // shared list in one locked removal.
                if (AgentConfig.getInstance().isDebug()) {
                    logger.info("remove other tcp and dns sessions size:" + removeSessions.size());
                }
                sessions.removeAll(removeSessions);
            }
        } else {
            // No sessions this time, but webview data is still drained into the empty list.
            fillWebviewResults(netRstList);
        }

        return netRstList;
    }

    /**
     * Does nothing when settings, the list or the webview data center is missing. The order
     * resources, infos, XHRs, errors matters: errors look up and may remove the JavaScript results
     * added before them.
     */
    private void fillWebviewResults(List<NetResultBean> netRstList) {
        if (this.settings == null || netRstList == null) {
            return;
        }
        WebviewDataCenter webviewDc = this.settings.getWebviewData();
        if (webviewDc == null) {
            return;
        }
        // Refreshed before any getter, so all four reads see the same refreshed state.
        webviewDc.refresh();
        List<WebviewResourceBean> webviewResources = webviewDc.getResources();
        // Only resources are cleared after being read. Page infos, XHRs and errors are read
        // without being cleared in this method.
        webviewDc.clearResources();
        fillWebviewResources(webviewResources, netRstList);
        List<WebViewInfoBean> webviewInfos = webviewDc.getWebViewInfos();
        fillWebViewInfos(webviewInfos, netRstList);

        List<XhrDataBean> xhrs = webviewDc.getXhrs();
        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("fillup xhrs:" + (xhrs == null ? null : xhrs.size()));
        }
        fillXhrResults(xhrs, netRstList);

        List<WebviewErrorBean> errors = webviewDc.getErrors();
        fillWebviewErrors(errors, netRstList);
    }

    /**
     * Accepts six schemes: http, https, ws, wss, h2c and h2. Empty strings are rejected.
     */
    private boolean isHttpUrl(String url) {
        if (FileUtils.isEmpty(url)) {
            return false;
        }

        return (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ws://") || url.startsWith("wss://") || url.startsWith("h2c://") || url.startsWith("h2://"));
    }

    /**
     * Adds one result per XHR that passes the filters. A relative URL with status 200 is first
     * resolved against the page URL.
     */
    private void fillXhrResults(List<XhrDataBean> xhrs, List<NetResultBean> netRstList) {
        if (xhrs == null || xhrs.isEmpty() || netRstList == null) {
            return;
        }
        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("fillup xhrs:webviewResourceNameSetInSo.size:" + this.webviewResourceNames.size());
            logger.debug("fillup xhrs:isWebviewResourceSetFull:" + this.webviewResourceSetFull);
        }
        // XHR beans with an empty URL are skipped before any resolution.
        for (XhrDataBean data : xhrs) {
            if (FileUtils.isEmpty(data.url)) {
                continue;
            }

            // relative url: resolve against the page url
            if ((data.statusCode == 200) && !isHttpUrl(data.url)) {
                // Only status-200 XHRs with a relative URL are resolved. A relative URL with
                // another status, or with no page URL, fails the scheme check below and is
                // dropped.
                String refer = data.pageUrl;
                if (!FileUtils.isEmpty(refer)) {
                    String referer = FileUtils.resolveUrl(refer, data.url);
                    if (FileUtils.isEmpty(referer)) {
                        continue;
                    }
                    data.url = referer;

                }

            }

            // Anything still without one of the six schemes is dropped.
            if (!isHttpUrl(data.url)) {
                continue;
            }
            // Secure schemes are always reported from the XHR data. The rest are reported only
            // when the socket side has not already captured the URL and the name set is not full.
            if (data.url.startsWith("https://") || data.url.startsWith("wss://") || data.url.startsWith("h2://")) {
                NetResultBean httpResult = xhrToNetResult(data);
                if (httpResult != null) {
                    netRstList.add(httpResult);
                }
            } else {
                // The set lookup is an exact string match on the possibly resolved URL.
                if (!webviewResourceNames.contains(data.url) && !webviewResourceSetFull.get()) {
                    NetResultBean httpResult = xhrToNetResult(data);
                    if (httpResult != null) {
                        netRstList.add(httpResult);
                    }
                }
            }

        }
    }

    /**
     * Builds a webview result from XHR timings, which are milliseconds and are scaled by 1000 to
     * microseconds. Returns null for a missing URL or an empty domain.
     */
    private NetResultBean xhrToNetResult(XhrDataBean xhrDataBean) {
        if (xhrDataBean == null || FileUtils.isEmpty(xhrDataBean.url)) {
            return null;
        }

        NetResultBean httpResult = new NetResultBean();
        String requestUrl = xhrDataBean.url;

        // extractDomain yields host or host:port, and an empty string for anything it cannot
        // split.
        String domain = extractDomain(requestUrl);
        if (FileUtils.isEmpty(domain)) {
            return null;
        }

        httpResult.mRequestUrl = requestUrl;
        //无socketId
        httpResult.mSocketId = 0;
        httpResult.mLocalIpNew = "";
        httpResult.mLocalIp = 0;
        httpResult.mLocalPort = 0;

        //IP port
        String[] ipAndPort = resolveIpAndPort(requestUrl, domain);
        // resolveIpAndPort returns null only for empty inputs; on a failed lookup the address
        // element stays null.
        if (ipAndPort == null) {
            return null;
        }

        httpResult.mTargetIp = ByteUtils.ipToInt(ipAndPort[0]);
        httpResult.mTargetIpNew = ipAndPort[0];
        // The port string is numeric, because resolveIpAndPort falls back to 80 or 443 when the
        // URL's port is not digits.
        httpResult.mTargetPort = Integer.parseInt(ipAndPort[1]);

        //cname
        List<String> cnameArray = getCnameList(domain);
        // The last CNAME in the chain becomes mLastCName; an empty chain leaves it unset while an
        // empty list is still stored.
        if (cnameArray.size() - 1 >= 0) {
            httpResult.mLastCName = cnameArray.get(cnameArray.size() - 1);
        }
        httpResult.mCNameArray = cnameArray;

        // The collector's start time is subtracted so XHR times share its base.
        long appStartHookTimeUsForJs = NetDataCollector.getInstance().getStartTime();
        // Example: startTime 250.5 and navigationStart 1000.0 give (1250.5 * 1000) = 1,250,500 µs;
        // with a collector start of 1,000,000 the result below is 250,500.
        long currentStartTimeUs = scaleToLong(((xhrDataBean.startTime + xhrDataBean.timingNavigationStart) * 1000.0), 1);
        long startTimeUs = currentStartTimeUs - appStartHookTimeUsForJs;

        // A negative value means the page timing predates the collector's base. The fallback keeps
        // only the offset from navigation start, here 250,500 µs.
        if (startTimeUs < 0) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("xhr startTimeUs less than 0," + "currentStartTimeUs:" + currentStartTimeUs + ",appStartHookTimeUsForJs:" + appStartHookTimeUsForJs);
                logger.info("xhr startTimeUs less than 0," + "xhrDataBean.startTime:" + xhrDataBean.startTime + ",xhrDataBean.timingNavigationStart:" + xhrDataBean.timingNavigationStart + ",url:" + xhrDataBean.url);
            }
            startTimeUs = scaleToLong(((xhrDataBean.startTime) * 1000.0), 1);
        }

        //startTime
        httpResult.mStartTimeUs = startTimeUs;
        //time
        httpResult.mDnsTimeUs = (int) scaleToLong((xhrDataBean.dnsEnd - xhrDataBean.dnsStart) * 1000.0, 1);
        // SSL time is reported only for https URLs; everything else gets 0.
        httpResult.mSslTimeUs = (requestUrl.startsWith("https://") ? (int) scaleToLong(xhrDataBean.ssl * 1000.0, 1) : 0);
        httpResult.mConnectTimeUs = (int) scaleToLong((xhrDataBean.connectEnd - xhrDataBean.connectStart) * 1000.0, 1);
        // Each duration is the XHR's millisecond field scaled to microseconds and cast to int, so
        // values beyond about 2,147 seconds overflow the int.
        httpResult.mRequestTimeUs = (int) scaleToLong(xhrDataBean.endTime * 1000.0, 1);
        httpResult.mResponseTimeUs = (int) scaleToLong(xhrDataBean.firstByteEndTime * 1000.0, 1);
        httpResult.mDownloadTimeUs = (int) scaleToLong(xhrDataBean.duration * 1000.0, 1);

        // End time is start plus total XHR time, put on the same base as the start.
        long currentEndTimeUs = scaleToLong(((xhrDataBean.endTime + xhrDataBean.startTime + xhrDataBean.timingNavigationStart) * 1000.0), 1);
        long endTimeUs = currentEndTimeUs - appStartHookTimeUsForJs;

        if (endTimeUs < 0) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("xhr endTimeUs less than 0," + "currentEndTimeUs:" + currentEndTimeUs + ",appStartHookTimeUsForJs:" + appStartHookTimeUsForJs);
            }
            // Same fallback as the start time: drop the navigation start and keep the
            // page-relative value.
            endTimeUs = scaleToLong((1000.0 * (xhrDataBean.endTime + xhrDataBean.startTime)), 1);
        }

        // If the fallbacks still put the end before the start, the end becomes start plus request
        // time. Example: start 250,500 and request 80,000 give 330,500.
        if (endTimeUs < httpResult.mStartTimeUs) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("xhr endTimeUs less than startTime!!!");
            }
            // mRequestTimeUs has already been set above, so the repair uses the scaled XHR
            // endTime.
            endTimeUs = httpResult.mStartTimeUs + httpResult.mRequestTimeUs;
        }
        //endTime
        httpResult.mEndTimeUs = endTimeUs;
        //data
        httpResult.mRequestHeader = "";
        // Sizes are copied from the XHR bean unchanged.
        httpResult.mRequestDataSize = (xhrDataBean.requestLength);
        httpResult.mResponseHeader = xhrDataBean.responseHeader;
        httpResult.mResponseDataSize = xhrDataBean.responseLength;
        httpResult.mErrorId = xhrDataBean.statusCode;
        // Successful XHRs drop both headers; other statuses keep the response header from the XHR.
        if (httpResult.mErrorId == 200) {
            httpResult.mRequestHeader = "";
            httpResult.mResponseHeader = "";
        }

        //network state
        httpResult.mNetStateInfo = settings.getDeviceManager().getNetStateInfo();
        //suberrid/protocoltype/isbackground
        httpResult.mSubErrorId = xhrDataBean.statusCode;
        // Maps the URL scheme with getProtocolType; the webview flag is set further down.
        httpResult.mProtocolType = getProtocolType(requestUrl);
        httpResult.mIsBackground = false;
        //mime type
        String mimeType = NetSupport.contentType(xhrDataBean.responseHeader, null);
        // The content type from the response header wins; without one, NetSupport guesses from the
        // URL.
        httpResult.mMimeType = FileUtils.isEmpty(mimeType) ? NetSupport.mimeTypeOf(requestUrl) : mimeType;
        //local dns
        try {
            httpResult.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
            httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());
        } catch (Exception e) {
            logger.error("get local dns exception:", e);
            httpResult.mDeviceLocalDnsIp = "0.0.0.0";
            httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());
        }

        httpResult.mIsWebview = true;
        httpResult.mRequestHeaderGuid = "";
        httpResult.mResponseHeaderGuid = "";

        httpResult.mMemberId = DeviceManager.getMemberId();
        httpResult.mKeyValue = DeviceManager.getKeyValue();

        httpResult.mNetworkStandard = NetworkMonitor.getInstance(settings.getContext()).getNetworkSubtypeName();
        return httpResult;
    }

    /**
     * Only http and https page URLs are considered. https pages are always reported; http pages
     * only when not already captured and the name set is not full.
     */
    private void fillWebViewInfos(List<WebViewInfoBean> webViewInfos, List<NetResultBean> netRstList) {
        if (webViewInfos == null || netRstList == null) {
            return;
        }
        for (WebViewInfoBean webViewInfo : webViewInfos) {
            // Any other scheme, or an empty URL, is skipped.
            if (FileUtils.isEmpty(webViewInfo.url) || !(webViewInfo.url.startsWith("http://") || webViewInfo.url.startsWith("https://"))) {
                continue;
            }

            // The same https/http split as the XHR and resource fillers.
            if (webViewInfo.url.startsWith("https://")) {
                NetResultBean httpResult = webViewInfoToNetResult(webViewInfo);
                if (httpResult != null) {
                    netRstList.add(httpResult);
                }
            } else {
                // Exact string match against URLs recorded from socket results.
                if (!webviewResourceNames.contains(webViewInfo.url) && !webviewResourceSetFull.get()) {
                    NetResultBean httpResult = webViewInfoToNetResult(webViewInfo);
                    if (httpResult != null) {
                        netRstList.add(httpResult);
                    }
                }
            }
        }
    }

    /**
     * Builds a result from page navigation timing. Each timing field is multiplied by 1000 to get
     * microseconds. Returns null when the URL, the timing object or the domain is missing.
     */
    private NetResultBean webViewInfoToNetResult(WebViewInfoBean webViewInfoBean) {
        if (webViewInfoBean == null || FileUtils.isEmpty(webViewInfoBean.url)) {
            return null;
        }

        WebviewPerformanceTiming performanceTiming = webViewInfoBean.webviewPerformanceTiming;
        // Without navigation timing there is nothing to measure, so the page info is dropped.
        if (performanceTiming == null) {
            return null;
        }

        NetResultBean httpResult = new NetResultBean();
        String requestUrl = webViewInfoBean.url;
        //DNS
        String domain = extractDomain(requestUrl);
        if (FileUtils.isEmpty(domain)) {
            return null;
        }

        // These eight values drive all the durations below; they are doubles, so fractional
        // milliseconds are kept until the truncation in scaleToLong.
        double domainLookupEnd = performanceTiming.dle * 1000;
        double domainLookupStart = performanceTiming.dls * 1000;
        double connectEnd = performanceTiming.ce * 1000;
        double connectStart = performanceTiming.cs * 1000;
        double requestStart = performanceTiming.reqs * 1000;
        double secureConnectionStart = performanceTiming.scs * 1000;
        double responseStart = performanceTiming.rsps * 1000;
        double responseEnd = performanceTiming.rspe * 1000;

        httpResult.mRequestUrl = requestUrl;
        //无socketId
        httpResult.mSocketId = 0;
        httpResult.mLocalIpNew = "";
        httpResult.mLocalIp = 0;
        httpResult.mLocalPort = 0;

        //IP port
        String[] ipAndPort = resolveIpAndPort(requestUrl, domain);

        if (ipAndPort == null) {
            return null;
        }

        // The address string and its int form come from the same resolution.
        httpResult.mTargetIpNew = ipAndPort[0];
        httpResult.mTargetIp = ByteUtils.ipToInt(ipAndPort[0]);
        httpResult.mTargetPort = Integer.parseInt(ipAndPort[1]);

        //cname
        List<String> cnameArray = getCnameList(domain);
        // Same CNAME handling as the XHR path.
        if (cnameArray.size() - 1 >= 0) {
            httpResult.mLastCName = cnameArray.get(cnameArray.size() - 1);
        }
        httpResult.mCNameArray = cnameArray;

        // Collector start time, used as the base so webview times line up with socket times.
        long appStartHookTimeUsForJs = NetDataCollector.getInstance().getStartTime();
        // fs and ns are integer-typed here, so this start is computed in long arithmetic without
        // rounding.
        long currentStartTimeUs = 1000L * (performanceTiming.fs + performanceTiming.ns);

        //矫正时间
        long startTimeUs = currentStartTimeUs - appStartHookTimeUsForJs;
        // A negative difference means the page started before the collector's base; the fallback
        // uses fs * 1000 alone.
        if (startTimeUs < 0) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("webviewinfo startTimeUs less than 0," + "currentStartTimeUs:" + currentStartTimeUs + ",appStartHookTimeUsForJs:" + appStartHookTimeUsForJs);
            }
            startTimeUs = performanceTiming.fs * 1000;
        }
        //startTime
        httpResult.mStartTimeUs = startTimeUs;

        // Absolute differences turn reversed timestamps into positive durations; scaleToLong then
        // truncates to whole microseconds.
        int dns = (int) scaleToLong(Math.abs(domainLookupEnd - domainLookupStart), 1);
        int connect = (int) scaleToLong(Math.abs(connectEnd - connectStart), 1);
        int ssl = (int) scaleToLong(Math.abs(requestStart - secureConnectionStart), 1);
        int request = (int) scaleToLong(Math.abs(responseStart - requestStart), 1);
        int response = (int) scaleToLong(Math.abs(responseEnd - responseStart), 1);
        // This is the magnitude of the same request-to-first-byte span used for request; it is
        // scaled by 0.8 below. Example: a 50,000 µs request gives a download time of 40,000.
        int download = (int) scaleToLong(Math.abs(requestStart - responseStart), 1);

        //time, at least 1ms for dns and ssl
        httpResult.mDnsTimeUs = Math.abs(domainLookupEnd - domainLookupStart) < 1.0f * 1000.0f ? 1000 : dns;
        // DNS and, for https only, SSL durations below 1000 µs are raised to 1000. Example: a
        // lookup from 10.2 to 10.6 ms gives 400 µs, reported as 1000.
        httpResult.mSslTimeUs = requestUrl.startsWith("https://") ? (Math.abs(requestStart - secureConnectionStart) < 1.0f * 1000.0f ? 1000 : ssl) : 0;
        // Connect time uses the raw truncated difference with no minimum.
        httpResult.mConnectTimeUs = connect;
        httpResult.mRequestTimeUs = request;
        httpResult.mResponseTimeUs = response;
        // The float product is truncated by the int cast.
        httpResult.mDownloadTimeUs = (int) ((download) * 0.8f);
        // The end is start plus request time, the span to the first response byte, not the
        // response end.
        httpResult.mEndTimeUs = httpResult.mStartTimeUs + request;

        //data
        httpResult.mRequestHeader = "";
        httpResult.mRequestDataSize = 0;
        httpResult.mResponseHeader = "";
        // The response size comes from pfl; the error and sub-error ids are fixed at 200 for page
        // infos.
        httpResult.mResponseDataSize = webViewInfoBean.pfl;
        httpResult.mErrorId = 200;

        //network state
        httpResult.mNetStateInfo = settings.getDeviceManager().getNetStateInfo();
        //suberrid/protocoltype/isbackground
        httpResult.mSubErrorId = 200;
        httpResult.mProtocolType = getProtocolType(requestUrl);
        httpResult.mIsBackground = false;
        //mime type
        httpResult.mMimeType = NetSupport.mimeTypeOf(requestUrl);
        //local dns
        httpResult.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());

        httpResult.mIsWebview = true;
        httpResult.mRequestHeaderGuid = "";
        httpResult.mResponseHeaderGuid = "";

        httpResult.mMemberId = DeviceManager.getMemberId();
        httpResult.mKeyValue = DeviceManager.getKeyValue();

        httpResult.mNetworkStandard = NetworkMonitor.getInstance(settings.getContext()).getNetworkSubtypeName();

        return httpResult;
    }

    /**
     * Adds results for http and https resource entries that show a network phase. https entries
     * are always added; http entries only when the URL was not captured from sockets and the name
     * set is not full.
     */
    private void fillWebviewResources(List<WebviewResourceBean> webviewResources, List<NetResultBean> netRstList) {
        if (webviewResources == null || netRstList == null) {
            return;
        }
        for (WebviewResourceBean resourceBean : webviewResources) {
            String requestUrl = resourceBean.name;

            // Empty names and non-http(s) names are skipped.
            if (FileUtils.isEmpty(requestUrl) || !(requestUrl.startsWith("http://") || requestUrl.startsWith("https://"))) {
                continue;
            }

            // skip resources without network timing (all equal or all zero)
            if (!(resourceBean.startTime != resourceBean.fetchStart || resourceBean.fetchStart != resourceBean.domainLookupStart ||
                    resourceBean.domainLookupStart != resourceBean.domainLookupEnd || resourceBean.domainLookupEnd != resourceBean.connectStart ||
                    resourceBean.connectStart != resourceBean.connectEnd) || (resourceBean.domainLookupStart == 0 && resourceBean.domainLookupEnd == 0 &&
                            resourceBean.connectStart == 0 && resourceBean.connectEnd == 0 && resourceBean.requestStart == 0 &&
                            resourceBean.responseStart == 0)) {
                // Example: startTime, fetchStart, domainLookupStart, domainLookupEnd, connectStart
                // and connectEnd all 120.0 is skipped, as is any entry whose six lookup, connect,
                // request and response fields are all 0.
                continue;
            }

            // https resources bypass the set check, since https URLs never enter the secure
            // comparison here.
            if (requestUrl.startsWith("https://")) {
                NetResultBean httpResult = resourceToNetResult(resourceBean, requestUrl);
                if (httpResult != null) {
                    netRstList.add(httpResult);
                }
            } else {
                // The set check uses the resource name, which is the same string as requestUrl.
                if (!webviewResourceNames.contains(resourceBean.name) && !webviewResourceSetFull.get()) {
                    NetResultBean httpResult = resourceToNetResult(resourceBean, requestUrl);
                    if (httpResult != null) {
                        netRstList.add(httpResult);
                    }
                }
            }
        }
    }

    /**
     * For each JavaScript error on an http or https URL, conflicting results for the same address
     * and port are removed, and then a 691 error result is added. On Android 6.0 (API 23) and
     * below, an existing socket error with a nonzero sub-error id wins, and the JavaScript error
     * is not added.
     */
    private void fillWebviewErrors(List<WebviewErrorBean> webviewErrors, List<NetResultBean> netRstList) {
        if (webviewErrors == null || netRstList == null) {
            return;
        }

        // Errors are handled in list order, so removals from one error affect the lookups of the
        // next.
        for (WebviewErrorBean webviewError : webviewErrors) {
            String url = webviewError.url;
            if (FileUtils.isEmpty(url)) {
                continue;
            }

            // https errors are never checked against the captured name set.
            if (url.startsWith("https://")) {
                // Looks for a successful JavaScript-only result at the same address and port, the
                // first one in list order.
                NetResultBean findHttpsRstBean = findMatchingResult(netRstList, url, true, true, false);
                if (findHttpsRstBean != null && ((webviewError.statusCode >= 400 && webviewError.statusCode < 600 || (findHttpsRstBean.mErrorId == 200 && findHttpsRstBean.mConnectTimeUs == 0)))) {
                    //删除只有js提供的正确netbean
                    netRstList.remove(findHttpsRstBean);
                    if (AgentConfig.getInstance().isDebug()) {
                        logger.info("fillup https webview error，but remove correct js netresult :" + findHttpsRstBean);
                    }
                }

                // Build.VERSION_CODES.M is API 23, so this extra check runs only on Android 6.0
                // and older.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // Looks for a non-200 socket result of protocol type 7 at the same address and
                    // port.
                    findHttpsRstBean = findMatchingResult(netRstList, url, false, false, true);
                    if (findHttpsRstBean != null) {
                        //so已有带subErrorId的错误数据，抛弃js上报的error
                        if (findHttpsRstBean.mSubErrorId != 0) {
                            // A socket error that already has a sub-error id is kept, and the
                            // JavaScript error is dropped.
                            if (AgentConfig.getInstance().isDebug()) {
                                logger.info("so can get this webview https error data.remove js webview error:" + webviewError);
                            }
                            continue;
                        }
                        // A socket error with no sub-error id is replaced by the JavaScript error
                        // built below.
                        netRstList.remove(findHttpsRstBean);
                        if (AgentConfig.getInstance().isDebug()) {
                            logger.info("so has no suberrorId，will remove this webview https error data:" + findHttpsRstBean);
                        }
                    }
                }
                // The JavaScript error is always added when the branch gets this far and
                // conversion succeeds.
                NetResultBean httpResult = webviewErrorToNetResult(webviewError);
                if (httpResult != null) {
                    netRstList.add(httpResult);
                }
            } else {
                // http errors for URLs already captured from sockets, or any http error once the
                // set is full, are skipped entirely.
                if (webviewResourceNames.contains(url) || webviewResourceSetFull.get()) {
                    continue;
                }
                // Same replacement rules as the https branch.
                NetResultBean findHttpRstBean = findMatchingResult(netRstList, url, true, true, false);
                // Identical condition to the https branch.
                if (findHttpRstBean != null && ((webviewError.statusCode >= 400 && webviewError.statusCode < 600 || (findHttpRstBean.mErrorId == 200 && findHttpRstBean.mConnectTimeUs == 0)))) {
                    netRstList.remove(findHttpRstBean);
                    if (AgentConfig.getInstance().isDebug()) {
                        logger.info("fillup http webview error，but remove correct js netresult :" + findHttpRstBean);
                    }
                }

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // Same API-level rule as in the https branch.
                    findHttpRstBean = findMatchingResult(netRstList, url, false, false, true);
                    if (findHttpRstBean != null) {
                        if (findHttpRstBean.mSubErrorId != 0) {
                            if (AgentConfig.getInstance().isDebug()) {
                                logger.info("so can get this webview http error data.remove js webview error:" + webviewError);
                            }
                            continue;
                        }
                        netRstList.remove(findHttpRstBean);
                        if (AgentConfig.getInstance().isDebug()) {
                            logger.info("so has no suberrorId，will remove this webview http error data:" + findHttpRstBean);
                        }
                    }
                }

                NetResultBean httpResult = webviewErrorToNetResult(webviewError);
                if (httpResult != null) {
                    netRstList.add(httpResult);
                }
            }

        }

    }

    /**
     * Finds a result with the same target ip and port as the url.
     *
     * @param successOnly       match results with error id 200, else results with another error id
     * @param jsOnly            match results without socket data (reported from js)
     * @param otherProtocolOnly among socket results, match those of protocol type 7 instead of the others
     */
    private NetResultBean findMatchingResult(List<NetResultBean> netRstList, String url, boolean successOnly, boolean jsOnly, boolean otherProtocolOnly) {
        // Returns the first result in list order that matches. jsOnly takes priority, so
        // otherProtocolOnly matters only when jsOnly is false. With both false, only socket
        // results with a protocol type other than 7 match.
        if (netRstList == null || FileUtils.isEmpty(url)) {
            return null;
        }

        // The URL must be http or https with a path slash; otherwise no domain is found and null
        // is returned.
        String domain = extractDomain(url);
        if (FileUtils.isEmpty(domain)) {
            return null;
        }

        // This can trigger a blocking DNS lookup for a host not yet in domainIpCache.
        String[] strings = resolveIpAndPort(url, domain);
        if (strings == null) {
            return null;
        }
        String ip = strings[0];
        // Parsing is safe because resolveIpAndPort only puts digit strings or 80/443 in this slot.
        int port = Integer.parseInt(strings[1]);

        // A failed lookup leaves the address null, so no match is attempted.
        if (ip == null || "".equals(ip)) {
            return null;
        }

        // Results without a URL are never matched.
        for (NetResultBean netResultBean : netRstList) {
            if (FileUtils.isEmpty(netResultBean.mRequestUrl)) {
                continue;
            }
            boolean isSatisfied;

            // successOnly selects error id exactly 200; otherwise anything but 200.
            if (successOnly) {
                isSatisfied = netResultBean.mErrorId == 200;
            } else {
                isSatisfied = netResultBean.mErrorId != 200;
            }

            // Address and port must match exactly; the address is compared as a string.
            if (isSatisfied && ip.equals(netResultBean.mTargetIpNew) && port == netResultBean.mTargetPort) {
                if (jsOnly) {
                    // Such a result has none of the socket-side fields set, which is how results
                    // built from JavaScript data are filled.
                    if (netResultBean.mProtocolType != 7 && netResultBean.mSocketId == 0 && (netResultBean.mLocalIpNew == null || "".equals(netResultBean.mLocalIpNew)) && netResultBean.mLocalPort == 0) {
                        return netResultBean;
                    }
                    continue;
                }
                // With jsOnly false, results with no socket id are never returned.
                if (netResultBean.mSocketId != 0) {
                    // otherProtocolOnly restricts socket matches to protocol type 7.
                    if (otherProtocolOnly) {
                        if (netResultBean.mProtocolType == 7) {
                            return netResultBean;
                        }
                        continue;
                    }
                    // Without otherProtocolOnly, a socket result with protocol type 7 is passed
                    // over.
                    if (netResultBean.mProtocolType != 7) {
                        return netResultBean;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the error result for a JavaScript-reported failure. The error id is fixed at 691, and
     * the sub-error id holds the reported status. The target address string, port and CNAMEs are
     * filled only when a domain can be extracted; the int form of the address is not set here.
     */
    private NetResultBean webviewErrorToNetResult(WebviewErrorBean webviewError) {
        if (webviewError == null) {
            return null;
        }

        // An empty URL gives null. So does a null error bean, checked above.
        String url = webviewError.url;
        if (FileUtils.isEmpty(url)) {
            return null;
        }

        NetResultBean httpResult = new NetResultBean();

        httpResult.mRequestUrl = url;
        //IP port
        String domain = extractDomain(url);

        // For URLs with no extractable domain, the result is built without address, port or
        // CNAMEs.
        if (!FileUtils.isEmpty(domain)) {
            String[] ipAndPort = resolveIpAndPort(url, domain);
            if (ipAndPort == null) {
                return null;
            }
            httpResult.mTargetIpNew = ipAndPort[0];
            httpResult.mTargetPort = Integer.parseInt(ipAndPort[1]);

            //cname
            List<String> cnameArray = getCnameList(domain);
            if (cnameArray.size() - 1 >= 0) {
                httpResult.mLastCName = cnameArray.get(cnameArray.size() - 1);
            }
            httpResult.mCNameArray = cnameArray;
        }

        // Headers are copied only when present, each together with its data size; missing ones
        // leave the bean's defaults.
        if (!FileUtils.isEmpty(webviewError.requestHeader)) {
            httpResult.mRequestHeader = webviewError.requestHeader;
            httpResult.mRequestDataSize = webviewError.requestDataSize;
        }

        // Response side follows the same rule as the request side.
        if (!FileUtils.isEmpty(webviewError.responseHeader)) {
            httpResult.mResponseHeader = webviewError.responseHeader;
            httpResult.mResponseDataSize = webviewError.responseDataSize;
        }

        // Every JavaScript error is reported under this single error id, whatever its HTTP status.
        httpResult.mErrorId = 691;
        httpResult.mSubErrorId = webviewError.statusCode;

        //background
        httpResult.mIsBackground = false;
        // A MIME type reported with the error wins; otherwise it is guessed from the URL.
        if (!FileUtils.isEmpty(webviewError.mimeType)) {
            httpResult.mMimeType = webviewError.mimeType;
        } else {
            //mime type
            httpResult.mMimeType = NetSupport.mimeTypeOf(url);
        }
        //local dns
        httpResult.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());

        httpResult.mIsWebview = true;
        //network state
        httpResult.mNetStateInfo = settings.getDeviceManager().getNetStateInfo();

        httpResult.mMemberId = DeviceManager.getMemberId();
        httpResult.mKeyValue = DeviceManager.getKeyValue();

        httpResult.mProtocolType = getProtocolType(url);
        return httpResult;

    }

    /**
     * Builds a success result (error id 200) from a Resource Timing entry. Times are milliseconds
     * scaled by 1000, and the size comes from encodedBodySize. Returns null when the URL or domain
     * is missing.
     */
    private NetResultBean resourceToNetResult(WebviewResourceBean webviewResourceBean, String requestUrl) {
        if (webviewResourceBean == null || FileUtils.isEmpty(requestUrl)) {
            return null;
        }

        NetResultBean httpResult = new NetResultBean();
        //DNS
        String domain = extractDomain(requestUrl);
        if (FileUtils.isEmpty(domain)) {
            return null;
        }

        // As in webViewInfoToNetResult, each value is milliseconds times 1000, kept as a double
        // until truncation.
        double domainLookupEnd = webviewResourceBean.domainLookupEnd * 1000.0;
        double domainLookupStart = webviewResourceBean.domainLookupStart * 1000.0;
        double connectEnd = webviewResourceBean.connectEnd * 1000.0;
        double connectStart = webviewResourceBean.connectStart * 1000.0;
        double requestStart = webviewResourceBean.requestStart * 1000.0;
        double secureConnectionStart = webviewResourceBean.secureConnectionStart * 1000.0;
        double responseStart = webviewResourceBean.responseStart * 1000.0;
        double responseEnd = webviewResourceBean.responseEnd * 1000.0;
        // encodedBodySize is multiplied by 8 before use as the response size. Example: 2048
        // becomes 16,384.
        double encodedBodySize = webviewResourceBean.encodedBodySize * 8;

        httpResult.mRequestUrl = requestUrl;
        //无socketId
        httpResult.mSocketId = 0;
        httpResult.mLocalIpNew = "";
        httpResult.mLocalIp = 0;
        httpResult.mLocalPort = 0;

        //IP port
        String[] ipAndPort = resolveIpAndPort(requestUrl, domain);

        if (ipAndPort == null) {
            return null;
        }

        httpResult.mTargetIpNew = ipAndPort[0];
        httpResult.mTargetIp = ByteUtils.ipToInt(ipAndPort[0]);
        httpResult.mTargetPort = Integer.parseInt(ipAndPort[1]);

        //cname
        List<String> cnameArray = getCnameList(domain);
        if (cnameArray.size() - 1 >= 0) {
            httpResult.mLastCName = cnameArray.get(cnameArray.size() - 1);
        }
        httpResult.mCNameArray = cnameArray;

        // Collector start time, subtracted so the resource shares the socket results' time base.
        long appStartHookTimeUsForJs = NetDataCollector.getInstance().getStartTime();
        // Example: fetchStart 40.0 and navigationStart 1000.0 give 1,040,000 µs; with a collector
        // start of 1,000,000 the start below is 40,000.
        long currentStartTimeUs = (scaleToLong(((webviewResourceBean.fetchStart + webviewResourceBean.navigationStart) * 1000.0), 1));

        //矫正时间
        long startTimeUs = currentStartTimeUs - appStartHookTimeUsForJs;
        // A negative start means the page predates the collector's base, so only the page-relative
        // fetchStart is kept.
        if (startTimeUs < 0) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("webview resource startTimeUs less than 0," + "currentStartTimeUs:" + currentStartTimeUs + ",appStartHookTimeUsForJs:" + appStartHookTimeUsForJs);
            }
            startTimeUs = (scaleToLong((1000.0 * webviewResourceBean.fetchStart), 1));
        }
        //startTime
        httpResult.mStartTimeUs = startTimeUs;

        // Absolute, truncated differences, as in the page-info path.
        int dns = (int) scaleToLong(Math.abs(domainLookupEnd - domainLookupStart), 1);
        int connect = (int) scaleToLong(Math.abs(connectEnd - connectStart), 1);
        int ssl = (int) scaleToLong(Math.abs(requestStart - secureConnectionStart), 1);
        int request = (int) scaleToLong(Math.abs(responseStart - requestStart), 1);
        int response = (int) scaleToLong(Math.abs(responseEnd - responseStart), 1);
        int download = (int) scaleToLong(Math.abs(requestStart - responseStart), 1);
        // The byte value times 8, truncated and cast to int.
        int encodedSize = (int) scaleToLong(Math.abs(encodedBodySize), 1);

        //time, at least 1ms for dns and ssl
        httpResult.mDnsTimeUs = Math.abs(domainLookupEnd - domainLookupStart) < 1.0f * 1000.0f ? 1000 : dns;
        // DNS and, for https, SSL below 1000 µs are raised to 1000; plain http gets SSL 0.
        httpResult.mSslTimeUs = requestUrl.startsWith("https://") ? (Math.abs(requestStart - secureConnectionStart) < 1.0f * 1000.0f ? 1000 : ssl) : 0;
        httpResult.mConnectTimeUs = connect;
        httpResult.mRequestTimeUs = request;
        httpResult.mResponseTimeUs = response;
        // Same 0.8 factor on the request-to-first-byte span as for page infos.
        httpResult.mDownloadTimeUs = (int) ((download) * 0.8f);
        // End is start plus time to first byte.
        httpResult.mEndTimeUs = httpResult.mStartTimeUs + request;

        //data
        httpResult.mRequestHeader = "";
        httpResult.mRequestDataSize = 0;
        httpResult.mResponseHeader = "";
        // Only the scaled encodedBodySize is reported; the request size and both headers stay
        // empty.
        httpResult.mResponseDataSize = encodedSize;
        httpResult.mErrorId = 200;

        //network state
        httpResult.mNetStateInfo = settings.getDeviceManager().getNetStateInfo();
        //suberrid/protocoltype/isbackground
        httpResult.mSubErrorId = 200;
        httpResult.mProtocolType = getProtocolType(requestUrl);
        httpResult.mIsBackground = false;
        //mime type
        httpResult.mMimeType = NetSupport.mimeTypeOf(requestUrl);
        //local dns
        httpResult.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());

        httpResult.mIsWebview = true;
        httpResult.mRequestHeaderGuid = "";
        httpResult.mResponseHeaderGuid = "";

        httpResult.mMemberId = DeviceManager.getMemberId();
        httpResult.mKeyValue = DeviceManager.getKeyValue();

        httpResult.mNetworkStandard = NetworkMonitor.getInstance(settings.getContext()).getNetworkSubtypeName();
        return httpResult;
    }

    private String extractDomain(String requestUrl) {
        if (FileUtils.isEmpty(requestUrl) || !(requestUrl.startsWith("http://") || requestUrl.startsWith("https://"))) {
            return "";
        }
        try {
            // The first slash is the one in "://", so fromIndex + 2 is the first host character.
            int fromIndex = requestUrl.indexOf("/");
            String regex = "/";

            // the domain ends at the third slash
            Pattern pat = Pattern.compile(regex);
            // Counts slash matches and stops at the third, leaving the matcher positioned on it.
            Matcher matcher = pat.matcher(requestUrl);
            int count = 0, end = 0;
            while (matcher.find()) {
                count++;
                if (count == 3) {
                    break;
                }
            }

            if (count != 0) {
                end = matcher.start();
            }

            if (end > 0 && end >= (fromIndex + 2) && end < requestUrl.length()) {
                return requestUrl.substring((fromIndex + 2), end);
            }
        } catch (Exception e) {
            logger.error("get domain by requestUrl exception," + "requestUrl:" + requestUrl, e);
        }
        return "";
    }

    /**
     * Returns {address, port} for an http or https URL and its extracted domain, or null when
     * either is empty. The port is the explicit numeric port or 80/443 by scheme. The address
     * comes from domainIpCache or a blocking InetAddress lookup that is then cached. When the
     * lookup throws, the error is logged and the address slot stays null.
     */
    private String[] resolveIpAndPort(String requestUrl, String domain) {
        // 0:ip 1:port
        String[] ipAndPort = new String[2];

        // The port default below is set only after this check, so null means empty input, never a
        // failed lookup.
        if (FileUtils.isEmpty(requestUrl) || FileUtils.isEmpty(domain)) {
            return null;
        }
        if (requestUrl.startsWith("http://")) {
            ipAndPort[1] = "80";
        } else {
            ipAndPort[1] = "443";
        }

        try {
            //has port
            if (domain.contains(":")) {
                // Splitting "a.b.com:8443" gives the host and port parts; only the host is looked
                // up and cached.
                String[] hosts = domain.split(":");
                String domainWithOutPort = hosts[0];
                // Cache hit avoids a network lookup; a literal IP passed to InetAddress.getByName
                // returns without one anyway.
                String ip = domainIpCache.get(domainWithOutPort);
                if (ip != null) {
                    ipAndPort[0] = ip;
                } else {
                    // getHostAddress returns the first resolved address as text; that single
                    // address is what gets cached.
                    ip = InetAddress.getByName(domainWithOutPort).getHostAddress();
                    ipAndPort[0] = ip;
                    domainIpCache.put(domainWithOutPort, ip);
                }

                //端口不是数字时使用默认端口
                if (FileUtils.isDigits(hosts[1])) {
                    // Example: "a.b.com:8443" gives "8443", while "a.b.com:abc" falls back to 80
                    // or 443 by scheme.
                    ipAndPort[1] = hosts[1];
                } else {
                    ipAndPort[1] = (requestUrl.startsWith("http://") ? "80" : "443");
                }
            } else {
                // Without an explicit port, only http and https URLs get an address; any other
                // scheme leaves the address null.
                if (requestUrl.startsWith("http://")) {

                    String ip = domainIpCache.get(domain);
                    if (ip != null) {
                        ipAndPort[0] = ip;
                    } else {
                        ip = InetAddress.getByName(domain).getHostAddress();
                        ipAndPort[0] = ip;
                        domainIpCache.put(domain, ip);
                    }
                    ipAndPort[1] = "80";

                } else if (requestUrl.startsWith("https://")) {
                    String ip = domainIpCache.get(domain);
                    if (ip != null) {
                        ipAndPort[0] = ip;
                    } else {
                        ip = InetAddress.getByName(domain).getHostAddress();
                        ipAndPort[0] = ip;
                        domainIpCache.put(domain, ip);
                    }
                    ipAndPort[1] = "443";
                }
            }
        } catch (UnknownHostException e) {
            // Unresolvable hosts are logged and the half-filled array is still returned.
            logger.error("getIPAndPortByDomain error", e);

        } catch (Exception e) {
            logger.error("getIPAndPortByDomain error", e);
        }

        // Callers must check element 0 for null before using the address.
        return ipAndPort;
    }

    /**
     * Returns an empty list for an empty domain, a host never resolved through resolveIpAndPort,
     * or a native failure. Otherwise it holds the '#'-separated segments after the first. Example:
     * "x#a.cdn.net#b.cdn.net" gives [a.cdn.net, b.cdn.net].
     */
    private List<String> getCnameList(String domain) {
        List<String> cnameArray = new ArrayList<>();

        if (FileUtils.isEmpty(domain)) {
            return cnameArray;
        }

        // The port is stripped, since domainIpCache and the native query use the bare host.
        if (domain.contains(":")) {
            String[] hosts = domain.split(":");
            domain = hosts[0];
        }

        // The native CNAME query runs only for hosts in domainIpCache, which every caller has just
        // tried to fill through resolveIpAndPort.
        if (hasDnsCache(domain)) {
            try {
                //解析域名，组装CName数组，跳过第一段
                String dns = netJni.getDNSCNAME(domain);
                // A null answer leaves the list empty.
                if (dns != null) {
                    String[] sps = dns.split("#");
                    // Starts at index 1, so the first segment is never part of the chain.
                    for (int i = 1; i < sps.length; i++) {
                        cnameArray.add(sps[i].trim());
                    }
                }
            } catch (Throwable e) {
                logger.error("get CNAME Array by domain error," + "domain =" + domain, e);
            }
        }
        return cnameArray;
    }

    /**
     * true:有dns缓存
     * false:没有dns缓存
     */
    private boolean hasDnsCache(String domain) {
        // Checks only domainIpCache in this class; native DNS state is not consulted.
        if (FileUtils.isEmpty(domain)) {
            if (AgentConfig.getInstance().isDebug()) {
                logger.info("js merge netresult domain is empty");
            }
            return false;
        }
        // A host whose lookup failed was never put in the cache, so it reports false here.
        return domainIpCache.containsKey(domain);
    }

    /**
     * Maps the scheme to the protocol type: http 1, https 2, h2c 3, h2 4, ws 5, wss 6. Empty
     * strings and any other scheme give 7.
     */
    private int getProtocolType(String netUrl) {
        int type = 7;

        if (FileUtils.isEmpty(netUrl)) {
            return 7;
        } else if (netUrl.startsWith("http://")) {
            type = 1;
        } else if (netUrl.startsWith("https://")) {
            type = 2;
        } else if (netUrl.startsWith("h2://")) {
            type = 4;
        } else if (netUrl.startsWith("h2c://")) {
            type = 3;
        } else if (netUrl.startsWith("ws://")) {
            type = 5;
        } else if (netUrl.startsWith("wss://")) {
            type = 6;
        }
        return type;
    }

    /**
     * urls without a known scheme get the other protocol type
     */
    private void fixProtocolType(NetResultBean netBean) {
        // Empty URLs keep their current type, and URLs with a known scheme keep whatever type was
        // set earlier.
        String url = netBean.mRequestUrl;
        if (!FileUtils.isEmpty(url)) {
            if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("h2://") || url.startsWith("h2c://") || url.startsWith("ws://") || url.startsWith("wss://"))) {
                netBean.mProtocolType = 7;
            }
        }
    }

    /**
     * deactivates later error connections to the same address and port within one second
     */
    private void markDuplicateSessions(List<TcpConnection> tcpErrRecord, TcpConnection connection, int tcpErrRecordIndex, long currentTimeUs) {
        // The pre-increment starts the scan just after the current connection.
        for (++tcpErrRecordIndex; tcpErrRecordIndex < tcpErrRecord.size(); tcpErrRecordIndex++) {
            TcpConnection scanTcpConnection = tcpErrRecord.get(tcpErrRecordIndex);
            //当前tcp必须建立连结1秒钟以上,排除当前tcp的影响
            if ((currentTimeUs - scanTcpConnection.getStartTime()) > 1 * 1000 * 1000) {
                // Entries newer than 1,000,000 µs are passed over, so a connection that just
                // started is neither deactivated nor allowed to end the scan.
                long delta = scanTcpConnection.getStartTime() - connection.getStartTime();
                // Entries that started before the current connection are skipped but do not stop
                // the scan.
                if (delta < 0) {
                    continue;
                }
                // Example: current start 5,000,000 and a later entry at 5,600,000 to the same
                // address and port, delta 600,000, is deactivated; an entry at 6,200,000 ends the
                // scan.
                if (delta <= 1 * 1000 * 1000) {
                    if (connection.getDstAddress() != null && connection.getDstAddress().equals(scanTcpConnection.getDstAddress()) && connection.getDstPort() == scanTcpConnection.getDstPort()) {
                        scanTcpConnection.setActive(false);
                    }
                } else {
                    // The early stop relies on entries being in ascending start order.
                    break;
                }
            }
        }

    }

    /**
     * Builds the result for a failed connection: connection fields from buildBaseResult, DNS time
     * and CNAMEs from the newest earlier matching DNS record, and a URL from UrlResolver. Returns
     * null only when the map or connection is null.
     */
    private NetResultBean buildDnsMergedResult(Map<Long, HttpRecord> dnsMap, TcpConnection connection) {
        if (dnsMap == null || connection == null) {
            return null;
        }

        int dnsTime = 0;
        String dnsUrl = null;
        HttpRecord findDnsRecord;
        List<String> headerList = new ArrayList<>();
        // Without a matching DNS record, DNS time stays 0, the URL hint is null and the CNAME list
        // is empty.
        findDnsRecord = findDnsSession(dnsMap, connection);
        if (findDnsRecord != null) {
            dnsTime = (int) findDnsRecord.getDnsTime();
            dnsUrl = findDnsRecord.getUrl();
            headerList = findDnsRecord.getHeaders();
        }

        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("getDnsTimeUsFromMap cnameArray:" + headerList);
        }

        // buildBaseResult has already applied any HTTP/2 or WebSocket error found in the
        // connection's queues.
        NetResultBean resultBean = buildBaseResult(connection);

        resultBean.mDnsTimeUs = dnsTime;

        // The last CNAME is used, and null when the chain is null or empty.
        resultBean.mLastCName = headerList == null ? null : (headerList.isEmpty() ? null : headerList.get(headerList.size() - 1));
        resultBean.mCNameArray = headerList;

        String mHost = resultBean.mTargetIpNew;

        // UrlResolver gets the DNS domain (possibly null), target address, port, start time and
        // error id to choose the reported URL.
        String requestUrl = UrlResolver.getInstance().resolveUrl(dnsUrl, mHost, resultBean.mTargetPort, resultBean.mStartTimeUs, resultBean.mErrorId);
        resultBean.mRequestUrl = requestUrl;

        resultBean.mIsWebview = false;
        resultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        resultBean.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());

        return resultBean;
    }

    /**
     * Returns true when a connection within ±1,000,000 µs of this one, among those that produced
     * results in this pass, has the same destination address and port.
     */
    private boolean hasNearbySession(TcpConnection connection, List<TcpConnection> reportedSessions) {
        // A null connection or list counts as having no neighbour.
        if (connection == null || reportedSessions == null) {
            return false;
        }

        // Stops at the first reported connection more than 1 s away, so reportedSessions must
        // be ordered by start time.
        for (TcpConnection sessionRecord : reportedSessions) {
            //只比较前后1秒内的连接
            if (Math.abs(sessionRecord.getStartTime() - connection.getStartTime()) > 1 * 1000 * 1000) {
                // Stops at the first reported connection more than 1 s away, relying on session
                // order being start order.
                break;
            }

            // The destination address comparison is a string equality and requires a non-null
            // address on the reported side.
            if ((sessionRecord.getDstAddress() != null && sessionRecord.getDstAddress().equals(connection.getDstAddress())) && (sessionRecord.getDstPort() == connection.getDstPort())) {
                return true;
            }
        }
        return false;
    }

    /**
     * merge tcp connection and dns session url, match dns size,cname array,dns time
     */
    private void mergeDnsInfo(List<NetResultBean> list, Map<Long, HttpRecord> dnsMap, TcpConnection sessionRecord, List<String> pendingWebviewUrls, List<String> webviewUrls) {
        // Fills each result of one connection: DNS time and CNAMEs from the matching DNS record,
        // then a full URL, error codes, the WebSocket upgrade protocol fix and configured-URL
        // handling, in that order.
        if (list == null || sessionRecord == null) {
            return;
        }

        int dnsTime = 0;
        // The connection's own remote address is preferred as host; the DNS record's domain is
        // used only when that is empty.
        String requestHost = sessionRecord.getRemoteAddress();
        HttpRecord findDnsRecord;
        List<String> headerList = new ArrayList<>();
        // findDnsSession returns the newest DNS record started before the connection that matches
        // its host name or address.
        findDnsRecord = findDnsSession(dnsMap, sessionRecord);
        if (findDnsRecord != null) {
            dnsTime = (int) findDnsRecord.getDnsTime();
            // An empty remote address falls back to the DNS domain.
            if (requestHost == null || requestHost.trim().length() == 0) {
                requestHost = findDnsRecord.getUrl();
            }
            headerList = findDnsRecord.getHeaders();
        }

        // Every result of the connection gets the same DNS time and CNAME list.
        int size = list.size();
        for (int j = 0; j < size; j++) {
            NetResultBean resultBean = list.get(j);
            resultBean.mDnsTimeUs = dnsTime;

            resultBean.mLastCName = headerList == null ? null : (headerList.isEmpty() ? null : headerList.get(headerList.size() - 1));
            resultBean.mCNameArray = headerList;

            // Results without a request line come in with an empty URL and get a host:port one
            // built below.
            String requestUrl = resultBean.mRequestUrl.trim();
            if (FileUtils.isEmpty(requestUrl)) {
                String mHost;
                if (requestHost == null || requestHost.trim().length() == 0) {
                    mHost = resultBean.mTargetIpNew + ":" + resultBean.mTargetPort;
                    if (mHost.contains(".")) {
                        mHost = resultBean.mTargetIpNew + ":" + resultBean.mTargetPort;
                    } else {
                        mHost = "[" + resultBean.mTargetIpNew + "]" + ":" + resultBean.mTargetPort;
                    }
                } else {
                    // A dotted host that already contains ':' is taken to carry its port; a dotted
                    // host without one gets the target port appended.
                    if (requestHost.contains(".")) {
                        if (requestHost.contains(":")) {
                            mHost = requestHost;
                        } else {
                            mHost = requestHost + ":" + resultBean.mTargetPort;
                        }
                    } else {
                        // A host without '.' is handled as an IPv6 literal, bracketed unless it
                        // already is.
                        if (requestHost.contains("[")) {
                            mHost = requestHost;
                        } else {
                            mHost = "[" + requestHost + "]" + ":" + resultBean.mTargetPort;
                        }
                    }
                }

                requestUrl = applyProtocol(resultBean, sessionRecord, mHost);

                // For the 641 results built from an unanswered inbound message, UrlResolver picks
                // the URL from the target address, port, start time and error id.
                if (resultBean.mErrorId == 641) {
                    mHost = resultBean.mTargetIpNew;
                    requestUrl = UrlResolver.getInstance().resolveUrl(requestUrl, mHost, resultBean.mTargetPort, resultBean.mStartTimeUs, resultBean.mErrorId);
                }

                resultBean.mRequestUrl = requestUrl;
            } else {
                // Results that have a request line get the host and scheme merged in, then go
                // through webview classification.
                fillRequestUrl(resultBean, requestUrl, requestHost, sessionRecord);
                markWebviewBean(pendingWebviewUrls, webviewUrls, resultBean);
            }

            // Error codes are applied after URL work, so the URL-based protocol type is set before
            // the 101 fix below.
            applyErrorCodes(resultBean, sessionRecord);
            // 101 is the HTTP Switching Protocols status; such results are forced to protocol type
            // 1 over any earlier type.
            if (resultBean.mErrorId == 101) {
                resultBean.mProtocolType = 1;
            }
            // Runs last, so its webview decision overrides markWebviewBean's for configured report
            // URLs.
            normalizeUrl(resultBean);
        }

    }

    /**
     * Classifies a socket result as webview or not. URLs in InteractCollector's pending list are
     * marked not webview. Other URLs are webview unless a User-Agent header lacks the browser
     * tokens. Webview URLs are recorded for the next pending list and, while BackupManager is
     * enabled, in the captured name set.
     */
    private void markWebviewBean(List<String> pendingWebviewUrls, List<String> webviewUrls, NetResultBean resultBean) {
        if (pendingWebviewUrls == null || webviewUrls == null || resultBean == null) {
            return;
        }
        String requestUrl = resultBean.mRequestUrl;
        if (FileUtils.isEmpty(requestUrl)) {
            return;
        }
        // URLDecoder.decode throws IllegalArgumentException on a malformed % sequence; the raw URL
        // is then used instead.
        String decodedUrl;
        try {
            //url地址可能存在非法字符
            decodedUrl = URLDecoder.decode(requestUrl);
        } catch (Exception e) {
            logger.error("handle is webview :decode url exception!", e);
            decodedUrl = requestUrl;
        }


        // Exact match against the pending list first.
        boolean success = pendingWebviewUrls.contains(decodedUrl);
        if (!success) {
            // The pattern \s* matches every whitespace run, so all whitespace is removed before
            // the second try.
            String replacedUrl = decodedUrl.replaceAll("\\s*", "");
            success = pendingWebviewUrls.contains(replacedUrl);
        }

        // A pending URL is marked not webview, and neither of the URL lists is updated.
        if (success) {
            resultBean.mIsWebview = false;
        } else {
            // Default for anything not in the pending list.
            resultBean.mIsWebview = true;
            if (!FileUtils.isEmpty(resultBean.mRequestHeader)) {

                // a non-browser user agent means the request is not from a webview
                String userAgent = ByteUtils.headerValue("User-Agent", resultBean.mRequestHeader);
                // Without a request header or User-Agent, the result stays webview.
                if (!FileUtils.isEmpty(userAgent)) {
                    // A User-Agent without Mozilla, AppleWebKit, Chrome or Safari ends the method
                    // early, so the URL is added to neither list.
                    if (!(userAgent.contains("Mozilla") || userAgent.contains("AppleWebKit") || userAgent.contains("Chrome") || userAgent.contains("Safari"))) {
                        resultBean.mIsWebview = false;
                        return;
                    }
                }
            }
            // The raw, undecoded URL is stored.
            webviewUrls.add(requestUrl);
            // With BackupManager disabled, the name set is never filled, so plain-http webview
            // data is never filtered by it.
            if (!BackupManager.disabled) {
                if (webviewResourceSetFull.get()) {
                    return;
                }
                // Example: with 50 names stored, the 51st webview URL is not added; instead the
                // full flag is set and the set emptied.
                if (webviewResourceNames.size() < 50) {
                    webviewResourceNames.add(requestUrl);
                } else {
                    // Once full, the flag stays set until stopCollector builds no new flag; the
                    // early return above stops any further recording.
                    webviewResourceSetFull.getAndSet(true);
                    webviewResourceNames.clear();
                }
            }
        }

    }

    /**
     * Marks results whose http or https URL is one of the agent's own configured report URLs as
     * not webview. The primary URL must match exactly, and the secondary URL by prefix. When a
     * configured URL carries an explicit port, the URL is rebuilt with the target port before
     * comparing, and that rebuilt form is stored on a match.
     */
    private void normalizeUrl(NetResultBean resultBean) {
        if (resultBean == null) {
            return;
        }

        String url = resultBean.mRequestUrl;
        // Results with other schemes or no URL are untouched.
        if (!FileUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            // Both configured URLs are read fresh from AgentConfig on every call.
            String primaryUrl = AgentConfig.getInstance().getPrimaryUrl();
            String secondaryUrl = AgentConfig.getInstance().getSecondaryUrl();

            url = url.trim();

            if (!FileUtils.isEmpty(primaryUrl)) {
                primaryUrl = primaryUrl.trim();
                // "https:" puts a colon at index 5 and "http:" at 4, so a last colon beyond 5
                // normally means an explicit port.
                if (primaryUrl.lastIndexOf(":") > 5) {
                    try {
                        URL realUrl = new URL(url);
                        String host = realUrl.getHost();
                        String path = realUrl.getPath();
                        String qurry = realUrl.getQuery();
                        String protocol = realUrl.getProtocol();
                        url = protocol + "://" + host + ":" + resultBean.mTargetPort + path + (qurry == null ? "" : "?" + qurry);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // An exact match stores the rebuilt form on the result and stops.
                    if (url.equals(primaryUrl)) {
                        resultBean.mIsWebview = false;
                        resultBean.mRequestUrl = url;
                        return;
                    }
                }
            }
            if (!FileUtils.isEmpty(secondaryUrl)) {
                secondaryUrl = secondaryUrl.trim();
                // Same port rule for the secondary URL, applied to the possibly already rebuilt
                // URL.
                if (secondaryUrl.lastIndexOf(":") > 5) {
                    try {
                        URL realUrl = new URL(url);
                        String host = realUrl.getHost();
                        String path = realUrl.getPath();
                        String qurry = realUrl.getQuery();
                        String protocol = realUrl.getProtocol();
                        url = protocol + "://" + host + ":" + resultBean.mTargetPort + path + (qurry == null ? "" : "?" + qurry);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // The secondary URL matches as a prefix.
                    if (url.startsWith(secondaryUrl)) {
                        resultBean.mIsWebview = false;
                        resultBean.mRequestUrl = url;
                        return;
                    }
                }
            }

            // The final check uses the untouched original URL, so configured URLs without a port
            // still match.
            url = resultBean.mRequestUrl;
            // Here only the webview flag is cleared; the URL is not changed.
            if ((!FileUtils.isEmpty(primaryUrl) && url.equals(primaryUrl)) || (!FileUtils.isEmpty(secondaryUrl) && url.startsWith(secondaryUrl))) {
                resultBean.mIsWebview = false;
            }
        }

    }

    /**
     * For plain HTTP connections, fills a missing error id from the response status line and keeps
     * headers only for errors of 400 and up. For HTTP/2 and WebSocket, headers are dropped on 200,
     * 101 and 301–399.
     */
    private void applyErrorCodes(NetResultBean resultBean, TcpConnection sessionRecord) {
        if (resultBean == null || sessionRecord == null) {
            return;
        }

        // Plain HTTP here means neither WebSocket nor HTTP/2.
        if (!sessionRecord.isWebSocket() && !sessionRecord.isHttp2()) {
            //http
            if (resultBean.mErrorId == 0) {
                // Example: a response header "HTTP/1.1 404 Not Found" gives 404, which mapStatus
                // receives as both its arguments.
                int httpErrorId = parseStatusCode(resultBean.mResponseHeader);
                resultBean.mErrorId = ErrorCodes.mapStatus(httpErrorId, httpErrorId);
                resultBean.mSubErrorId = httpErrorId;
            }
            // A connection status of 652 makes the sub-error id come from the connection's own
            // sub-error code.
            if (sessionRecord.getStatusCode() == 652) {
                resultBean.mSubErrorId = sessionRecord.getSubErrorCode();
            }

            // Error ids below 400 drop both headers.
            if (resultBean.mErrorId < 400) {
                resultBean.mRequestHeader = "";
                resultBean.mResponseHeader = "";
            }

            // Below 600 the sub-error id becomes the error id, which overrides the 652 sub code
            // set just above.
            if (resultBean.mErrorId < 600) {
                resultBean.mSubErrorId = resultBean.mErrorId;
            }
        } else {
            //http2 / websocket
            if (resultBean.mErrorId == 200 || resultBean.mErrorId == 101 || (resultBean.mErrorId > 300 && resultBean.mErrorId < 400)) {
                // 300 itself is not in the range, so a result with id 300 keeps its headers.
                resultBean.mRequestHeader = "";
                resultBean.mResponseHeader = "";
            }
        }

    }

    /**
     * Adds or sets protocol information for a scheme-less host:port URL built by mergeDnsInfo. A
     * null or blank URL is returned as given.
     */
    private String applyProtocol(NetResultBean resultBean, TcpConnection sessionRecord, String requestUrl) {
        if (resultBean == null || sessionRecord == null || requestUrl == null || requestUrl.trim().length() == 0) {
            return requestUrl;
        }

        // HTTP/2 keeps the URL and only gets its type from ProtocolUtil.
        if (sessionRecord.isHttp2()) {
            resultBean.mProtocolType = ProtocolUtil.http2Type(requestUrl);
        } else if (sessionRecord.isWebSocket()) {
            requestUrl = (sessionRecord.getSslTime() <= 0 && sessionRecord.getDstPort() != 443) ? "ws://" + requestUrl : "wss://" + requestUrl;
            resultBean.mProtocolType = ProtocolUtil.webSocketType(requestUrl);
        } else if (!requestUrl.startsWith("http://") && !requestUrl.startsWith("https://")) {
            resultBean.mProtocolType = 7;
        }
        return requestUrl;
    }

    /**
     * Returns the second space-separated token of the header as a number. Empty or single-token
     * headers give 0, and a non-numeric token gives -1. Examples: "HTTP/1.1 200 OK" gives 200, and
     * "HTTP/1.1 OK" gives -1.
     */
    private int parseStatusCode(String responseHeader) {
        if (responseHeader == null || responseHeader.length() <= 0) {
            return 0;
        }
        // Splitting on single spaces means a double space makes the second token empty, which also
        // yields -1.
        String[] split = responseHeader.split(" ");
        if (split.length <= 1) {
            return 0;
        }

        // -1 is returned when parsing fails; applyErrorCodes then passes it to mapStatus.
        int stateCode = -1;
        try {
            // Integer.valueOf also accepts a sign, so "+200" parses.
            stateCode = Integer.valueOf(split[1]);
            if (AgentConfig.getInstance().isDebug()) {
                logger.debug("getStateCode:" + stateCode);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            logger.info("get state code error,header:" + responseHeader);
            logger.error("get state code error,header:", e);
        }
        return stateCode;
    }

    private void fillRequestUrl(NetResultBean resultBean, String requestUrl, String requestHost, TcpConnection sessionRecord) {
        if (FileUtils.isEmpty(requestUrl) || FileUtils.isEmpty(requestHost) || resultBean == null || sessionRecord == null) {
            return;
        }

        // https URLs already carry their host and are never rewritten.
        if (requestUrl.startsWith("https://")) {
            return;
        }

        String protocolPrefix = getSchemePrefix(requestUrl);
        // The host already inside the URL, if the URL starts with the chosen prefix; empty for
        // path-only URLs.
        String originalHost = extractHostFromUrl(requestUrl, protocolPrefix);
        //url中已经含有IP和host，不处理
        if (requestUrl.contains(protocolPrefix + requestHost)) {
            // A URL already addressed by the target address is left as it is.
            return;
        } else if (requestUrl.contains(protocolPrefix + resultBean.mTargetIpNew)) {
            return;
        }

        if (requestHost == null || requestHost.trim().length() == 0) {
            requestHost = resultBean.mTargetIpNew;
        } else {
            // A host:port hint whose port differs from the connection's target port is rewritten
            // to the target port; a non-numeric port is logged and left.
            if (requestHost.contains(":")) {
                String[] hosts = requestHost.split(":");
                if (hosts.length >= 2) {
                    String targetPort = hosts[1];
                    if (!FileUtils.isEmpty(targetPort)) {
                        try {
                            // Example: "a.com:80" with target port 8080 becomes "a.com:8080".
                            if (Integer.parseInt(targetPort) != resultBean.mTargetPort) {
                                requestHost = hosts[0] + ":" + resultBean.mTargetPort;
                            }
                        } catch (NumberFormatException e) {
                            logger.warn("parse targetPort exception，hostname:" + requestHost);
                            logger.error("parse targetPort exception:", e);
                        }
                    }
                }
            }
        }

        // Secure when SSL time was measured or the port is 443, which turns http into https, h2c
        // into h2, ws into wss and unknown into unknowns.
        String requestPrefix = toHttpsScheme(protocolPrefix, resultBean.mSslTimeUs > 0 || resultBean.mTargetPort == 443);
        // A path-only URL is put after the scheme and host.
        if (requestUrl.startsWith("/")) {
            requestUrl = requestPrefix + requestHost + requestUrl;
        } else {
            // Other URLs are prefixed only when they carry no host of their own or the same host;
            // a different host leaves the URL unchanged.
            if (FileUtils.isEmpty(originalHost) || FileUtils.isEmpty(requestHost) || requestHost.equals(originalHost)) {
                requestUrl = requestPrefix + requestHost + "/" + requestUrl;
            } else {
                return;
            }
        }

        // Converts the placeholder scheme and sets the protocol type, then any placeholder still
        // left is removed.
        requestUrl = applyProtocolForUrl(resultBean, sessionRecord, requestUrl);
        requestUrl = stripUnknownScheme(resultBean, requestUrl);

        resultBean.mRequestUrl = requestUrl;
    }

    private String stripUnknownScheme(NetResultBean resultBean, String requestUrl) {
        if (requestUrl == null || requestUrl.trim().length() == 0) {
            return requestUrl;
        }

        if (requestUrl.startsWith("unknown://")) {
            resultBean.mProtocolType = 7;
            return requestUrl.substring("unknown://".length());
        } else if (requestUrl.startsWith("unknowns://")) {
            resultBean.mProtocolType = 7;
            return requestUrl.substring("unknowns://".length());
        }
        return requestUrl;
    }

    /**
     * Gives HTTP/2 and WebSocket connections real schemes in place of the placeholder and sets the
     * matching protocol type. Plain http(s) URLs get ProtocolUtil's HTTP type, and any other URL
     * keeps its current type.
     */
    private String applyProtocolForUrl(NetResultBean resultBean, TcpConnection sessionRecord, String requestUrl) {
        if (sessionRecord == null || requestUrl == null) {
            return requestUrl;
        }

        if (sessionRecord.isHttp2()) {
            if (requestUrl.startsWith("unknown://")) {
                requestUrl = "http://" + requestUrl.substring("unknown://".length());
            } else if (requestUrl.startsWith("unknowns://")) {
                requestUrl = "https://" + requestUrl.substring("unknowns://".length());
            }
            resultBean.mProtocolType = ProtocolUtil.http2Type(requestUrl);
        } else if (sessionRecord.isWebSocket()) {
            if (requestUrl.startsWith("unknown://")) {
                requestUrl = "ws://" + requestUrl.substring("unknown://".length());
            } else if (requestUrl.startsWith("unknowns://")) {
                requestUrl = "wss://" + requestUrl.substring("unknowns://".length());
            }
            resultBean.mProtocolType = ProtocolUtil.webSocketType(requestUrl);
        } else if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
            resultBean.mProtocolType = ProtocolUtil.httpType(requestUrl);
        }

        return requestUrl;
    }

    /**
     * Returns the secure form of a scheme when secure is true: http to https, h2c to h2, ws to
     * wss, unknown to unknowns. Secure, empty or unmapped schemes are returned as given.
     */
    private String toHttpsScheme(String scheme, boolean secure) {
        if (FileUtils.isEmpty(scheme)) {
            return scheme;
        }
        if (!secure) {
            return scheme;
        }
        if ("http://".equals(scheme)) {
            return "https://";
        }
        if ("h2c://".equals(scheme)) {
            return "h2://";
        }
        if ("ws://".equals(scheme)) {
            return "wss://";
        }
        if ("unknown://".equals(scheme)) {
            return "unknowns://";
        }

        return scheme;
    }

    private String getSchemePrefix(String requestUrl) {
        String protocolPrefix = null;
        if (FileUtils.isEmpty(requestUrl)) {
            return protocolPrefix;
        }

        if (requestUrl.startsWith("http://")) {
            protocolPrefix = "http://";
        } else if (requestUrl.startsWith("https://")) {
            protocolPrefix = "https://";
        } else if (requestUrl.startsWith("h2://")) {
            protocolPrefix = "h2://";
        } else if (requestUrl.startsWith("h2c://")) {
            protocolPrefix = "h2c://";
        } else if (requestUrl.startsWith("ws://")) {
            protocolPrefix = "ws://";
        } else if (requestUrl.startsWith("wss://")) {
            protocolPrefix = "wss://";
        } else if (requestUrl.startsWith("/")) {
            // Path-only URLs are treated as plain HTTP before the secure upgrade in toHttpsScheme.
            protocolPrefix = "http://";
        }

        // Any URL that is neither a known scheme nor a path gets the placeholder.
        if (protocolPrefix == null) {
            protocolPrefix = "unknown://";
        }

        return protocolPrefix;
    }

    private String extractHostFromUrl(String requestUrl, String protocolPrefix) {
        if (FileUtils.isEmpty(requestUrl) || FileUtils.isEmpty(protocolPrefix)) {
            return "";
        }
        if (requestUrl.startsWith(protocolPrefix)) {
            String subStr = requestUrl.substring(protocolPrefix.length());
            // The port stays part of the returned host.
            return subStr.indexOf("/") < 0 ? subStr : subStr.substring(0, subStr.indexOf("/"));
        }
        return "";
    }

    /**
     * Finds the DNS record for a connection, newest first, among records that started strictly
     * before it. A connection with a remote host name matches the first record with that exact
     * domain. Otherwise its destination address is compared with the '@'-separated addresses in
     * each record's host field.
     */
    private HttpRecord findDnsSession(Map<Long, HttpRecord> dnsMap, TcpConnection sessionRecord) {
        if (dnsMap == null || sessionRecord == null || dnsMap.isEmpty()) {
            return null;
        }

        // The address compared against resolved addresses when the connection has no host name.
        String targetIp = sessionRecord.getDstAddress();
        String dns = sessionRecord.getRemoteHost();
        long tcpStartTime = sessionRecord.getStartTime();

        // dnsMap iterates by descending start time, so the first hit is the latest earlier lookup.
        for (Map.Entry<Long, HttpRecord> entry : dnsMap.entrySet()) {
            // Lookups that started at or after the connection's start cannot have produced it.
            if (entry.getValue().getStartTime() >= tcpStartTime) {
                continue;
            }
            //首先匹配域名，其次匹配返回的dns结果ip
            String hosts = entry.getValue().getUrl();
            // With a host name present, a domain mismatch skips the record and address matching is
            // never tried.
            if (dns != null && dns.length() > 0) {
                if (hosts == null || !hosts.equals(dns)) {
                    continue;
                }
                return entry.getValue();
            }

            // The host field holds resolved addresses joined with '@'.
            hosts = entry.getValue().getHost();
            // An empty address list ends the whole search with null, not just this record.
            if (FileUtils.isEmpty(hosts)) {
                return null;
            }
            String[] split = hosts.split("@");
            if (split == null || split.length <= 0) {
                continue;
            }
            for (String domain : split) {
                // normalizeIp is applied only to the DNS side; the connection address is compared
                // as it is.
                if (NetDataCollector.normalizeIp(domain).equals(targetIp)) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Produces the results one connection can give in this pass. A lone outbound message gives one
     * base result. Request/response pairs are matched in order. A closing connection also reports
     * leftover requests and an unanswered inbound message. Paired messages are polled off the
     * queues, so later passes see only what is left.
     */
    private List<NetResultBean> buildSessionResults(TcpConnection sessionRecord) {
        if (sessionRecord == null) {
            return null;
        }
        // Zero covers both a null and an empty request queue.
        int requestCount = 0;
        Queue<ParsedMessage> requestQueue = sessionRecord.getRequestQueue();
        if (requestQueue != null) {
            requestCount = requestQueue.size();
        }
        List<NetResultBean> resultList = new ArrayList<NetResultBean>();

        // With no queued requests, only an unreported outbound message without an inbound message
        // produces a result, and the connection is then marked reported.
        if (requestCount == 0) {
            // The reported flag keeps the same outbound message from being reported on later
            // passes.
            if (sessionRecord.getOutboundMessage() != null && sessionRecord.getInboundMessage() == null && !sessionRecord.isReported()) {
                // A finished WebSocket frame gives no result.
                if (!isConsumedWebSocketFrame(sessionRecord.getOutboundMessage())) {
                    NetResultBean baseResult = sessionToBaseResult(sessionRecord, sessionRecord.getOutboundMessage());
                    if (baseResult != null) {
                        sessionRecord.setReported(true);
                        resultList.add(baseResult);
                    }
                }
            }
        } else {
            // Pairing needs a response queue; without one only the closing handling below applies.
            Queue<ParsedMessage> responseQueue = sessionRecord.getResponseQueue();
            int responseCount = 0;

            if (responseQueue != null) {
                responseCount = responseQueue.size();
                // Pairing runs only when there are at least as many requests as responses.
                // Example: three requests and two responses give two pairs, and the third request
                // stays queued.
                if ((requestCount >= responseCount && !sessionRecord.isReported())) {
                    ParsedMessage responseMessage = null;

                    // pair requests and responses in order
                    responseMessage = (ParsedMessage) responseQueue.poll();
                    // count runs from 1 to the response count, one response per round.
                    int count = 1;
                    // Each round polls one request to go with the current response.
                    for (; (responseMessage != null) && (responseCount >= count); count++) {
                        ParsedMessage matchRequestMessage = (ParsedMessage) requestQueue.poll();
                        // Offsets are relative to the connection start; a request must begin
                        // before its response to form a pair.
                        if (matchRequestMessage.getStartOffset() < responseMessage.getStartOffset()) {
                            if (!isConsumedWebSocketFrame(matchRequestMessage) && !isConsumedWebSocketFrame(responseMessage)) {
                                NetResultBean netResultBean = socketSessionToResult(sessionRecord, matchRequestMessage, responseMessage);
                                if (netResultBean != null) {
                                    resultList.add(netResultBean);
                                }
                            }
                            // The next response is polled only while responses remain, so the loop
                            // never polls an empty queue.
                            responseMessage = (responseCount >= (count + 1)) ? (ParsedMessage) responseQueue.poll() : null;
                        } else {
                            //过滤元素接收时间小于元素请求时间的数据
                            if (AgentConfig.getInstance().isDebug()) {
                                logger.debug("过滤元素接收时间小于元素请求时间的数据...." + "targetIp:" + sessionRecord.getDstAddress() + ":" + sessionRecord.getDstPort());
                            }
                            // Out-of-order data abandons pairing: one base result from the
                            // outbound message is reported, the connection is marked reported, and
                            // the loop stops with the remaining messages still queued.
                            if (!isConsumedWebSocketFrame(sessionRecord.getOutboundMessage())) {
                                NetResultBean baseResult = sessionToBaseResult(sessionRecord, sessionRecord.getOutboundMessage());
                                if (baseResult != null) {
                                    sessionRecord.setReported(true);
                                    resultList.add(baseResult);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // On close, requests still queued are reported as failures unless the connection was
            // already reported.
            if (sessionRecord.isClosing() && (!sessionRecord.isReported())) {
                // toArray below copies the requests without removing them from the queue.
                int size = requestQueue.size();
                if (requestQueue.size() > 0) {
                    ParsedMessage[] requests = (ParsedMessage[]) requestQueue.toArray(new ParsedMessage[size]);
                    ParsedMessage res = sessionRecord.getOutboundMessage();

                    // only the first remaining request is paired with the pending message
                    for (ParsedMessage req : requests) {
                        NetResultBean errorResult = socketSessionToResult(sessionRecord, req, res);
                        if (errorResult != null) {
                            if (res != null) {
                                // A pending message without a status code or header is not a
                                // usable response, so that request is skipped instead of being
                                // reported; the later ones are reported without a response.
                                if (res.getStatusCode() == 0 || res.getHeader() == null) {
                                    res = null;
                                    continue;
                                }
                            } else {
                                //未响应
                                errorResult.mErrorId = 642;
                            }

                            resultList.add(errorResult);
                            if (AgentConfig.getInstance().isDebug()) {
                                logger.debug(errorResult.toString());
                            }
                        }
                        res = null;
                    }
                }
            }
        }

        // Applies to every closing, unreported connection, whether or not requests were queued.
        if (sessionRecord.isClosing()) {
            if (!sessionRecord.isReported()) {
                // An inbound message that was never paired is reported on its own.
                ParsedMessage res = sessionRecord.getInboundMessage();
                if (res != null && !sessionRecord.isReported()) {
                    NetResultBean errorResult = socketSessionToResult(sessionRecord, res, null);

                    if (errorResult != null) {
                        // 641 marks a result built from an unanswered inbound message;
                        // mergeDnsInfo sends such results through UrlResolver.
                        errorResult.mErrorId = 641;
                        resultList.add(errorResult);
                        if (AgentConfig.getInstance().isDebug()) {
                            logger.debug(errorResult.toString());
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * True only for a message of type 2 whose WebSocket frame parser reports done; null and all
     * other types give false.
     */
    private boolean isConsumedWebSocketFrame(ParsedMessage message) {
        if (message == null) {
            return false;
        }
        // Type 2 messages are WebSocketFrame instances, so the cast relies on that pairing.
        if (message.getType() == 2) {
            WebSocketFrame wsFrame = (WebSocketFrame) message;
            WebSocketFrameParser frame = wsFrame.getFrame();
            if (frame != null && frame.isDone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a captured network-state snapshot into a bean, mapping the access mode through
     * DeviceManager. Without a snapshot, the device's current state is used.
     */
    private NetStateInfoBean toNetStateInfo(NetStateSnapshot snapshot) {
        NetStateInfoBean result;
        if (snapshot != null) {
            result = new NetStateInfoBean();
            result.mNetType = snapshot.getNetType();
            result.mNetworkStandard = snapshot.getNetworkStandard();
            result.mSignal = snapshot.getSignal();
            result.mAccessMode = DeviceManager.getNetworkCode(snapshot.getAccessMode());
        } else {
            result = settings.getDeviceManager().getNetStateInfo();
        }
        return result;
    }

    /**
     * Returns true for inactive records of any type and for local TCP connections;
     * collectNetResults then removes these from the shared list without reporting them.
     */
    private boolean shouldSkipSession(ResultRecord session) {
        if (session == null) {
            return false;
        }
        // Inactivity wins over type, so deactivated DNS records and connections are removed the
        // same way.
        if (!session.isActive()) {
            return true;
        }

        //往服务器发送的session,不再上报
        if (session.getType() == 2) {
            // Type 2 records are TcpConnection, so the cast relies on that pairing.
            TcpConnection tcpConnection = (TcpConnection) session;
            return tcpConnection.isLocal();
        }
        return false;
    }

    /**
     * Builds the result for a failed DNS lookup: a URL from UrlResolver, DNS and connect time both
     * set to the lookup time, mapStatus with 659 as its second argument, and all address fields
     * zeroed. It also deactivates the record as a side effect that collectNetResults checks.
     */
    private NetResultBean dnsSessionToResult(HttpRecord httpDnsMsg) {
        if (httpDnsMsg == null || httpDnsMsg.getUrl() == null) {
            return null;
        }
        NetResultBean httpResult = new NetResultBean();
        // UrlResolver gets the domain and lookup start time to choose the reported URL.
        httpResult.mRequestUrl = UrlResolver.getInstance().resolveUrl(httpDnsMsg.getUrl(), httpDnsMsg.getStartTime());
        //dns is equals connect time
        httpResult.mDnsTimeUs = (int) httpDnsMsg.getDnsTime();
        httpResult.mConnectTimeUs = (int) httpDnsMsg.getDnsTime();
        // The raw lookup status goes in as the first argument and 659 as the second.
        httpResult.mErrorId = ErrorCodes.mapStatus(httpDnsMsg.getStatusCode(), 659);

        // The record's header list is taken as the CNAME chain, with its last entry as mLastCName.
        List<String> cnameArray = httpDnsMsg.getHeaders();
        httpResult.mLastCName = cnameArray == null ? null : (cnameArray.isEmpty() ? null : cnameArray.get(cnameArray.size() - 1));
        httpResult.mCNameArray = cnameArray;
        httpResult.mIsWebview = false;
        httpResult.mProtocolType = ProtocolUtil.httpType(httpResult.mRequestUrl);

        //access mode/net type/network standard,signal

        if (httpDnsMsg.getNetState() != null) {
            // The network state captured with the lookup is preferred over the device's current
            // state.
            NetStateInfoBean bean = new NetStateInfoBean();

            bean.mAccessMode = DeviceManager.getNetworkCode(httpDnsMsg.getNetState().getAccessMode());
            bean.mNetType = httpDnsMsg.getNetState().getNetType();
            bean.mNetworkStandard = httpDnsMsg.getNetState().getNetworkStandard();
            bean.mSignal = httpDnsMsg.getNetState().getSignal();

            httpResult.mNetStateInfo = bean;
        } else if (!BackupManager.disabled) {
            httpResult.mNetStateInfo = this.settings.getDeviceManager().getNetStateInfo();
        }


        // The start time is taken from the record only when it is still zero on the new bean.
        if (httpResult.mStartTimeUs == 0) {
            httpResult.mStartTimeUs = httpDnsMsg.getStartTime();
        }
        httpResult.mEndTimeUs = httpDnsMsg.getEndTime();
        // The sub-error id keeps the raw lookup status.
        httpResult.mSubErrorId = httpDnsMsg.getStatusCode();
        httpResult.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        httpResult.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());
        httpResult.mMemberId = DeviceManager.getMemberId();
        httpResult.mKeyValue = DeviceManager.getKeyValue();
        httpResult.mIsBackground = httpDnsMsg.isBackground();

        // No socket was involved, so socket id, local and target fields are all cleared.
        httpResult.mSocketId = 0;
        httpResult.mLocalIpNew = "";
        httpResult.mLocalIp = 0;
        httpResult.mLocalPort = 0;
        httpResult.mTargetIpNew = "";
        httpResult.mTargetIp = 0;
        httpResult.mTargetPort = 0;

        // Deactivation makes the caller remove the record at the end of collection; an active
        // error record would be reported again next time.
        httpDnsMsg.setActive(false);
        if (AgentConfig.getInstance().isDebug()) {
            logger.debug("NetResult {" + "dns error, netId='" + httpResult.mSocketId + "' activityName='" + httpResult.mStartTimeUs + "' endTime='" + httpResult.mEndTimeUs + "' dns='" + httpResult.mDnsTimeUs + "' errId='" + httpResult.mErrorId +
                    "' devState='' }");
        }
        return httpResult;
    }

    /**
     * A base result for a connection, started at the connection start plus the message offset.
     * Returns null when either argument is null.
     */
    private NetResultBean sessionToBaseResult(TcpConnection sessionRecord, ParsedMessage message) {
        if (sessionRecord == null || message == null) {
            return null;
        }
        NetResultBean resultBean = buildBaseResult(sessionRecord);
        // Example: connection start 1,000,000 and message offset 2,500 give 1,002,500.
        resultBean.mStartTimeUs = sessionRecord.getStartTime() + message.getStartOffset();
        return resultBean;

    }

    /**
     * Connection-level result with no request data: socket and timing fields, address and port
     * pairs, error ids from the connection status, and the protocol type. An HTTP/2 stream or
     * WebSocket frame found in the queues can override the error ids.
     */
    private NetResultBean buildBaseResult(TcpConnection sessionRecord) {
        if (sessionRecord == null) {
            return null;
        }
        NetResultBean result = new NetResultBean();
        result.mSocketId = sessionRecord.getSocketId();
        result.mStartTimeUs = sessionRecord.getStartTime();
        result.mEndTimeUs = sessionRecord.getEndTime();

        result.mConnectTimeUs = sessionRecord.getConnectTime();
        result.mSslTimeUs = sessionRecord.getSslTime();

        // With BackupManager disabled, no network state is attached.
        if (!BackupManager.disabled) {
            result.mNetStateInfo = toNetStateInfo(sessionRecord.getNetState());
        }

        result.mTargetIpNew = sessionRecord.getDstAddress();
        result.mTargetIp = ByteUtils.ipToInt(result.mTargetIpNew);
        result.mTargetPort = sessionRecord.getDstPort();

        result.mLocalIpNew = sessionRecord.getSrcAddress();
        result.mLocalIp = ByteUtils.ipToInt(result.mLocalIpNew);
        result.mLocalPort = sessionRecord.getSrcPort();

        // A connection status in 400–599 becomes the sub-error id; otherwise the connection's own
        // sub-error code is used.
        result.mSubErrorId = ((sessionRecord.getStatusCode() >= 400) && (sessionRecord.getStatusCode() < 600)) ? sessionRecord.getStatusCode() : sessionRecord.getSubErrorCode();
        result.mProtocolType = ProtocolUtil.httpType(null);
        // The connection status goes in as the first argument and 652 as the second.
        result.mErrorId = ErrorCodes.mapStatus(sessionRecord.getStatusCode(), 652);
        // Runs after mapStatus, so an error from an HTTP/2 stream or WebSocket frame in the queues
        // replaces the status-based ids.
        applyFrameError(sessionRecord, result);

        // The protocol type is set from the connection kind last and does not depend on any URL.
        if (sessionRecord.isHttp2()) {
            result.mProtocolType = ProtocolUtil.http2Type(null);
        } else if (sessionRecord.isWebSocket()) {
            result.mProtocolType = ProtocolUtil.webSocketType(null);
        }

        result.mMemberId = DeviceManager.getMemberId();
        result.mKeyValue = DeviceManager.getKeyValue();
        return result;
    }

    /**
     * Builds one result from a request and an optional response. Times are the connection start
     * plus message offsets. The response gives wait, download, end time, size, status and headers,
     * and a missing response sets error 642. Returns null without a request. Example: start
     * 1,000,000, request offsets 2,000–5,000 and response offsets 45,000–60,000 give start
     * 1,002,000, response time 40,000 and end 1,060,000.
     */
    private NetResultBean socketSessionToResult(TcpConnection sessionRecord, ParsedMessage requestMessage, ParsedMessage responseMessage) {
        if (sessionRecord == null || requestMessage == null) {
            return null;
        }

        NetResultBean result = new NetResultBean();

        // All message offsets below are relative to this connection start.
        long sessionTimeUs = sessionRecord.getStartTime();
        result.mSocketId = sessionRecord.getSocketId();

        result.mLocalIpNew = sessionRecord.getSrcAddress();
        result.mLocalIp = ByteUtils.ipToInt(result.mLocalIpNew);
        result.mLocalPort = sessionRecord.getSrcPort();

        result.mTargetIpNew = sessionRecord.getDstAddress();
        result.mTargetIp = ByteUtils.ipToInt(result.mTargetIpNew);
        result.mTargetPort = sessionRecord.getDstPort();

        //DNS+WAIT+CONNECT
        result.mDnsTimeUs = sessionRecord.getSeqIndex();
        result.mConnectTimeUs = sessionRecord.getConnectTime();
        result.mSslTimeUs = sessionRecord.getSslTime();

        result.mIsBackground = sessionRecord.isBackground();
        result.mStartTimeUs = sessionTimeUs;
        //request
        result.mStartTimeUs += requestMessage.getStartOffset();
        // The request duration and size come straight from the message.
        result.mRequestTimeUs = requestMessage.getDuration();
        result.mRequestDataSize = requestMessage.getDataLength();
        result.mRequestHeader = requestMessage.getHeader();
        // Only HTTP request messages provide a URL and a header GUID; other message kinds leave
        // the URL unset.
        if (requestMessage instanceof HttpRequest) {
            result.mRequestHeaderGuid = ByteUtils.requestHeaderGuid(result.mRequestHeader);
            HttpRequest request = (HttpRequest) requestMessage;
            String host = request.getUrl();
            // CONNECT requests carry only the authority
            boolean isConnect = "connect".equalsIgnoreCase(request.getMethod());
            // A CONNECT target such as "a.com:443" gets a leading '/', so fillRequestUrl treats it
            // as a path.
            if (isConnect && (!FileUtils.isEmpty(host)) && (!host.startsWith("/")) && (!host.startsWith("http://")) && (!host.startsWith("https://"))) {
                host = "/" + host;
            }
            result.mRequestUrl = host;
        }

        // The type is taken from the current URL before the HTTP/2 and WebSocket overrides.
        result.mProtocolType = ProtocolUtil.httpType(result.mRequestUrl);
        // For HTTP/2 connections the request message is cast to Http2Stream, and a non-blank
        // stream URL replaces the HTTP one.
        if (sessionRecord.isHttp2()) {
            // This cast relies on HTTP/2 connections only queueing Http2Stream requests.
            String url = ((Http2Stream) requestMessage).getUrl();
            if (url != null && url.trim().length() != 0) {
                result.mRequestUrl = url;
            }

            result.mProtocolType = ProtocolUtil.http2Type(result.mRequestUrl);
        } else if (sessionRecord.isWebSocket()) {
            result.mProtocolType = ProtocolUtil.webSocketType(result.mRequestUrl);
        }

        // Network state comes from the request's own snapshot, falling back to the current device
        // state.
        if (!BackupManager.disabled) {
            result.mNetStateInfo = toNetStateInfo(requestMessage.getNetState());
        }

        // Without a response, the result keeps zero response times and sizes, and its error id is
        // 642.
        if (responseMessage != null) {
            //wait
            result.mResponseTimeUs = (int) (responseMessage.getStartOffset() - requestMessage.getEndOffset());

            // A response that carried data in zero time is reported with a 999 µs download instead
            // of 0.
            int duration = responseMessage.getDuration();
            // Example: 1,200 bytes with duration 0 give 999, while 0 bytes with duration 0 give 0.
            result.mDownloadTimeUs = ((responseMessage.getDataLength() != 0) && (duration == 0)) ? 999 : duration;

            // End time is the connection start plus the response end offset.
            result.mEndTimeUs = sessionTimeUs;
            result.mEndTimeUs += responseMessage.getEndOffset();

            //data
            result.mResponseDataSize = responseMessage.getDataLength();

            // The response status is used as both ids before any frame override.
            result.mErrorId = responseMessage.getStatusCode();
            result.mSubErrorId = responseMessage.getStatusCode();

            // An HTTP/2 stream or WebSocket frame response replaces both ids with its mapped error
            // or close code.
            applyMessageError(responseMessage, result);

            result.mResponseHeader = responseMessage.getHeader();
            // MIME type and response GUID exist only for HTTP response messages.
            if (responseMessage instanceof HttpResponseMessage) {
                result.mMimeType = ((HttpResponseMessage) responseMessage).getMimeType();
                result.mResponseHeaderGuid = ByteUtils.responseHeaderGuid(result.mResponseHeader);
            }
        } else {
            // 642 marks a request with no response; closing-connection handling also sets it
            // explicitly.
            result.mErrorId = 642;
        }
        //local dns
        result.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
        result.mDeviceLocalDns = ByteUtils.ipToInt(AgentConfig.getLocalDnsIp());
        result.mIsWebview = false;

        result.mMemberId = DeviceManager.getMemberId();
        result.mKeyValue = DeviceManager.getKeyValue();

        result.mNetworkStandard = NetworkMonitor.getInstance(settings.getContext()).getNetworkSubtypeName();
        return result;
    }

    /**
     * Applies the first HTTP/2 or WebSocket error found, looking through requests and then
     * responses, and returns whether one was found. Later messages are not looked at.
     */
    private boolean applyFrameError(TcpConnection sessionRecord, NetResultBean netResult) {
        if (sessionRecord == null) {
            return false;
        }
        Queue<ParsedMessage> requestQueue = sessionRecord.getRequestQueue();
        // Queue iteration does not remove anything, so pairing later still sees every message.
        if (requestQueue != null && !requestQueue.isEmpty()) {
            for (ParsedMessage message : requestQueue) {
                if (applyMessageError(message, netResult)) {
                    return true;
                }
            }
        }

        // Responses are checked only when no request supplied an error.
        Queue<ParsedMessage> responseQueue = sessionRecord.getResponseQueue();
        if (responseQueue != null && !responseQueue.isEmpty()) {
            for (ParsedMessage message : responseQueue) {
                if (applyMessageError(message, netResult)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets both ids from an HTTP/2 stream error code (type 3) or a WebSocket close code (type 2)
     * and returns true. Any other message leaves the result unchanged and returns false.
     */
    private boolean applyMessageError(ParsedMessage message, NetResultBean netResult) {
        if (message == null) {
            return false;
        }
        byte type = message.getType();
        // Both the type byte and the runtime class must agree before the cast.
        if (type == 3 && message instanceof Http2Stream) {
            int errorCode = ((Http2Stream) message).getErrorCode();
            netResult.mErrorId = ErrorCodes.mapH2Code(errorCode);
            netResult.mSubErrorId = errorCode;
            return true;
        }
        // The close code becomes the sub-error id, and its mapped value the error id.
        if (type == 2 && message instanceof WebSocketFrame) {
            int closeCode = ((WebSocketFrame) message).getCloseCode();
            netResult.mErrorId = ErrorCodes.mapCloseCode(closeCode);
            netResult.mSubErrorId = closeCode;
            return true;
        }
        return false;
    }

    private boolean isErrorStatus(int errId) {
        if (errId > 0) {
            switch (errId) {
                default:
                    break;
            }
        }
        return false;
    }
}
