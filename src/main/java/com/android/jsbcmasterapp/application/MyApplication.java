package com.android.jsbcmasterapp.application;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.model.me.UserInfoBean;
import com.android.jsbcmasterapp.service.RadioPlayService;
import com.android.jsbcmasterapp.utils.AppReportUtils;
import com.android.jsbcmasterapp.utils.AppSettingConfig;
import com.android.jsbcmasterapp.utils.ModuleConfig;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.db.OpenHelper;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.soltedor.mystat.JStatService;

import org.json.JSONObject;

public class MyApplication extends BaseApplication {

    public static OpenHelper helper;
    /** The signed-in user (null when signed out); set by the sign-in, restored at start. */
    public static UserInfoBean userInfoBean;
    public RadioPlayService playService;

    @Override
    public void onCreate() {
        super.onCreate();
        Res.init(this);
        helper = new OpenHelper(this);
        // the tables (all 'if not exists') on every start
        helper.onCreate(helper.getWritableDatabase());
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(initDisplayImageOptions(this)).build());
        ModuleConfig.init(this);
        AppSettingConfig.init(this);
        Urls.init(this);
        userInfoBean = UserInfoBean.restore(this);
        ApiRequest.getInstace().init(this, Urls.baseUrl);
        initStat();
        for (ModuleConfig.ModuleBean module : ModuleConfig.modulesMap.values()) {
            if (!module.page && module.modelName != null && !module.modelName.isEmpty()) {
                try {
                    AppReportUtils.modelInit(this, module.modelName, "initConfig", new Class[]{Context.class}, new Object[]{this});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The stats SDK, started on the main thread as its init expects, with the app id and secret from config.json. */
    void initStat() {
        try {
            JSONObject config = new JSONObject(Utils.readAssets(this, "config.json"));
            JStatService.init(this, config.optString("statAppId"), config.optString("statAppSecret"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DisplayImageOptions initDisplayImageOptions(Context context) {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * true when every permission is granted; otherwise asks for the missing ones (the answer comes
     * to the activity's onRequestPermissionsResult with requestCode) and returns false.
     */
    public static boolean checkPermession(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
