/*
 * Sends collected crash records to the configured config URL as one JSON document. uploadCrashLogs
 * reads a saved request header from preferences and fills a fixed JSON template with that header
 * and the given crash beans. It then hands the serialized string to a new background thread. That
 * thread runs postData, which POSTs the body, gzip-compressed when enabled, and empties the stored
 * crash preferences on a 2xx answer. A non-2xx code or any exception goes through retryPost, which
 * sleeps and calls postData again, with retryCount as the shared state that caps retries per
 * instance.
 */
package com.welvilio.agent.android.comm.upload;

import android.content.Context;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.welvilio.agent.android.util.GzipUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.google.gson.Gson;
import org.json.JSONArray;
import org.json.JSONObject;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CrashUploader {
    /**
     * Read only by hasSslHost: both fields must be non-null for the hostname verifier to check
     * against host instead of the requested hostname.
     */
    private X509Certificate certificate;
    private String host;
    private Logger logger = null;
    private Context context;

    /**
     * Counts retries made by retryPost. Nothing in this class resets it, so once five retries have
     * happened over this instance's life, later failures are only logged.
     */
    private int retryCount = 0;

    @SuppressWarnings("SpellCheckingInspection")
    public CrashUploader(Context context,Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Builds the payload on the caller's thread and returns as soon as the sender thread starts,
     * so the caller never learns whether the upload succeeded. Any exception while building, such
     * as an unparsable header, is logged below and no thread is started.
     */
    public void uploadCrashLogs(List<CrashLogBean> crashLogs) {
        try {
            String headerBeanJson = PreferenceUtils.getString(context, "CrashRequestHead", "crashHead");

            if (AgentConfig.getConfig().isDebugEnabled()) {
                logger.debug("upload self crash Config headerBean: \n" + headerBeanJson);
            }
            SDKProtoHeaderBean header = new Gson().fromJson(headerBeanJson, SDKProtoHeaderBean.class);


            // A fixed sample crash entry placed in the template's "ci" array. Its content is not
            // sent, because "ci" is replaced by the real crash list further down.
            String crashItem = "{" +
                    "\"amo\":3," +
                    "\"av\":\"1.0(1)\"," +
                    "\"cb\":\"Caused by: java.lang.ArrayIndexOutOfBoundsException:length=3; index=3\"," +
                    "\"cg\":\"8e98cd14-50e0-426d-987b-005ed4040cbc\"," +
                    "\"st\":1539330843428000," +
                    "\"as\":\"1000000@Launcher\"," +
                    "\"ds\":{" +
                    "    \"ac\":1.1," +
                    "    \"ame\":33.719727," +
                    "    \"sab\":100," +
                    "    \"ib\":false," +
                    "    \"igo\":false," +
                    "    \"gla\":0.0," +
                    "    \"glo\":0.0," +
                    "    \"mi\":\"\"," +
                    "    \"ot\":1," +
                    "    \"io\":true," +
                    "    \"sa\":1729.7695," +
                    "    \"sc\":1.1," +
                    "    \"sas\":41980.445" +
                    "}," +
                    "\"ed\":\"Caused by: java.lang.ArrayIndexOutOfBoundsException:length=3; index=3\\r\\nat com.welvilio.c.b.onReceive(Unknown Source:84)\\r\\nat android.app.LoadedApk$ReceiverDispatcher$Args.lambda$-android_app_LoadedApk$ReceiverDispatcher$Args_57741(LoadedApk.java:1423)\\r\\nat android.app.-$Lambda$FilBqgnXJrN9Mgyks1XHeAxzSTk.$m$0(Unknown Source:4)\\r\\nat android.app.-$Lambda$FilBqgnXJrN9Mgyks1XHeAxzSTk.run(Unknown Source:0)\\r\\nat android.os.Handler.handleCallback(Handler.java:808)\\r\\nat android.os.Handler.dispatchMessage(Handler.java:101)\\r\\nat android.os.Looper.loop(Looper.java:166)\\r\\nat android.app.ActivityThread.main(ActivityThread.java:7425)\\r\\nat java.lang.reflect.Method.invoke(Native Method)\\r\\nat com.android.internal.os.Zygote$MethodAndArgsCaller.run(Zygote.java:245)\\r\\nat com.android.internal.os.ZygoteInit.main(ZygoteInit.java:921)\\r\\n\"," +
                    "\"en\":\"ArrayIndexOutOfBoundsException\"," +
                    "\"lav\":\"1.0(1)\"," +
                    "\"sv\":\"3.0.1.0\"," +
                    "\"ti\":1," +
                    "\"tn\":\"main\"" +
                    "}";
            // Template for the whole request body. The "cr" object's "ds", "r", "emt" and "nsi"
            // values are sent exactly as written here, while "ci" and "h" are overwritten before
            // sending.
            String cr = "{" +
                    "\"cr\":{" +
                    "    \"ci\":[" + crashItem + "]," +
                    "    \"ds\":{" +
                    "        \"ac\":1.1," +
                    "        \"ame\":17.55664," +
                    "        \"sab\":0," +
                    "        \"ib\":false," +
                    "        \"igo\":false," +
                    "        \"gla\":0.0," +
                    "        \"glo\":0.0," +
                    "        \"mi\":\"\"," +
                    "        \"ot\":1," +
                    "        \"io\":true," +
                    "        \"sa\":1704.4219," +
                    "        \"sc\":1.1," +
                    "        \"sas\":41915.953" +
                    "    }," +
                    "    \"r\":false," +
                    "    \"emt\":1539330843651," +
                    "    \"nsi\":{" +
                    "        \"am\":3," +
                    "        \"nt\":-1," +
                    "        \"s\":0" +
                    "    }" +
                    "}," +
                    "\"h\":{" +
                    "    \"ai\":\"c6cb9d75-0c0f-4633-9c4a-a784e76adb11\"," +
                    "    \"di\":{" +
                    "        \"dia\":[\"864913031268989\",\"A000007612D4E7\",\"SJE5T17317016077\",\"063089e134a8d929\"]," +
                    "        \"an\":\"com.example.sample.mytest\"," +
                    "        \"av\":\"1.0(1)\"," +
                    "        \"bn\":\"HUAWEI\"," +
                    "        \"pi\":\"\"," +
                    "        \"ch\":\"\"," +
                    "        \"ci\":\"\"," +
                    "        \"cm\":\"0\"," +
                    "        \"di\":\"864913031175150\"," +
                    "        \"ds\":\"1080*1920\"," +
                    "        \"ir\":false," +
                    "        \"l\":\"\"," +
                    "        \"m\":\"VTR-AL00\"," +
                    "        \"ov\":\"8.0.0\"," +
                    "        \"tm\":3719.74" +
                    "    }," +
                    "    \"dip\":0," +
                    "    \"sv\":\"3.0.1.0\"" +
                    "}" +
                    "}";

            JSONObject body = new JSONObject(cr);
            // crInfo is a reference into body, so the later put on it changes what body serializes
            // to.
            JSONObject crInfo = body.getJSONObject("cr");

            // Round-trips the header bean through Gson and org.json so it is inserted as a nested
            // object rather than as a quoted string.
            JSONObject headJson = new JSONObject(new Gson().toJson(header));
            body.put("h", headJson);
            // Each CrashLogBean is converted the same way, keeping list order. An empty list sends
            // an empty "ci" array, and a null list throws into the catch.
            JSONArray crashInfos = new JSONArray();
            for (CrashLogBean item : crashLogs) {
                String itemBeanStr = new Gson().toJson(item);
                JSONObject itemObj = new JSONObject(itemBeanStr);
                crashInfos.put(itemObj);
            }
            crInfo.put("ci", crashInfos);
            // Serialized once here so the thread captures a finished string; final is needed for
            // capture by the anonymous class.
            final String crashLogUploadPayload = body.toString();
            // A new thread per call, so two calls run postData concurrently and share retryCount.
            Thread crashLogUploadThread = new Thread(){
                @Override
                public void run() {
                    postData(crashLogUploadPayload);
                }
            };
            crashLogUploadThread.start();
        } catch (Exception e) {
            logger.error("Upload crash info Exception: ",e);
        }

    }

    /**
     * Installed only on HTTPS connections. With both certificate and host set, it checks the
     * session against host instead of the requested name. Otherwise it rejects a null peer host or
     * one containing the fixed marker string, and then applies the platform's default check to the
     * requested hostname.
     */
    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            boolean isFakeCert = false;
            if (hasSslHost()) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
            } else {
                String peerHost = sslSession.getPeerHost();
                if (peerHost != null) {
                    LoggerFactory.getLogger().info("peerHost : " + peerHost);
                }
                isFakeCert = peerHost != null && peerHost.contains("317844B0CDB0A832");
                // the certificate must still match the requested host
                return peerHost != null && !isFakeCert
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        }
    };

    /**
     * Performs one blocking POST and reports its outcome only through logs, the cleared crash
     * store or a retry. Both the non-2xx branch and the catch call retryPost, which calls back
     * here, so retries nest on the same thread's stack.
     */
    private void postData(String json) {
        InputStream is = null;
        OutputStream out = null;
        URLConnection con = null;
        String url = AgentConfig.getConfig().getConfigUrl();
        boolean http = url.startsWith("http://");
        try {
            URL configUrl = new URL(url);
            if (AgentConfig.getConfig().isDebugEnabled()) {
                logger.info("config url：" + url);
            }
            con = configUrl.openConnection();


            if (http) {
                ((HttpURLConnection) con).setRequestMethod("POST");
            } else {
                ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
                ((HttpsURLConnection) con).setRequestMethod("POST");
            }


            // getBytes uses the platform default charset, while the Content-Type header declares
            // UTF-8.
            byte[] entity = json.getBytes();
            // The gzip flag sets custom Br-* headers rather than the standard Content-Encoding.
            // readResponse looks for the same Br-Content-Encoding header on the reply.
            if (AgentConfig.getConfig().isGzipEnabled()) {
                entity = GzipUtils.compress(entity);
                con.setRequestProperty("Br-Accept-Encoding", "gzip");
                con.setRequestProperty("Br-Content-Encoding", "gzip");
            }
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Host", configUrl.getHost());
            // Each timeout is ten seconds, so one attempt can block for roughly twenty seconds,
            // connect plus read, before failing into a retry.
            con.setReadTimeout(10 * 1000);
            con.setConnectTimeout(10 * 1000);
            con.setRequestProperty("ProtoType", "json");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            if (AgentConfig.getConfig().isDebugEnabled()) {
                logger.debug("upload info：" + json);
            }
            if (entity != null) {
                out = con.getOutputStream();
                out.write(entity);
                out.flush();
            }

            int responseCode = -1;
            if (http) {
                responseCode = ((HttpURLConnection) con).getResponseCode();
            } else {
                responseCode = ((HttpsURLConnection) con).getResponseCode();
            }
            // Only 2xx counts as success. For example, 204 clears the store, while 304 or 500 go
            // to retryPost.
            if (responseCode >= 200 && responseCode < 300) {
                is = con.getInputStream();
                String response = readResponse(con, is);
                // Clears every entry in WelvilioCrashStore, not only the crashes in this payload;
                // apply lets the write finish in the background.
                context.getSharedPreferences("WelvilioCrashStore", Context.MODE_PRIVATE).edit().clear().apply();
                if (AgentConfig.getConfig().isDebugEnabled()) {
                    logger.debug("config success,and delete crashes catch. response code:" + response);
                }
            } else {
                if (AgentConfig.getConfig().isDebugEnabled()) {
                    logger.warn("service fail，retry config " + retryCount + " times. response code：" + responseCode);
                }
                retryPost(json);
            }

        } catch (Exception e) {
            logger.error("network fail，retry config " + retryCount + " times. throw the exception: ",e);
            retryPost(json);
        } finally {
            // Cleanup errors are swallowed so they cannot replace the outcome. This block runs
            // only after any nested retry has returned, so each earlier connection stays open
            // until the retry chain unwinds.
            try {
                if (null != is) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
                if (null != con) {
                    if (http) {
                        ((HttpURLConnection) con).disconnect();
                    } else {
                        ((HttpsURLConnection) con).disconnect();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Waits ten seconds and tries again. Because the counter starts at 0 and is checked before
     * incrementing, there are at most five retries after the first attempt. The count increases
     * before the sleep, so an interrupt still uses up a retry and ends the chain without posting.
     */
    private void retryPost(String json) {
        if (retryCount < 5) {
            retryCount++;
            try {
                Thread.sleep(10 * 1000);
                postData(json);
            } catch (InterruptedException e1) {
            }
        }
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks, and a mid-stream IOException keeps the
     * bytes read so far. If Br-Content-Encoding is exactly "gzip", the bytes are decompressed; if
     * that fails, the raw bytes are returned. The string is built with the default charset, and
     * null inputs give "".
     */
    private String readResponse(URLConnection con, InputStream is) {
        if (con == null || is == null) {
            return "";
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int length;
        try {
            while ((length = is.read(buff)) != -1) {
                bao.write(buff, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] reply = bao.toByteArray();
        if (reply != null) {
            String responseEncoding = con.getHeaderField("Br-Content-Encoding");
            if (responseEncoding != null && responseEncoding.equals("gzip")) {
                try {
                    reply = GzipUtils.decompress(reply);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("decompress gzip exeption:" , e);
                }
            }
        }

        return new String(reply);
    }

    /**
     * True only when both certificate and host are non-null; this selects the verifier's
     * host-based branch.
     */
    private boolean hasSslHost() {
        return certificate != null && host != null;
    }
}
