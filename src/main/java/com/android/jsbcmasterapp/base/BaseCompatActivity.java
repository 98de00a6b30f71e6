package com.android.jsbcmasterapp.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;

/**
 * Base of the form pages: onCreate sets the content view, then finds the views, wires the
 * listeners and loads the data, in that order.
 */
public abstract class BaseCompatActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(getContentViews());
        initViews();
        initListener();
        initData();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /** The page's layout. */
    protected abstract int getContentViews();

    protected abstract void initViews();

    protected abstract void initListener();

    protected abstract void initData();
}
