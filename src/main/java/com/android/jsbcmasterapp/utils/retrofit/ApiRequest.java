/*
 * Wraps one Retrofit client for the app's HTTP calls; it is reached through the getInstace
 * singleton and configured once by init, which builds the OkHttp client, the base URL and the
 * ApiService proxy. GET and JSON POST requests first go through TokenUtils.checkExpireAndRequest,
 * are signed by getUrl through AntiTheftUtils when marked public, and carry a Bearer token. A 401
 * triggers one token refresh and one retry. MyCallBack turns each Retrofit result into an
 * OnResponeListener call. When the server reports an expired signature timestamp, MyCallBack
 * stores the clock offset in timeStampExtra and resends the request once, re-signed by resign.
 */
package com.android.jsbcmasterapp.utils.retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.jsbcmasterapp.utils.AppReportUtils;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.ModuleConfig;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.retrofit.config.SSLSocketClient;
import com.android.jsbcmasterapp.utils.retrofit.token.TokenUtils;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@Instrumented
public class ApiRequest {
    private ApiService service;
    private Retrofit retrofit;
    private Context context;
    /**
     * Seconds added to the device clock to match the server, shared by every request and updated
     * from response headers in MyCallBack; 0 until the server first reports an expired timestamp.
     */
    public static int timeStampExtra;

    /**
     * Holder class: the JVM creates the instance once, on the first getInstace call, without
     * explicit locking.
     */
    private final static class ApiRequestInstance{
        private final static ApiRequest instance = new ApiRequest();
    }

    public static ApiRequest getInstace(){
        return ApiRequestInstance.instance;
    }

    /**
     * Must run before any request: requestGetCall and requestPostJsonCall do nothing while service
     * is null, and upload later reads its token through the context stored here.
     */
    public void init(final Context context, String baseUrl){
        this.context = context;
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        //ok 拦截器
        try {
            // Hands the builder to the doraemonkit module through AppReportUtils so it can add its
            // own interceptor; any exception, including one from that module missing in
            // ModuleConfig, is printed and client setup continues.
            AppReportUtils.modelInit(context, ModuleConfig.modulesMap.get("doraemonkit").modelName,"initInterceptor",new Class[]{OkHttpClient.Builder.class},new Object[]{okHttpClient});
        } catch (Exception e) {
            e.printStackTrace();
        }
        okHttpClient.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context), SSLSocketClient.getTrustManager()).hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        //设置请求头
        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                request = request.newBuilder()
                        .addHeader("client", "android")
                        .addHeader("App-Version", obtainCurrentVersion(context))
                        .build();
                return chain.proceed(request);
            }
        });
        //设置超时时间
        okHttpClient.connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L,  TimeUnit.SECONDS);
        //创建Retrofit工厂
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient.build())
                .build();
        //retrofit创建API接口实例方法
        service = retrofit.create(ApiService.class);
    }

    /**
     * Returns the installed versionName, or null when context is null or the package can't be
     * found.
     */
    public static String obtainCurrentVersion(Context context){
        if (null != context) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //加密接口
    private String getUrl(String url, JSONObject params, boolean ispublic){
        // Public requests are signed with the current timeStampExtra, with params included in the
        // signature for POSTs; non-public URLs go out unchanged.
        if(ispublic){
            return params == null ? AntiTheftUtils.transform(url,timeStampExtra) : AntiTheftUtils.transform(url,params,timeStampExtra);
        }else {
            return url;
        }
    }

    //重发时以新的时间差重新签名
    private Call<String> resign(Call<String> call) {
        // Without a sign query parameter the request was never signed, so an unchanged copy is
        // sent.
        Request request = call.request();
        if (request.url().queryParameter("sign") == null) return call.clone();
        // The old timestamp and sign are stripped and the base URL prefix is cut off, because the
        // service methods resolve their argument against the base URL again; for example, base
        // plus news/list?a=1&timestamp=t&sign=s becomes news/list?a=1.
        String url = request.url().newBuilder().removeAllQueryParameters("timestamp").removeAllQueryParameters("sign").build().toString();
        url = url.startsWith(retrofit.baseUrl().toString()) ? url.substring(retrofit.baseUrl().toString().length()) : url;
        // A request without a body is rebuilt as a GET that keeps its original Authorization
        // header.
        if (request.body() == null) return service.getCall(AntiTheftUtils.transform(url, timeStampExtra), request.header("Authorization"));
        okio.Buffer body = new okio.Buffer();
        // The body is copied into a buffer so its UTF-8 text can go into the new signature, while
        // the same RequestBody object is sent again; if copying fails, an unchanged copy of the
        // old call is used.
        try { request.body().writeTo(body); } catch (IOException e) { return call.clone(); }
        return service.postJsonCall(AntiTheftUtils.transformBody(url, body.readUtf8(), timeStampExtra), request.body(), request.header("Authorization"));
    }

    //获取token
    private String getToken(Context context) {
        Utils.obtainData(context, "token", "");
        // Returns Bearer followed by the value stored under token, read with an empty-string
        // default.
        return "Bearer " + Utils.obtainData(context, "token", "");
    }

    public void getCall(final Context context, final String url, final OnResponeListener listener) {
        getCall(context, url, true, listener);
    }

    public void getCall(final Context context, final String url, final boolean ispublic, final OnResponeListener listener) {
        getCall(context, url, ispublic, true, listener);
    }

    /**
     * The request waits until TokenUtils reports back, by onResult or by an Observer update, and
     * then goes out whatever resultCode says.
     */
    public void getCall(final Context context, final String url, final boolean ispublic,final boolean registered, final OnResponeListener listener) {
        TokenUtils.getInstance().checkExpireAndRequest(context, registered, new TokenUtils.OnTokenListener() {
            @Override
            public void onResult(int resultCode, String resultMsg, Object object) {
                requestGetCall(context, url, ispublic, new OnResponeListener() {
                    @Override
                    public void onSuccess(int responseCode, String result) {
                        listener.onSuccess(responseCode, result);
                    }

                    @Override
                    public void onFailure(int requestCode, String errorMsg) {
                        // A 401 refreshes the token and retries once with the caller's listener,
                        // so a second 401 reaches the caller's onFailure instead of looping.
                        if (401 == requestCode) {
                            TokenUtils.getInstance().reGetToken(context, new TokenUtils.OnTokenListener() {
                                @Override
                                public void onResult(int resultCode, String resultMsg, Object object) {
                                    requestGetCall(context, url, ispublic, listener);
                                }

                                @Override
                                public void update(Observable o, Object arg) {
                                    onResult(0, null, null);
                                }
                            });
                        } else {
                            listener.onFailure(requestCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void update(Observable o, Object arg) {
                onResult(0, null, null);
            }
        });

    }

    /**
     * Builds the URL, signed when ispublic is set, adds the stored token and enqueues the call
     * asynchronously; the instrumented enqueue is used whenever call is non-null.
     */
    private void requestGetCall(Context context, String url, boolean ispublic, OnResponeListener listener) {
        if (null != service) {
            //执行请求
            Call<String> call = service.getCall(getUrl(url, null, ispublic), getToken(context));
            MyCallBack myCallBack = new MyCallBack(url, listener);
            if(!(call instanceof Call)){
                call.enqueue(myCallBack);
            }else {
                OkHttpInstrumentation.enqueue(call,myCallBack);
            }
        }
    }

    public void postJsonCall(Context context, final String url, final JSONObject params, final boolean ispublic, final OnResponeListener listener) {
        postJsonCall(context, url, params, ispublic, true, null, listener);
    }

    /**
     * When JsonUtils.checkStringIsNull(token) is true, the given token replaces the stored one for
     * this request and its retry.
     */
    public void postJsonCall(final Context context,final  String url, final JSONObject params, final boolean ispublic, boolean registered,String token, final OnResponeListener listener) {
        TokenUtils.getInstance().checkExpireAndRequest(context, registered, new TokenUtils.OnTokenListener() {
            @Override
            public void onResult(int resultCode, String resultMsg, Object object) {
                requestPostJsonCall(context, url, params, ispublic, token, new OnResponeListener() {
                    @Override
                    public void onSuccess(int responseCode, String response) {
                        listener.onSuccess(responseCode, response);
                    }
                    @Override
                    public void onFailure(int requestCode, String errorMsg) {
                        if (401 == requestCode) {
                            TokenUtils.getInstance().reGetToken(context, new TokenUtils.OnTokenListener() {
                                @Override
                                public void onResult(int resultCode, String resultMsg, Object object) {
                                    requestPostJsonCall(context, url, params, ispublic, token, listener);
                                }

                                @Override
                                public void update(Observable o, Object arg) {
                                    onResult(0, null, null);
                                }
                            });
                        } else {
                            listener.onFailure(requestCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void update(Observable o, Object arg) {
                // Removes this listener from TokenUtils' observers before sending, so a further
                // notification does not post the body again.
                TokenUtils.getInstance().deleteObserver(this);
                onResult(0, null, null);
            }
        });
    }

    public void requestPostJsonCall(Context context, String url, JSONObject params, boolean ispublic, String token, OnResponeListener listener) {
        if (null != service) {
            MediaType parse = MediaType.parse("application/json;charset=utf-8");
            // The body is the JSON text of params, and the same params feed the signature in
            // getUrl.
            RequestBody requestBody = RequestBody.create(parse, params instanceof JSONObject? JSONObjectInstrumentation.toString(params) : params.toString());
            Call<String> call = service.postJsonCall(getUrl(url, params, ispublic), requestBody, JsonUtils.checkStringIsNull(token) ? "Bearer " + token : getToken(context));
            // The callback's label joins the URL and the body text with four asterisks.
            MyCallBack myCallBack = new MyCallBack(url+"****"+(params instanceof JSONObject ? JSONObjectInstrumentation.toString(params) : params.toString()), listener);
            if(!(call instanceof Call)){
                call.enqueue(myCallBack);
            }else {
                OkHttpInstrumentation.enqueue(call,myCallBack);
            }
        }
    }

    /**
     * Sends the file at imgPath as a multipart part named file with the stored Bearer token; it
     * skips the token check, the 401 retry and URL signing used by GET and POST.
     */
    public void upload(String url, String imgPath, OnResponeListener listener) {
        //构建body
        File file = new File(imgPath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        //执行请求
        Call<String> call = service.upload(url, body, getToken(context));
        MyCallBack myCallBack = new MyCallBack(url, listener);
        if(!(call instanceof Call)){
            call.enqueue(myCallBack);
        }else {
            OkHttpInstrumentation.enqueue(call,myCallBack);
        }
    }

    public void upload(String url, File file, OnResponeListener listener) {
        //构建body
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        //执行请求
        Call<String> call = service.upload(url, body, getToken(context));
        MyCallBack myCallBack = new MyCallBack(url, listener);
        if(!(call instanceof Call)){
            call.enqueue(myCallBack);
        }else {
            OkHttpInstrumentation.enqueue(call,myCallBack);
        }
    }

    /**
     * Callers get code 0 for HTTP 200, the HTTP code for other responses and -1 for a transport
     * failure, all through onSuccess; onFailure is used only for 401.
     */
    public interface OnResponeListener {
        void onSuccess(int responseCode, String response);
        void onFailure(int requestCode, String errorMsg);
    }

    @Instrumented
    private class MyCallBack implements Callback<String> {
        String url;
        OnResponeListener listener;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }
        /**
         * Counts resends for this callback; the timestamp check runs only while it is 0, so a
         * request is re-signed at most once.
         */
        private int requestTime;
        @Override
        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
            if(requestTime == 0){
                Headers headers = response.raw().headers();
                if(headers != null && headers.size() > 0){
                    String xCheckSignTimestampExpired = null;
                    int xCheckSignTimestamp = 0;
                    // Header names are compared lower-cased, so any capitalisation the server uses
                    // matches.
                    for(int i = 0; i < headers.size() ;i++){
                        String key = headers.name(i);
                        if(JsonUtils.checkStringIsNull(key)){
                            if(key.toLowerCase().equals("x-checksigntimestampexpired")){
                                xCheckSignTimestampExpired = headers.get(key);
                            }
                            if(key.toLowerCase().equals("x-checksigntimestamp")){
                                xCheckSignTimestamp = Integer.parseInt(headers.get(key));
                            }
                        }
                    }
                    if("1".equals(xCheckSignTimestampExpired)){
                        requestTime += 1;
                        // The offset is server seconds minus device seconds: a server value of
                        // 5000 against a device time of 4970 s gives 30, and every later signature
                        // uses it.
                        timeStampExtra = xCheckSignTimestamp - (int) (System.currentTimeMillis() / 1000);
                        Call<String> call_new = resign(call);
                        if(!(call_new instanceof Call)){
                            // The same callback is reused with requestTime now 1, so the resent
                            // call's response goes to the listener even if it reports expiry
                            // again.
                            call_new.enqueue(MyCallBack.this);
                        }else {
                            OkHttpInstrumentation.enqueue(call_new,MyCallBack.this);
                        }
                        return;
                    }
                }
            }
            int code = response.code();
            if(listener != null){
                if (401 == code) {
                    // Retrofit's body() is null for non-2xx responses, so onFailure on 401 and
                    // onSuccess for other error codes receive null text.
                    listener.onFailure(code,response.body());
                }else {
                    listener.onSuccess(200 == code ? 0 : code, response.body());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (null != listener) {
                // Transport errors are reported through onSuccess with code -1 and null content,
                // not through onFailure.
                listener.onSuccess(-1,null);
            }
        }
    }

}
