package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Click listener tied to one DepartmentFragment. It logs the click with CrashTrail first, then
 * passes the view to its handler.
 */
@Instrumented
final class DepartmentFragment$$Lambda$0 implements View.OnClickListener {
    private final DepartmentFragment arg$1;

    DepartmentFragment$$Lambda$0(DepartmentFragment departmentFragment) {
        this.arg$1 = departmentFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DepartmentFragment$$Lambda$0.class);
        this.arg$1._lambda$initListener$0$DepartmentFragment(view);
    }
}
