/*
 * Lists every comment of one question, page by page: loadMore asks HomBiz for the next page of
 * PAGE_SIZE comments and appends the result to the adapter's list. The first call comes from
 * onCreate, and later ones come from the scroll listener whenever the last row is in view. The
 * loading and hasMore flags gate each request, so only one request is in flight at a time and none
 * follows a short page.
 */
package com.android.jsbcmasterapp.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.adapter.CommentAdpater;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.home.CommentBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * All comments of question globalId (extra), newest first; the next page loads when the list is
 * scrolled to its end. A row opens the comment's sheet.
 */
public class CommentListActivity extends Activity {
    private static final int PAGE_SIZE = 10;
    private String globalId;
    private CommentAdpater adapter;
    private View ll_no_data;
    /**
     * Number of pages already loaded; the request asks for pageNo + 1, so paging is 1-based.
     */
    private int pageNo = 0;
    private boolean loading, hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("activity_comment_list"));
        globalId = getIntent().getStringExtra("globalId");
        findViewById(Res.getWidgetID("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentListActivity.class);
                finish();
            }
        });
        ll_no_data = findViewById(Res.getWidgetID("ll_no_data"));
        adapter = new CommentAdpater(this);
        adapter.globalId = globalId;
        adapter.list = new ArrayList<>();
        // The adapter caps rows at maxCount (3 by default); lifting the cap lets this page show
        // the whole list.
        adapter.maxCount = Integer.MAX_VALUE;
        ListView listView = (ListView) findViewById(Res.getWidgetID("list_comment"));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires on every scroll callback while the end is visible, and loadMore's
                // flags turn the extra calls into no-ops. The totalItemCount check stops an empty
                // list (0 + 0 >= 0) from triggering, so the first page comes only from onCreate.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        loadMore();
    }

    private void loadMore() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        HomBiz.getInstance().commentList(this, globalId, pageNo + 1, PAGE_SIZE, new OnHttpRequestListener<List<CommentBean>>() {
            @Override
            public void onResult(int code, String msg, List<CommentBean> data) {
                // Cleared before the null check, so a failed request does not block later loads;
                // pageNo stays put, so the next scroll asks for the same page again.
                loading = false;
                if (data == null) {
                    return;
                }
                pageNo++;
                // A page shorter than PAGE_SIZE ends paging: 10 rows and then 4 rows leaves
                // hasMore false after the second page. A last page of exactly 10 costs one more
                // request, which returns an empty list.
                hasMore = data.size() == PAGE_SIZE;
                adapter.list.addAll(data);
                adapter.notifyDataSetChanged();
                // The empty view changes only after a successful response, so it appears when the
                // first page has no comments; a failed request leaves it as the layout set it.
                ll_no_data.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
