package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Click listener tied to one DepartmentItemFragment. It logs the click with CrashTrail first, then
 * calls the reload handler.
 */
@Instrumented
final class DepartmentItemReloadClickListener implements View.OnClickListener {
    private final DepartmentItemFragment fragment;

    DepartmentItemReloadClickListener(DepartmentItemFragment departmentItemFragment) {
        this.fragment = departmentItemFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DepartmentItemReloadClickListener.class);
        this.fragment.onReloadClick(view);
    }
}
