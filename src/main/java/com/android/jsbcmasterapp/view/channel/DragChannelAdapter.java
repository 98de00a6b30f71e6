package com.android.jsbcmasterapp.view.channel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.model.ChannelItem;

import java.util.List;

/**
 * The user's channels in the drag grid. In edit mode every channel but the fixed first one shows its
 * remove mark.
 */
public class DragChannelAdapter extends ChannelAdapter {

    public DragChannelAdapter(Context context, List<ChannelItem> list) {
        super(context, list);
    }

    /** The first channel is fixed and never marked for removal. */
    @Override
    protected boolean showsMark(int position) {
        return position != 0;
    }

    public void remove(ChannelItem item) {
        list.remove(item);
    }

    public void addData(int index, ChannelItem item) {
        list.add(Math.min(Math.max(index, 0), list.size()), item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        TextView name = (TextView) convertView.findViewById(Res.getWidgetID("channel_name"));
        // The first channel is fixed: drawn in the accent colour.
        name.setTextColor(Res.getColor(position == 0 ? "channel_accent" : "channel_text"));
        convertView.setTranslationX(0);
        convertView.setTranslationY(0);
        return convertView;
    }
}
