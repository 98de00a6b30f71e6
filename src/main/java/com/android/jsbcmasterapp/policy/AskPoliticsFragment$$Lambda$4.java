package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Click listener tied to one AskPoliticsFragment. It logs the click with CrashTrail first, then
 * passes the view to handler 4.
 */
@Instrumented
final class AskPoliticsFragment$$Lambda$4 implements View.OnClickListener {
    private final AskPoliticsFragment arg$1;

    AskPoliticsFragment$$Lambda$4(AskPoliticsFragment askPoliticsFragment) {
        this.arg$1 = askPoliticsFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, AskPoliticsFragment$$Lambda$4.class);
        this.arg$1._lambda$initListener$4$AskPoliticsFragment(view);
    }
}
