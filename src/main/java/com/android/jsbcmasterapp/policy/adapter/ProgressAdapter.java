/*
 * Binds each ProgressBean of the caller's list to one item_progress row with three text views.
 * onCreateViewHolder inflates the row, StepHolder looks up its views once, and onBindViewHolder
 * fills them for a position.
 */
package com.android.jsbcmasterapp.policy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.policy.bean.ProgressBean;

import java.util.ArrayList;

/**
 * Review progress of a question, one row per step: title, time and what was said. The list is
 * the caller's own; it changes it and calls notifyDataSetChanged.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.StepHolder> {
    private final Context context;
    /**
     * Kept as the same object the caller passed, so the caller's changes are what gets shown.
     */
    private final ArrayList<ProgressBean> list;

    public ProgressAdapter(Context context, ArrayList<ProgressBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StepHolder(LayoutInflater.from(context).inflate(Res.getLayoutID("item_progress"), parent, false));
    }

    @Override
    public void onBindViewHolder(StepHolder holder, int position) {
        ProgressBean bean = list.get(position);
        holder.tv_title.setText(bean.title);
        holder.tv_time.setText(bean.time);
        holder.tv_content.setText(bean.content);
        // The content line is hidden when null or empty. Visibility is set on every bind because a
        // reused row keeps its last visibility.
        holder.tv_content.setVisibility(bean.content == null || bean.content.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class StepHolder extends RecyclerView.ViewHolder {
        final TextView tv_title, tv_time, tv_content;

        StepHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, not on every bind.
            tv_title = (TextView) itemView.findViewById(Res.getWidgetID("tv_progress_title"));
            tv_time = (TextView) itemView.findViewById(Res.getWidgetID("tv_progress_time"));
            tv_content = (TextView) itemView.findViewById(Res.getWidgetID("tv_progress_content"));
        }
    }
}
