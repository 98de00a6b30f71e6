package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Click listener tied to one DepartmentItemFragment. It logs the click with CrashTrail first, then
 * calls the reload handler.
 */
@Instrumented
final class DepartmentItemFragment$$Lambda$0 implements View.OnClickListener {
    private final DepartmentItemFragment arg$1;

    DepartmentItemFragment$$Lambda$0(DepartmentItemFragment departmentItemFragment) {
        this.arg$1 = departmentItemFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DepartmentItemFragment$$Lambda$0.class);
        this.arg$1._lambda$initListener$0$DepartmentItemFragment(view);
    }
}
