package com.android.jsbcmasterapp.application;

import android.content.Context;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.utils.AppReportUtils;
import com.android.jsbcmasterapp.utils.AppSettingConfig;
import com.android.jsbcmasterapp.utils.ModuleConfig;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.db.OpenHelper;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends BaseApplication {

    public static OpenHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        Res.init(this);
        helper = new OpenHelper(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(initDisplayImageOptions(this)).build());
        ModuleConfig.init(this);
        AppSettingConfig.init(this);
        Urls.init(this);
        ApiRequest.getInstace().init(this, Urls.baseUrl);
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

    public static DisplayImageOptions initDisplayImageOptions(Context context) {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
