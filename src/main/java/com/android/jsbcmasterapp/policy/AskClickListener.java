package com.android.jsbcmasterapp.policy;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Click listener tied to one AskPoliticsFragment. It logs the click with CrashTrail first, then
 * passes the view to its onAskClick.
 */
@Instrumented
final class AskClickListener implements View.OnClickListener {
    private final AskPoliticsFragment fragment;

    AskClickListener(AskPoliticsFragment askPoliticsFragment) {
        this.fragment = askPoliticsFragment;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, AskClickListener.class);
        this.fragment.onAskClick(view);
    }
}
