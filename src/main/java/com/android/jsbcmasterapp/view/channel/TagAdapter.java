package com.android.jsbcmasterapp.view.channel;

import android.content.Context;

import com.android.jsbcmasterapp.model.ChannelItem;

import java.util.List;

/**
 * The channels the user has not chosen. In edit mode every channel shows its add mark.
 */
public class TagAdapter extends ChannelAdapter {

    public TagAdapter(Context context, List<ChannelItem> list) {
        super(context, list);
    }

    @Override
    protected boolean showsMark(int position) {
        return true;
    }
}
