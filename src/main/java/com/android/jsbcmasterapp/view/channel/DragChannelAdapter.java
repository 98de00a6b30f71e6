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
 * The user's channels in the drag grid. Works on the caller's list object itself; in edit mode
 * every channel but the fixed first one shows its remove mark.
 */
public class DragChannelAdapter extends BaseAdapter {
    private final Context context;
    public List<ChannelItem> list;
    public boolean edit_flag;

    public DragChannelAdapter(Context context, List<ChannelItem> list) {
        this.context = context;
        this.list = list;
    }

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

    public void remove(ChannelItem item) {
        list.remove(item);
    }

    public void addData(int index, ChannelItem item) {
        list.add(Math.min(Math.max(index, 0), list.size()), item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(Res.getLayoutID("channel_item"), parent, false);
        }
        TextView name = (TextView) convertView.findViewById(Res.getWidgetID("channel_name"));
        View mark = convertView.findViewById(Res.getWidgetID("channel_mark"));
        name.setText(list.get(position).getName());
        // The first channel is fixed: drawn in the accent colour and never marked for removal.
        name.setTextColor(Res.getColor(position == 0 ? "channel_accent" : "channel_text"));
        mark.setVisibility(edit_flag && position != 0 ? View.VISIBLE : View.GONE);
        convertView.setTranslationX(0);
        convertView.setTranslationY(0);
        return convertView;
    }
}
