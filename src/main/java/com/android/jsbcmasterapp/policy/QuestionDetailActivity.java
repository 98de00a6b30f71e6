/*
 * Shows one filtered list of questions in an XRecyclerView and keeps that list in step with the
 * pages of PolicyBiz.classifiedQuestions. onCreate reads the filter and title from the intent,
 * ties the adapter to the activity's own list and makes the first load. Pull-to-refresh and
 * load-more both go through load, which picks the page cursor, then replaces or extends the list
 * when the reply comes.
 */
package com.android.jsbcmasterapp.policy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.adapter.NewsAdapter;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions of one category or type (int extras "category" / "type", the bar shows extra
 * "title"), newest first, pulled to refresh and paged by publishTime; a row opens its question.
 */
public class QuestionDetailActivity extends FragmentActivity {
    /**
     * Rows asked for in each page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Both are -1 when the intent lacks the extra, the value classifiedQuestions takes as any.
     */
    private int category, type;
    private XRecyclerView recyclerView;
    private View ll_no_data;
    private NewsAdapter newsAdapter;
    /**
     * The same object is handed to the adapter, so it is changed in place and never reassigned.
     */
    private final ArrayList<NewsListBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("activity_question_detail"));
        category = getIntent().getIntExtra("category", -1);
        type = getIntent().getIntExtra("type", -1);
        ((TextView) findViewById(Res.getWidgetID("tv_title"))).setText(getIntent().getStringExtra("title"));
        findViewById(Res.getWidgetID("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, QuestionDetailActivity.class);
                finish();
            }
        });
        ll_no_data = findViewById(Res.getWidgetID("ll_no_data"));
        recyclerView = (XRecyclerView) findViewById(Res.getWidgetID("xRecyclerView"));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        newsAdapter = new NewsAdapter(this);
        // From here on the adapter reads this very list, and changes made in load show after
        // notifyDataSetChanged.
        newsAdapter.list = list;
        recyclerView.setAdapter(newsAdapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                load(false);
            }

            @Override
            public void onLoadMore() {
                load(true);
            }
        });
        // The first page on opening takes the same path as a pull-to-refresh.
        load(false);
    }

    private void load(final boolean isLoadMore) {
        // Load-more passes the publishTime of the last row, so a last row at 5000 asks for
        // questions published before 5000. A refresh, or an empty list, passes 0 for the first
        // page.
        long orderIndex = isLoadMore && !list.isEmpty() ? list.get(list.size() - 1).publishTime : 0;
        PolicyBiz.getInstance().classifiedQuestions(this, category, type, orderIndex, PAGE_SIZE,
                new OnHttpRequestListener<List<NewsListBean>>() {
                    @Override
                    public void onResult(int code, String msg, List<NewsListBean> data) {
                        // The spinner is stopped before the null check, so a failed request does
                        // not leave it running.
                        if (isLoadMore) {
                            recyclerView.loadMoreComplete();
                        } else {
                            recyclerView.refreshComplete();
                        }
                        // Null data leaves the current rows and the empty view as they were.
                        if (data == null) {
                            return;
                        }
                        // A refresh replaces the rows and a load-more appends: 10 rows plus a page
                        // of 4 gives 14.
                        if (!isLoadMore) {
                            list.clear();
                        }
                        list.addAll(data);
                        newsAdapter.notifyDataSetChanged();
                        // The empty view shows only when no rows are left after the merge.
                        ll_no_data.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
