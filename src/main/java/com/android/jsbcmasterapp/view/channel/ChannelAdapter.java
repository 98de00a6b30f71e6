package com.android.jsbcmasterapp.view.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.model.ChannelItem;

import java.util.List;

/**
 * A grid of channels (channel_item: name and mark). Works on the caller's list object itself; in edit mode
 * the channels that showsMark names show their mark.
 */
public abstract class ChannelAdapter extends BaseAdapter {
    private final Context context;
    public List<ChannelItem> list;
    public boolean edit_flag;

    protected ChannelAdapter(Context context, List<ChannelItem> list) {
        this.context = context;
        this.list = list;
    }

    /** Whether the channel at this position shows its mark in edit mode. */
    protected abstract boolean showsMark(int position);

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(Res.getLayoutID("channel_item"), parent, false);
        }
        TextView name = (TextView) convertView.findViewById(Res.getWidgetID("channel_name"));
        name.setText(list.get(position).getName());
        convertView.findViewById(Res.getWidgetID("channel_mark"))
                .setVisibility(edit_flag && showsMark(position) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
