/*
 * Shows one department's question list under a header of its statistics, for the department id
 * passed through newInstance. onViewCreated builds the views, loads the first page and then
 * attaches the listeners. initData is the one loader behind the first load, pull-to-refresh,
 * load-more and the reload button, and it pages by the publishTime of the last loaded item. The
 * list field is shared with the NewsAdapter: each update reassigns it to the adapter and notifies
 * it.
 */
package com.android.jsbcmasterapp.policy;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.adapter.NewsAdapter;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.DepartmentDetailBean;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.NetTools;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.willy.ratingbar.ScaleRatingBar;

import java.util.ArrayList;

/*
* 事项部门
* */
public class DepartmentItemFragment extends BaseFragment {

    private ScaleRatingBar ratingBar;
    private TextView tv_reload, tv_received, tv_handled, tv_solved;
    private LinearLayout ll_no_data, ll_no_net;
    private NewsAdapter newsAdapter;
    private XRecyclerView recyclerView;
    /**
     * This is the adapter's backing list. It stays the same object across reloads, which change it
     * only through clear and addAll.
     */
    private ArrayList<NewsListBean> list = new ArrayList<>();
    /**
     * Paging cursor sent to getDepartmentDetail. 0 asks for the first page; otherwise it is the
     * publishTime of the last item held.
     */
    private long orderIndex = 0;
    private int pageSize = 10;
    // 部门id
    private String id = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Res.getLayoutID("fragment_department_item"), container, false);
    }

    /**
    * 详情
    */
    public static DepartmentItemFragment newInstance(String id) {
        // The id goes into the arguments rather than a field, because arguments are restored when
        // the system recreates the fragment. initView reads it back from there.
        DepartmentItemFragment fragment = new DepartmentItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // initData needs both the views and the id that initView sets up, so this order matters.
        // The listeners are attached after the first load has started.
        initData(false);
        initListener();
    }

    private void initView(View view) {
        id = getArguments().getString("id");

        ll_no_data = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_data"));
        ll_no_net = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_net"));
        tv_reload = (TextView) view.findViewById(Res.getWidgetID("tv_reload"));

        recyclerView = (XRecyclerView) view.findViewById(Res.getWidgetID("xRecyclerView"));

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        newsAdapter = new NewsAdapter(getActivity());
        recyclerView.setAdapter(newsAdapter);

        // The statistics header is inflated on its own and added as an XRecyclerView header, so it
        // scrolls with the list and sits above the adapter's items.
        View itemView = LayoutInflater.from(getActivity()).inflate(Res.getLayoutID("header_department_item"), null);
        ratingBar = (ScaleRatingBar) itemView.findViewById(Res.getWidgetID("ratingBar"));
        tv_received = (TextView) itemView.findViewById(Res.getWidgetID("tv_received"));
        tv_handled = (TextView) itemView.findViewById(Res.getWidgetID("tv_handled"));
        tv_solved = (TextView) itemView.findViewById(Res.getWidgetID("tv_solved"));
        recyclerView.addHeaderView(itemView);

    }

    private void initData(final boolean isLoadMore) {
        // Network state 0 shows the no-network page and empties the list, whether the call was a
        // refresh or a load-more. So a load-more while offline also drops the pages already shown.
        if (NetTools.getInstance().getNetworkState(getActivity()) == 0) {
            refreshComplete(isLoadMore);
            if (list != null && list.size() != 0) {
                list.clear();
                newsAdapter.list = list;
                newsAdapter.notifyDataSetChanged();
            }
            ll_no_net.setVisibility(View.VISIBLE);
            return;
        }
        ll_no_net.setVisibility(View.GONE);
        if (isLoadMore && list != null && !list.isEmpty()) {
            // Example: with 10 items held and the last one published at 1500, the request sends
            // cursor 1500 with page size 10, and the results are appended to the list.
            orderIndex = list.get(list.size() - 1).publishTime;
        } else {
            orderIndex = 0;
        }
        HomBiz.getInstance().getDepartmentDetail(getActivity(), id,
                orderIndex, pageSize, new OnHttpRequestListener<DepartmentDetailBean>() {
                    @Override
                    public void onResult(int code, String msg, DepartmentDetailBean bean) {
                        // The indicator that matches the request kind is stopped before any check
                        // of the result, so it ends on success, empty data and failure alike.
                        refreshComplete(isLoadMore);
                        if (bean != null && bean.questionList != null && bean.questionList.size() > 0) {
                            if (!isLoadMore) {
                                list.clear();
                            }
                            // The header counts and the score change only when the page has
                            // questions. An empty or failed response leaves the earlier values on
                            // screen.
                            tv_received.setText(String.valueOf(bean.received));
                            tv_handled.setText(String.valueOf(bean.handling));
                            tv_solved.setText(String.valueOf(bean.handled));
                            ratingBar.setRating(bean.score);
                            list.addAll(bean.questionList);
                            newsAdapter.list = list;
                            newsAdapter.notifyDataSetChanged();

                            if (list.size() > 0) {
                                ll_no_data.setVisibility(View.GONE);
                            } else {
                                ll_no_data.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An empty or failed load-more changes nothing but the indicator. Only
                            // a refresh clears the list and shows the empty page.
                            if (!isLoadMore) {
                                if (list != null &&
                                        list.size() != 0) {
                                    list.clear();
                                    newsAdapter.list = list;
                                    newsAdapter.notifyDataSetChanged();
                                }
                                ll_no_data.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Every path through initData ends here, picking the stop call that matches how the load was
     * started.
     */
    private void refreshComplete(boolean isLoadMore) {
        if (isLoadMore) {
            recyclerView.loadMoreComplete();
        } else {
            recyclerView.refreshComplete();
        }
    }

    private void initListener() {
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                initData(false);
            }

            @Override
            public void onLoadMore() {
                initData(true);
            }
        });

        tv_reload.setOnClickListener(new DepartmentItemReloadClickListener(this));
    }

    /**
     * Reload button handler, reached through DepartmentItemReloadClickListener. It reloads from the
     * first page.
     */
    final void onReloadClick(View view) {
        initData(false);
    }
}
