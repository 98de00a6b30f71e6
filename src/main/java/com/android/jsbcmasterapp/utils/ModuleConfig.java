/*
 * Reads config.json from assets when init runs and keeps the result in static fields: the
 * top-level root in moduleBean.root and one ModuleBean per modules entry in modulesMap, keyed by
 * moduleName in file order. A parse error is only printed, so callers see whatever was filled
 * before it.
 */
package com.android.jsbcmasterapp.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The modules that assets/config.json lists, by moduleName. */
public class ModuleConfig {

    public static class ModuleBean {
        public String moduleName;
        public String modelName;
        public String root;
        public boolean page;
    }

    public static ModuleBean moduleBean = new ModuleBean();
    public static Map<String, ModuleBean> modulesMap = new LinkedHashMap<>();

    public static void init(Context context) {
        // Clearing first lets init run again without stale entries; moduleBean itself is not
        // reset, only its root is overwritten.
        modulesMap.clear();
        try {
            JSONObject config = new JSONObject(Utils.readAssets(context, "config.json"));
            moduleBean.root = JsonUtils.validStringIsNull(config, "root");
            JSONArray modules = config.optJSONArray("modules");
            // A missing modules array leaves the map empty.
            for (int i = 0; modules != null && i < modules.length(); i++) {
                JSONObject item = modules.getJSONObject(i);
                ModuleBean bean = new ModuleBean();
                bean.moduleName = JsonUtils.validStringIsNull(item, "moduleName");
                bean.modelName = JsonUtils.validStringIsNull(item, "modelName");
                bean.root = JsonUtils.validStringIsNull(item, "root");
                bean.page = item.optBoolean("page");
                // A repeated or missing moduleName (read as "") replaces the earlier bean under
                // that key, which keeps its first position in the LinkedHashMap.
                modulesMap.put(bean.moduleName, bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
