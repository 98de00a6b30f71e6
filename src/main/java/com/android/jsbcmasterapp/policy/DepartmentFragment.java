/*
 * Loads the departments through PolicyBiz into a ListView whose adapter reads the shared list
 * field. showList refills that list in place and chooses whether the list, the no-data page or the
 * no-network page shows. initData runs once when the view is created and again on each reload
 * click. A row click opens DepartmentActivity with that row's id and name.
 */
package com.android.jsbcmasterapp.policy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.policy.bean.DepartmentBean;
import com.android.jsbcmasterapp.utils.NetTools;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

/*
* 部门列表 (departments); a row opens the department's page (DepartmentActivity).
* */
public class DepartmentFragment extends BaseFragment {
    private TextView tv_reload;
    private LinearLayout ll_no_data, ll_no_net;
    private ListView listView;
    /**
     * The adapter reads this list directly, so new data is loaded by clearing and refilling it,
     * followed by notifyDataSetChanged.
     */
    final List<DepartmentBean> list = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its inflated layout, and only its texts are set again; the
            // counts go into policy_department_counts in the order received, handling, handled,
            // score.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(Res.getLayoutID("item_department"), parent, false);
            }
            DepartmentBean bean = list.get(position);
            ((TextView) convertView.findViewById(Res.getWidgetID("tv_department_name"))).setText(bean.name);
            ((TextView) convertView.findViewById(Res.getWidgetID("tv_department_counts"))).setText(
                    getString(Res.getStringID("policy_department_counts"), bean.received, bean.handling, bean.handled, bean.score));
            return convertView;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Res.getLayoutID("fragment_department"), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ll_no_data = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_data"));
        ll_no_net = (LinearLayout) view.findViewById(Res.getWidgetID("ll_no_net"));
        tv_reload = (TextView) view.findViewById(Res.getWidgetID("tv_reload"));
        listView = (ListView) view.findViewById(Res.getWidgetID("lv_department"));
        listView.setAdapter(adapter);
        initData();
        initListener();
    }

    /**
     * Offline, or when the request fails, the no-network page with its reload button shows.
     */
    void initData() {
        // A network state of 0 sends the page straight to the failed state with an empty list, and
        // no request is made.
        if (NetTools.getInstance().getNetworkState(getActivity()) == 0) {
            showList(null, true);
            return;
        }
        PolicyBiz.getInstance().departmentList(getActivity(), new OnHttpRequestListener<List<DepartmentBean>>() {
            @Override
            public void onResult(int code, String msg, List<DepartmentBean> data) {
                // The reply can arrive after the fragment has left its activity; getActivity() is
                // then null and the result is dropped, so its views are not touched.
                if (getActivity() != null) {
                    // Any code other than 200 counts as failed, including -1; data is then null,
                    // so the list ends up empty.
                    showList(data, code != 200);
                }
            }
        });
    }

    private void showList(List<DepartmentBean> data, boolean failed) {
        list.clear();
        if (data != null) {
            list.addAll(data);
        }
        adapter.notifyDataSetChanged();
        // At most one page shows: a failure shows the no-network page; a success with zero rows
        // (code 200 and an empty list) shows the no-data page; a success with rows hides both.
        ll_no_net.setVisibility(failed ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(!failed && list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void initListener() {
        tv_reload.setOnClickListener(new DepartmentListReloadClickListener(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CrashTrail.getInstance().onClickEventEnter(view, DepartmentFragment.class);
                // id and name are the extras DepartmentActivity reads for its fragment and its
                // title.
                DepartmentBean bean = list.get(position);
                startActivity(new Intent(getActivity(), DepartmentActivity.class)
                        .putExtra("id", bean.id).putExtra("name", bean.name));
            }
        });
    }

    /** Reload button of the no-network page. */
    final void onReloadClick(View view) {
        initData();
    }
}
