/*
 * Starts the app by reading the modules array of the config.json asset and showing the first
 * module marked "page": true as the only fragment in a full-screen container. The fragment class
 * comes from the module's modelName by reflection. A BaseFragment also gets its moduleName and
 * style and is flagged as the home fragment.
 */
package com.android.jsbcmasterapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.retrofit.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: shows the page module that config.json names ("page": true), created by its class name. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.custom);
        setContentView(content);
        // On re-creation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            try {
                JSONArray modules = new JSONObject(Utils.readAssets(this, "config.json")).getJSONArray("modules");
                for (int i = 0; i < modules.length(); i++) {
                    JSONObject module = modules.getJSONObject(i);
                    if (module.optBoolean("page")) {
                        // newInstance needs a public no-argument constructor. A missing class, a
                        // failing constructor or a class that is not a support Fragment ends in
                        // the catch below and leaves the screen empty.
                        Fragment page = (Fragment) Class.forName(module.getString("modelName")).newInstance();
                        if (page instanceof BaseFragment) {
                            ((BaseFragment) page).setModule(module.optString("moduleName"), module.optString("style"));
                            ((BaseFragment) page).is_home_fragment = true;
                        }
                        getSupportFragmentManager().beginTransaction().add(android.R.id.custom, page).commitNow();
                        // Only the first page module is shown; any later ones are ignored.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
