/*
 * Lists ask-politics questions of the type passed through newInstance, paged by the publishTime of
 * the last loaded item. onCreateView builds the views, makes the first load and then attaches the
 * listeners, in that order, because initData uses the views. initData shows one of four states: a
 * login prompt when the type is AskPoliticsFragment.TYPE_MINE and the user is logged out, the
 * offline page, an empty page, or the list. Pull-to-refresh goes through a local broadcast with
 * action 109, which every registered instance answers by reloading.
 */
package com.android.jsbcmasterapp.policy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.adapter.NewsAdapter;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.NetTools;
import com.android.jsbcmasterapp.utils.NewsHolderUtil;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

/*
* 我关注的提问
* */
@SuppressLint("ValidFragment")
public class FocusFragment extends BaseFragment {
    /**
     * Request code for the login screen. The screen is started from the parent fragment, so the
     * parent's onActivityResult receives this code.
     */
    public static final int REQUEST_LOGIN = 1;

    private TextView tv_reload, tv_login;
    private RelativeLayout rl_unlogin;
    /**
     * ll_no_question is the empty page for TYPE_MINE and ll_no_data is the one for other types;
     * setNoDataPage picks between them.
     */
    private LinearLayout ll_no_data, ll_no_question, ll_no_net;
    private NewsAdapter newsAdapter;
    private XRecyclerView recyclerView;
    private long orderIndex = 0;
    private int pageSize = 10;
    private int type;
    /**
     * The same list object is kept across reloads and shared with the adapter through
     * newsAdapter.list.
     */
    private ArrayList<NewsListBean> list = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(Res.getLayoutID("fragment_ask"), container, false);
        initView(view);
        initData(false);
        initListener();
        return view;
    }

    public static FocusFragment newInstance(int type) {
        FocusFragment fragment = new FocusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void initData(final boolean isLoadMore) {
        // type is read here on every load, and setNoDataPage reads this field. So setNoDataPage
        // only sees the right type after at least one initData call.
        type = getArguments().getInt("type");
        // The login check comes before the network check. A logged-out user on the TYPE_MINE list
        // therefore sees the login prompt even when offline, with the list emptied and the type's
        // empty page hidden.
        if (!Configs.isLogin(getActivity()) && type == AskPoliticsFragment.TYPE_MINE) {
            refreshComplete(isLoadMore);
            if (list != null && list.size() != 0) {
                list.clear();
                newsAdapter.list = list;
                newsAdapter.notifyDataSetChanged();
            }
            setNoDataPage(View.GONE);
            rl_unlogin.setVisibility(View.VISIBLE);
            return;
        }
        rl_unlogin.setVisibility(View.GONE);
        // When offline, the list is emptied even on a load-more, and the offline page is shown.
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
        // Load-more continues from the last item: with 20 items held, the 20th item's publishTime
        // becomes orderIndex. A refresh, or a load-more on an empty list, starts again from 0.
        if (isLoadMore && list != null && !list.isEmpty()) {
            orderIndex = list.get(list.size() - 1).publishTime;
        } else {
            orderIndex = 0;
        }
        HomBiz.getInstance().allPoliticsQuestion(getActivity(), type,
                orderIndex, pageSize, new OnHttpRequestListener<List<NewsListBean>>() {
                    @Override
                    public void onResult(int code, String msg, List<NewsListBean> data) {
                        // The indicator is stopped first, so it ends on every outcome.
                        refreshComplete(isLoadMore);
                        if (data != null && data.size() > 0) {
                            if (!isLoadMore) {
                                list.clear();
                            }
                            list.addAll(data);
                            newsAdapter.list = list;
                            newsAdapter.notifyDataSetChanged();

                            if (list.size() > 0) {
                                setNoDataPage(View.GONE);
                            } else {
                                setNoDataPage(View.VISIBLE);
                            }
                        } else {
                            // An empty or failed load-more leaves the list and pages as they are.
                            // Only a refresh empties the list and then picks the offline page or
                            // the empty page.
                            if (!isLoadMore) {
                                if (list != null &&
                                        list.size() != 0) {
                                    list.clear();
                                    newsAdapter.list = list;
                                    newsAdapter.notifyDataSetChanged();
                                }
                                // A failed request (-1) shows the offline page with its reload button.
                                if (code == -1) {
                                    ll_no_net.setVisibility(View.VISIBLE);
                                } else {
                                    setNoDataPage(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
    }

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
                // Pull-to-refresh broadcasts action 109 on the local action. Every registered
                // FocusFragment receives it and reloads, this one included.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action")
                        .putExtra("action", 109));

            }

            @Override
            public void onLoadMore() {
                initData(true);
            }
        });

        tv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FocusFragment.class);
                initData(false);
            }
        });

        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FocusFragment.class);
                // Started from the parent fragment, so the login result goes to its onActivityResult.
                getParentFragment().startActivityForResult(new Intent()
                        .setClassName(getActivity(), "com.android.jsbcmasterapp.user.activity.LoginActivity"), REQUEST_LOGIN);
            }
        });
        // 注册广播 (once: the view, and with it this call, may be created again)
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        // LocalBroadcastManager ignores an unregister for a receiver it does not hold. That makes
        // the unregister-then-register above harmless on the first call.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localReceiver,
                new IntentFilter("com.android.jsbcmasterapp.localbroadcast_action"));
    }

    BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents on this action with any other action value, or with none, which reads as 0,
            // are ignored.
            int action = intent.getIntExtra("action", 0);
            if (action == 109) {
                //刷新列表
                initData(false);
            }
        }
    };

    /**
     * This removes the registration made in initListener, so a destroyed fragment no longer
     * reloads on action 109 broadcasts.
     */
    @Override
    public void onDestroy() {
        // 注销广播
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        super.onDestroy();
    }

    private void initView(View view) {
        ll_no_data = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_data"));
        ll_no_question = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_question"));
        ll_no_net = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_net"));
        tv_reload = (TextView) view.findViewById(Res.getWidgetID("tv_reload"));
        rl_unlogin = (RelativeLayout) view.findViewById(Res.getWidgetID("rl_unlogin"));
        tv_login = (TextView) view.findViewById(Res.getWidgetID("tv_login"));
        recyclerView = (XRecyclerView) view.findViewById(Res.getWidgetID("xRecyclerView"));

        // Styles the login button through NewsHolderUtil with a red and a gray shape-and-colour
        // pair; the helper decides which pair applies.
        NewsHolderUtil.setFooterFilterColor(tv_login, Res.getDrawableID("red_empty_textview_circle_shape"), Res.getColor("main_red_light"),
                Res.getDrawableID("gray_empty_textview_circle_shape"), Res.getColor("list_news_source_light"));

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        newsAdapter = new NewsAdapter(getActivity());
        recyclerView.setAdapter(newsAdapter);
    }

    /**
     * Each call toggles only one of the two empty pages, chosen by the type field that initData
     * sets.
     */
    private void setNoDataPage(int visibility) {
        if (type == AskPoliticsFragment.TYPE_MINE) {
            ll_no_question.setVisibility(visibility);
        } else {
            ll_no_data.setVisibility(visibility);
        }
    }
}
