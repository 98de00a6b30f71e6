/*
 * Binds NewsListBean entries to RecyclerView rows built from item_politics_question, with one
 * QuestionHolder per row holding its four text views. Binding sets the title, the source, the
 * publish date and a localized state name. A tap hands the bean to its Route method, which opens
 * the question. list is public and starts empty; the owner fills or replaces it and notifies the
 * adapter.
 */
package com.android.jsbcmasterapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a question list: title, source, date and state; a tap opens the question through
 * NewsListBean.Route.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.QuestionHolder> {
    private final Context context;
    public List<NewsListBean> list = new ArrayList<>();

    public NewsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionHolder(LayoutInflater.from(context).inflate(Res.getLayoutID("item_politics_question"), parent, false));
    }

    @Override
    public void onBindViewHolder(QuestionHolder holder, int position) {
        final NewsListBean bean = list.get(position);
        holder.tv_title.setText(bean.title);
        // A null source shows as empty text rather than the word null.
        holder.tv_from.setText(bean.articleFrom == null ? "" : bean.articleFrom);
        // publishTime is read as milliseconds since the epoch; 0 or below, as in an unset bean,
        // leaves the date empty.
        holder.tv_time.setText(bean.publishTime > 0
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(bean.publishTime)) : "");
        // statusName yields a string resource name, looked up here so the state text comes from
        // the app's string resources.
        holder.tv_status.setText(Res.getString(statusName(bean.status)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, NewsAdapter.class);
                bean.Route(context, bean);
            }
        });
    }

    /**
     * Maps the question state to a string resource name: 0 is pending review, 2 rejected and 6
     * finished. Every other value, such as 1 or 3, counts as in progress.
     */
    static String statusName(int status) {
        switch (status) {
            case 0:
                return "policy_status_checking";
            case 2:
                return "policy_status_rejected";
            case 6:
                return "policy_status_finished";
            default:
                return "policy_status_handling";
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView tv_title, tv_from, tv_time, tv_status;

        QuestionHolder(View itemView) {
            super(itemView);
            // The four views are looked up once per holder, so binding does no findViewById.
            tv_title = (TextView) itemView.findViewById(Res.getWidgetID("tv_question_title"));
            tv_from = (TextView) itemView.findViewById(Res.getWidgetID("tv_question_from"));
            tv_time = (TextView) itemView.findViewById(Res.getWidgetID("tv_question_time"));
            tv_status = (TextView) itemView.findViewById(Res.getWidgetID("tv_question_status"));
        }
    }
}
