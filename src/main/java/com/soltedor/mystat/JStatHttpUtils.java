package com.soltedor.mystat;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Instrumented
public class JStatHttpUtils {

    /**
     * Static switch read by showLog. JStatService.showLog sets it for every instance.
     */
    public static boolean isShowLog = false;

    /**
     * Returns only the first line of the body, and only on HTTP 200. Any other status or an
     * exception gives null.
     */
    public String httpGetRequest(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            conn.setRequestMethod("GET");
            int resCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == resCode) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String instr = br.readLine();
                br.close();
                return instr;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }


    /**
     * Each key's toString becomes a JSON key. A key whose put throws is skipped and the rest are
     * still sent.
     */
    public String httpPostJsonRequest(String url, Map params, boolean isUseResponce) {
        Iterator iterator = params.keySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()) {
            String param = iterator.next().toString();
            try {
                jsonObject.put(param, params.get(param));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return httpPostJsonRequest(url, jsonObject, isUseResponce);
    }


    public String httpPostJsonRequest(String url, JSONObject param, boolean isUseResponce) {
        return httpPostJsonRequest(url, JSONObjectInstrumentation.toString(param), isUseResponce);
    }


    /**
     * Returns "200" on HTTP 200 when the body is not wanted, or the first body line when it is.
     * Any other status or an exception gives "-1". Callers compare the result with "200".
     */
    public String httpPostJsonRequest(String url, String param, boolean isUseResponce) {
        HttpURLConnection conn = null;
        try {
            showLog("httpPostJsonRequest_param:" + param);
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            // Redirects are not followed, so a 3xx status ends in "-1".
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The body must be written before getResponseCode, which sends the request and reads
            // the status.
            OutputStream os = conn.getOutputStream();
            os.write(param.getBytes(Charset.forName("utf-8")));
            os.close();

            int resCode = conn.getResponseCode();
            showLog("httpPostJsonRequest:" + url + "********" + resCode);
            if (HttpURLConnection.HTTP_OK == resCode) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String instr = br.readLine();
                br.close();
                showLog("httpPostJsonRequest:" + url + "********" + instr);
                if(!isUseResponce){
                    return "200";
                }else{
                    return instr;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return "-1";
    }


    private void showLog(String log) {
        if (isShowLog)
            System.out.println(log);
    }

    /**
     * Form-encoded body. The return rules are the same as httpGetRequest.
     */
    public String httpPostRequest(String url, Map params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(getParams(params).getBytes());
            os.close();
            int resCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == resCode) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String instr = br.readLine();
                br.close();
                return instr;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Joins the entries as "&k=v" and drops the leading "&", e.g. {a=1, b=2} gives "a=1&b=2" in
     * map iteration order. Values are URL-encoded as UTF-8. An empty map makes substring(1)
     * throw, which httpPostRequest catches and turns into null.
     */
    private static String getParams(Map<String, Object> params) throws Exception {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> kv : params.entrySet()) {
            sb.append("&").append(kv.getKey()).append("=").append(URLEncoder.encode(String.valueOf(kv.getValue()), "UTF-8"));
        }
        return sb.toString().substring(1);
    }

}
