/*
 * Click listener for one DepartmentFragment: it logs the click with CrashTrail first, then passes
 * the view to that fragment's onReloadClick.
 */
package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
final class DepartmentListReloadClickListener implements View.OnClickListener {
    private final DepartmentFragment fragment;

    DepartmentListReloadClickListener(DepartmentFragment departmentFragment) {
        this.fragment = departmentFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DepartmentListReloadClickListener.class);
        this.fragment.onReloadClick(view);
    }
}
