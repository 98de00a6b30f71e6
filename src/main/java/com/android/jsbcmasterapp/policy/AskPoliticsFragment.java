package com.android.jsbcmasterapp.policy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.utils.Configs;

/*
* 我要问 (home page of ask politics)
* Tabs switch the child list shown under the bar: latest questions, answered questions, the
* departments and the user's own questions; the ask button opens SubmitQuestionActivity.
* */
public class AskPoliticsFragment extends BaseFragment {
    /** List types of FocusFragment; 2 (the user's own questions) needs a signed-in user. */
    public static final int TYPE_LATEST = 0;
    public static final int TYPE_FINISHED = 1;
    public static final int TYPE_MINE = 2;
    static final String SUBMIT_QUESTION_ACTIVITY = "com.android.jsbcmasterapp.policy.SubmitQuestionActivity";

    private TextView tv_latest, tv_finished, tv_department, tv_mine, tv_ask;
    FocusFragment latestFragment, finishedFragment, mineFragment;
    DepartmentFragment departmentFragment;

    @Override
    protected int getLayoutId() {
        return Res.getLayoutID("fragment_ask_politics");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addBarCenter(LayoutInflater.from(getActivity()).inflate(Res.getLayoutID("bar_ask_politics_center"), null));
        addBarRight(LayoutInflater.from(getActivity()).inflate(Res.getLayoutID("bar_ask_politics_right"), null));
        if (tv_title != null) {
            tv_title.setText(Res.getStringID("policy_title"));
        }
        tv_latest = (TextView) view.findViewById(Res.getWidgetID("tv_latest"));
        tv_finished = (TextView) view.findViewById(Res.getWidgetID("tv_finished"));
        tv_department = (TextView) view.findViewById(Res.getWidgetID("tv_department"));
        tv_mine = (TextView) view.findViewById(Res.getWidgetID("tv_mine"));
        tv_ask = (TextView) view.findViewById(Res.getWidgetID("tv_ask"));
        initListener();
        latestFragment = FocusFragment.newInstance(TYPE_LATEST);
        changeContent(latestFragment, Res.getWidgetID("fl_politics_content"));
        selectTab(tv_latest);
    }

    private void initListener() {
        tv_latest.setOnClickListener(new LatestTabClickListener(this));
        tv_finished.setOnClickListener(new FinishedTabClickListener(this));
        tv_department.setOnClickListener(new DepartmentTabClickListener(this));
        tv_mine.setOnClickListener(new MineTabClickListener(this));
        tv_ask.setOnClickListener(new AskClickListener(this));
    }

    /** Latest questions. */
    final void onLatestTabClick(View view) {
        show(latestFragment, tv_latest);
    }

    /** Answered questions. */
    final void onFinishedTabClick(View view) {
        if (finishedFragment == null) {
            finishedFragment = FocusFragment.newInstance(TYPE_FINISHED);
        }
        show(finishedFragment, tv_finished);
    }

    /** Departments. */
    final void onDepartmentTabClick(View view) {
        if (departmentFragment == null) {
            departmentFragment = new DepartmentFragment();
        }
        show(departmentFragment, tv_department);
    }

    /** The user's own questions (the list itself asks to sign in). */
    final void onMineTabClick(View view) {
        if (mineFragment == null) {
            mineFragment = FocusFragment.newInstance(TYPE_MINE);
        }
        show(mineFragment, tv_mine);
    }

    /** Ask a question: signed in users go to the form, others to sign in first. */
    final void onAskClick(View view) {
        if (Configs.isLogin(getActivity())) {
            startActivity(new Intent().setClassName(getActivity(), SUBMIT_QUESTION_ACTIVITY));
        } else {
            startActivityForResult(new Intent().setClassName(getActivity(), "com.android.jsbcmasterapp.user.activity.LoginActivity"),
                    FocusFragment.REQUEST_LOGIN);
        }
    }

    private void show(Fragment to, TextView tab) {
        switchContent(fragment, to);
        selectTab(tab);
    }

    private void selectTab(TextView tab) {
        for (TextView t : new TextView[]{tv_latest, tv_finished, tv_department, tv_mine}) {
            t.setSelected(t == tab);
            t.setTextColor(Res.getColor(t == tab ? "main_red_light" : "policy_tab_text"));
        }
    }

    /**
     * After signing in (from the "my questions" list or the ask button) every question list reloads,
     * so "my questions" shows the user's own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FocusFragment.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action")
                    .putExtra("action", 109));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
