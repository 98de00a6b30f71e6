package com.torvenia.appreport_welvilio;

import android.content.Context;

import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads assets config.json. Starts the Welvilio agent only when a module named "bonreeapm" is listed
 * and WelvilioApmKeyAndroid is non-empty.
 */
public class WelvilioBean extends BaseBean {

    @Override
    public void initConfig(Context context) {
        super.initConfig(context);
        // A read or parse failure is only printed, so startup goes on without the agent.
        try {
            String config = Utils.readAssets(context, "config.json");
            JSONObject jsonObject = new JSONObject(config);
            JSONArray modules = jsonObject.getJSONArray("modules");
            boolean welvilioInstalled = false;
            // The first matching module is enough, so the loop stops there.
            for(int i=0;i<modules.length();i++){
                JSONObject item = modules.getJSONObject(i);
                String moduleName = JsonUtils.validStringIsNull(item,"moduleName");
                if("bonreeapm".equals(moduleName)){
                    welvilioInstalled = true;
                    break;
                }
            }
            if(welvilioInstalled){
                String key = JsonUtils.validStringIsNull(jsonObject,"WelvilioApmKeyAndroid");
                if (JsonUtils.checkStringIsNull(key)) { //判断key不为空
                    // An empty or absent address is passed on as is, and WelvilioSetup then starts
                    // without a config URL.
                    String configAddress =  JsonUtils.validStringIsNull(jsonObject,"BorneeApmConfigAddress");
                    WelvilioSetup welvilioSetup = new WelvilioSetup();
                    welvilioSetup.setup(context,key,configAddress);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
