package com.android.jsbcmasterapp.sort;

import android.content.Context;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.model.ChannelItem;
import com.android.jsbcmasterapp.utils.db.OpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The user's channels and the other channels, kept in the channel table through ChannelDao. An
 * empty table is first filled with the app's default channels (res array channel_default_user /
 * channel_default_other, items "id|name").
 */
public class ChannelManage {
    private static ChannelManage channelManage;
    private final OpenHelper helper;
    private final ChannelDao channelDao;
    private final Context context;

    private ChannelManage(OpenHelper helper) {
        this.helper = helper;
        context = helper.getContext();
        channelDao = new ChannelDao(context);
    }

    public static synchronized ChannelManage getManage(OpenHelper helper) {
        // A new helper (a new application start) gets a new manager on its database.
        if (channelManage == null || channelManage.helper != helper) {
            channelManage = new ChannelManage(helper);
        }
        return channelManage;
    }

    /**
     * The user's channels in their order; never null.
     */
    public synchronized List<ChannelItem> getUserChannel() {
        initDefaultChannel();
        return readChannels("1");
    }

    /**
     * The channels the user has not chosen, in their order; null when there are none.
     */
    public synchronized List<ChannelItem> getOtherChannel() {
        initDefaultChannel();
        List<ChannelItem> list = readChannels("0");
        return list.isEmpty() ? null : list;
    }

    /**
     * Replaces the whole table: user channels get selected 1, the others 0, both numbered in list
     * order.
     */
    public synchronized void deleteAllChannel(List<ChannelItem> userList, List<ChannelItem> otherList) {
        channelDao.clearFeedTable(userList, otherList == null ? new ArrayList<ChannelItem>() : otherList);
    }

    private void initDefaultChannel() {
        if (!channelDao.listCache(null, null).isEmpty()) {
            return;
        }
        channelDao.clearFeedTable(defaultChannels(R.array.channel_default_user, 1),
                defaultChannels(R.array.channel_default_other, 0));
    }

    private List<ChannelItem> defaultChannels(int arrayId, int selected) {
        String[] items = context.getResources().getStringArray(arrayId);
        List<ChannelItem> list = new ArrayList<ChannelItem>();
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split("\\|", 2);
            list.add(new ChannelItem(Integer.parseInt(parts[0]), parts[1], i, selected));
        }
        return list;
    }

    private ArrayList<ChannelItem> readChannels(String selected) {
        List<Map<String, String>> rows = channelDao.listCache("selected=?", new String[]{selected});
        ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
        for (Map<String, String> row : rows) {
            ChannelItem item = new ChannelItem();
            item.setId(toInt(row.get("id")));
            item.setName(row.get("name"));
            item.setOrderId(toInt(row.get("orderId")));
            item.setSelected(toInt(row.get("selected")));
            item.setNodeType(toInt(row.get("nodetype")));
            item.setNodePic(row.get("nodepic"));
            item.setUrl(row.get("url"));
            item.setRatio(toFloat(row.get("ratio")));
            item.setArticleType(toInt(row.get("articleType")));
            item.setArticleId(row.get("articleId"));
            item.bannerStyle = toInt(row.get("bannerStyle"));
            item.buttonRowCount = toInt(row.get("buttonRowCount"));
            item.buttonColumnCount = toInt(row.get("buttonColumnCount"));
            list.add(item);
        }
        Collections.sort(list, new Comparator<ChannelItem>() {
            @Override
            public int compare(ChannelItem a, ChannelItem b) {
                return a.getOrderId() - b.getOrderId();
            }
        });
        return list;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static float toFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
