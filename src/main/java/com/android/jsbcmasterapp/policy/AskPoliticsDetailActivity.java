package com.android.jsbcmasterapp.policy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Page of one question (extras globalId: String, status: int, as NewsListBean.Route puts them):
 * hosts AskPoliticsDetailFragment and hands it the back key.
 */
public class AskPoliticsDetailActivity extends FragmentActivity {
    private AskPoliticsDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = new AskPoliticsDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, AskPoliticsDetailFragment.TAG).commit();
        } else {
            fragment = (AskPoliticsDetailFragment) getSupportFragmentManager().findFragmentByTag(AskPoliticsDetailFragment.TAG);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            // sends the lists' refresh for a question of status 1 and finishes this page
            fragment.onBackPress();
        } else {
            super.onBackPressed();
        }
    }
}
