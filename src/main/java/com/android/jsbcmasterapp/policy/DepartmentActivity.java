/*
 * Opens one department's page: it shows the "name" extra as the bar title, finishes on the back
 * icon after logging the click with CrashTrail, and places a DepartmentItemFragment built from the
 * "id" extra in fl_department.
 */
package com.android.jsbcmasterapp.policy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * Page of one department (extras "id" and "name"): a bar with back and the name over
 * DepartmentItemFragment.
 */
public class DepartmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("activity_department"));
        ((TextView) findViewById(Res.getWidgetID("tv_title"))).setText(getIntent().getStringExtra("name"));
        findViewById(Res.getWidgetID("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DepartmentActivity.class);
                finish();
            }
        });
        // The fragment is added only on a fresh start, because after a restore the fragment
        // manager brings back the one already added, and adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(Res.getWidgetID("fl_department"), DepartmentItemFragment.newInstance(getIntent().getStringExtra("id")))
                    .commit();
        }
    }
}
