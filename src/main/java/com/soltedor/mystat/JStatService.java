package com.soltedor.mystat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.soltedor.mystat.listener.ActivityLifecycleCallbacksAdapter;
import com.soltedor.mystat.model.CompetitorBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scoring behaviours are posted at once. All others are stored in StatDB and flushed by the
 * handler every upload_time ms.
 */
@Instrumented
public class JStatService {

    /**
     * Server seconds minus device seconds, added to device time for "dct". Example: server 1000,
     * device 990 gives 10.
     */
    private static int timeStampExtra;//时间戳差值
    private static int upload_time;//上报时间
    private static List<CompetitorBean> competitorList;
    private static String collectSessionId;//返回的id
    private static List<String> scoreBehaviours;//上报的类型


    private static final int MSG_UPLOAD_BEHAVIOUR = 100;
    /**
     * The handler reposts itself after each flush, so uploads repeat for as long as the process
     * lives.
     */
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_UPLOAD_BEHAVIOUR){
                uploadBehaviors();
                // upload_time is read at each repost, so a changed value applies from the next
                // cycle.
                handler.sendEmptyMessageDelayed(MSG_UPLOAD_BEHAVIOUR,upload_time);
            }
            super.handleMessage(msg);
        }
    };

    public static void showLog(boolean show) {
        JStatHttpUtils.isShowLog = show;
    }


    public static void init(Context context, String appid, String appsecret) {
        // The first non-empty appid wins. Later calls return here, so the callbacks and the
        // database are set up only once.
        if (TextUtils.isEmpty(appid)) return;
        if (!TextUtils.isEmpty(StatAntiTheftUtils.appID)) return;
        StatAntiTheftUtils.appID = appid;
        StatAntiTheftUtils.appSecret = appsecret;

        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
            }

            // Time from the last pause to this resume. For behaviour 11 with a stored row, it is
            // written as seconds into that row's t_time.
            @Override
            public void onActivityResumed(Activity activity) {

                endTime = System.currentTimeMillis();

                if (userBehavior != -1) {
                    if (userBehavior == 11 && t_id != null) {
                        userBehavior = -1;
                        // Integer division truncates, e.g. 12500 ms gives 12.
                        statDB.updateStat(t_id, (int) ((endTime - startTime) / 1000));
                        t_id = null;
                        startTime = 0;
                        endTime = 0;
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Any activity's pause restarts the clock.
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                super.onActivitySaveInstanceState(activity, outState);
            }
        });
        // statDB must exist before saveBehaviors stores rows or the handler queries them.
        statDB = new StatDB(application);
        // onCreate is called directly so that the db field is set. The table is created only if it
        // does not exist.
        statDB.onCreate(application.openOrCreateDatabase(StatDB.STAT_DB_NAME, Context.MODE_PRIVATE, null));
        initConfig(context);
    }

    /**
     * Network work runs on its own thread. The flush cycle starts only after the settings response
     * has been parsed.
     */
    private static void initConfig(final Context context) {
        new Thread() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = StatUtils.getBaseInfo(context, StatAntiTheftUtils.appID);
                    JStatHttpUtils httpUtils = new JStatHttpUtils();
                    String url = StatAntiTheftUtils.transform("https://stats.example/api/Collect/GetCollectSetting", jsonObject, 0);
                    String result = httpUtils.httpPostJsonRequest(url, jsonObject, true);
                    // A failed request returns "-1", which is not a JSON object. This throws into
                    // the catch, so no flush cycle is scheduled and collectSessionId stays null.
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    timeStampExtra = StatJsonUtils.validIntIsNull(data, "timestamp") - (int) (System.currentTimeMillis() / 1000);

                    collectSessionId = StatJsonUtils.validStringIsNull(data, "collectSessionId");
                    // The first flush is scheduled with upload_time's value at this point. Later
                    // cycles use 20000 ms.
                    handler.sendEmptyMessageDelayed(MSG_UPLOAD_BEHAVIOUR,upload_time);
                    upload_time = 20000;
                    String temp_competitors = StatJsonUtils.validStringIsNull(data, "competitors");
                    if (StatJsonUtils.checkStringIsNull(temp_competitors)) {
                        JSONArray array = new JSONArray(temp_competitors);
                        competitorList = new ArrayList<CompetitorBean>();
                        JSONArray competitors = new JSONArray();
                        JSONObject temp;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            String dgi = StatJsonUtils.validStringIsNull(item, "globalId");
                            String appUrl = StatJsonUtils.validStringIsNull(item, "appUrl");
                            boolean dii = StatUtils.checkAppInstalled(context,appUrl);
                            temp = new JSONObject();
                            temp.put("dgi", dgi);
                            temp.put("dii", dii?1:0);
                            competitors.put(temp);
                            competitorList.add(new CompetitorBean(dgi, appUrl, dii));
                        }
                        if (competitorList != null && !competitorList.isEmpty()) {
                            uploadCompetitors(context, competitors);
                        }
                    }
                    String temp_scoreBehaviour = StatJsonUtils.validStringIsNull(data, "scoreBehaviour");

                    // Codes are kept as strings so they can be matched against the toString of the
                    // caller's userBehavior value.
                    if(StatJsonUtils.checkStringIsNull(temp_scoreBehaviour)){
                        scoreBehaviours = new ArrayList<>();
                        JSONArray array = new JSONArray(temp_scoreBehaviour);
                        for(int i=0;i<array.length();i++){
                            scoreBehaviours.add(String.valueOf(array.getInt(i)));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 竟品上报
     */
    private static void uploadCompetitors(final Context context, JSONArray competitors) {
        try {
            JSONObject params = new JSONObject();
            JSONObject dd = new JSONObject();
            dd.put("da", StatAntiTheftUtils.appID);//App 标识码
            dd.put("di", NetTools.getInstance().getIPAddress(context));//用户IP
            dd.put("dn", NetTools.getCurrentNetworkType(context));//用户网络状态
            dd.put("dct", (int) (System.currentTimeMillis() / 1000) + timeStampExtra);//记录时间戳(秒:后台时间戳)
            double[] latlng = LocationUtils.getInstance().getLocations(context);
            if (latlng != null && latlng.length == 2) {
                dd.put("dlo", latlng[0]);//用户地理信息-经度(没拿到时为空)
                dd.put("dla", latlng[1]);//用户地理信息-纬度(没拿到时为空)
            }
            dd.put("du", "");//用户URL(无并置为空)
            dd.put("dcs", collectSessionId);//回话ID
            params.put("dd", dd);
            params.put("d", competitors);
            // Same device block as saveBehaviors, but with an empty "du" and the competitor array
            // as "d".
            String url = StatAntiTheftUtils.transform("https://stats.example/2.gif", params, 0);
            JStatHttpUtils utils = new JStatHttpUtils();
            utils.httpPostJsonRequest(url, params, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty string does not match. A null input becomes "null" and does not match.
     */
    public static boolean validNum(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(str + "");
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Time of the last accepted saveBehaviors call, used as a one-second throttle.
     */
    static long systemTimeStamp;
    /**
     * Last numeric behaviour code. -1 means none is pending for the resume timer.
     */
    private static int userBehavior = -1;
    /**
     * Row id of the last stored record. Resume fills in its t_time for behaviour 11.
     */
    private static String t_id;
    private static long startTime;
    private static long endTime;
    public static StatDB statDB;

    /**
     * 记录用户行为：计分行为立即上报，其余存入数据库定时上报
     */
    public static void saveBehaviors(final Context context, String pageRef, Map params) {
        if (TextUtils.isEmpty(StatAntiTheftUtils.appID)) return;
        if (params == null) return;
        // Calls within 1000 ms of the previous accepted one are dropped, not queued.
        if ((System.currentTimeMillis() - systemTimeStamp) < 1 * 1000) return;
        systemTimeStamp = System.currentTimeMillis();
        JSONObject dd;

        try {
            JSONObject param = new JSONObject();
            dd = new JSONObject();
            dd.put("da", StatAntiTheftUtils.appID);//App 标识码
            dd.put("di", NetTools.getInstance().getIPAddress(context));//用户IP
            dd.put("dn", NetTools.getCurrentNetworkType(context));//用户网络状态
            dd.put("dct", (int) (System.currentTimeMillis() / 1000) + timeStampExtra);//记录时间戳(秒:后台时间戳)
            double[] latlng = LocationUtils.getInstance().getLocations(context);
            if (latlng != null && latlng.length == 2) {
                dd.put("dlo", latlng[0]);//用户地理信息-经度(没拿到时为空)
                dd.put("dla", latlng[1]);//用户地理信息-纬度(没拿到时为空)
            }
            dd.put("du", pageRef);//用户URL(无并置为空)
            dd.put("dcs", collectSessionId);//回话ID
            param.put("dd", dd);

            JSONObject dcb = new JSONObject();
            dcb.put("dgi", params.get("globalId"));
            if (params.containsKey("userBehavior")) {
                if(params.get("userBehavior")!=null){
                    String userBehaviorStr = params.get("userBehavior").toString();
                    if (validNum(userBehaviorStr)) {
                        // An overlong digit string makes parseInt throw, and the outer catch then
                        // drops the whole record.
                        userBehavior = Integer.parseInt(userBehaviorStr);
                    }
                }
            }
            // If "userBehavior" is absent this is null, which matches no scoring code, so the
            // record is stored.
            Object userBehaviorTemp = params.get("userBehavior");
            dcb.put("dub", params.get("userBehavior"));//用户行为类型
            dcb.put("dat", params.get("articleType"));//文章类型
            dcb.put("dbd", params.get("readDuration"));//阅读时长
            dcb.put("dcl", params.get("articleLength"));//全文字数
            dcb.put("drl", params.get("readLength"));//阅读长度
            dcb.put("dsp", params.get("sharePlatform"));//分享渠道
            dcb.put("dsu", params.get("shareLink"));//分享链接地址
            dcb.put("dst", params.get("shareTitle"));//分享标题
            param.put("d", dcb);
            /**
             * 计分行为单独上报
             */
            if (scoreBehaviours!=null&&scoreBehaviours.contains(String.valueOf(userBehaviorTemp))) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(param);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("d", jsonArray);

                            String url = StatAntiTheftUtils.transform("https://stats.example/1.gif", jsonObject, 0);
                            JStatHttpUtils httpUtils = new JStatHttpUtils();
                            httpUtils.httpPostJsonRequest(url, jsonObject,false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                // The row is stored under the session id. The returned id lets the next resume set
                // its read time.
                t_id = statDB.addStat(collectSessionId, JSONObjectInstrumentation.toString(param));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on the handler's thread. All stored rows are posted as one "d" array, and exactly those
     * ids are deleted only when the post returns "200". Rows added meanwhile wait for the next
     * cycle.
     */
    private static void uploadBehaviors() {
        try {
            JSONObject result = statDB.queryStat();
            if (result == null) return;
            if (!result.has("ids")) return;
            JSONArray ids = result.optJSONArray("ids");
            if (ids == null) return;
            if (ids.length() <= 0) return;
            JSONArray contents = result.optJSONArray("contents");
            if (contents == null) return;
            final JSONObject body = new JSONObject();
            body.put("d", contents);
            new Thread() {
                @Override
                public void run() {
                    String url = StatAntiTheftUtils.transform("https://stats.example/1.gif", body, 0);
                    JStatHttpUtils httpUtils = new JStatHttpUtils();
                    String result = httpUtils.httpPostJsonRequest(url, body,false);
                    if ("200".equals(result)) {
                        statDB.deleteStat(ids);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onResume(final Context context) {

    }

    public static void onPause(final Context context) {

    }

    public static void onResume(Fragment fragment) {

    }

    public static void onPause(Fragment fragment) {

    }

}
