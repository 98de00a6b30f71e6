package com.android.jsbcmasterapp.activity.search;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.Utils;

/**
 * Search page opened from the bar's search buttons. It shows a search box whose hint is the first
 * stored hot search word, as in the bar.
 */
public class SearchActivity extends Activity {
    public EditText et_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        et_search = new EditText(this);
        et_search.setSingleLine(true);
        et_search.setHint(Res.getStringID("policy_search_hint"));
        String hotsearch = Utils.obtainData(this, "hotsearch", null);
        if (JsonUtils.checkStringIsNull(hotsearch)) {
            et_search.setHint(hotsearch.split(",")[0]);
        }
        setContentView(et_search);
    }
}
