package com.android.jsbcmasterapp.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.activity.common.WebJSActivity;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Urls;

import java.util.List;

/**
 * One entry of a news or question list.
 */
public class NewsListBean {
    /**
     * articleType of an ask-politics question.
     */
    public static final int ARTICLE_TYPE_POLITICS = 50;
    /**
     * Class of the page that shows one question; it reads the extras globalId (String) and status (int).
     */
    public static final String POLITICS_DETAIL_ACTIVITY = "com.android.jsbcmasterapp.policy.AskPoliticsDetailActivity";

    /**
     * -1 = decide from the thumbnails when the list is parsed.
     */
    public int showType = -1;
    public int articleType;
    public List<String> thumbnailsJson;
    public String title;
    public String articleFrom;
    public String _id;
    public long globalId;
    public long publishTime;
    public boolean hasMoreTopic;
    public ExtraJsonBean extraJsonBean;
    /**
     * Question state: 0 pending review, 2 rejected, 6 finished, others in progress.
     */
    public int status;

    public NewsListBean() {
    }

    public NewsListBean(int showType) {
        this.showType = showType;
    }

    /**
     * Opens the page of bean: a question opens its detail page, any other article its H5 page.
     */
    public void Route(Context context, NewsListBean bean) {
        if (context == null || bean == null) {
            return;
        }
        Intent intent;
        if (bean.articleType == ARTICLE_TYPE_POLITICS) {
            intent = new Intent().setClassName(context, POLITICS_DETAIL_ACTIVITY)
                    .putExtra("globalId", String.valueOf(bean.globalId))
                    .putExtra("status", bean.status);
        } else {
            intent = new Intent(context, WebJSActivity.class)
                    .putExtra("url", Urls.serverMap.get("javascript") + "article/index.html?globalId=" + bean.globalId);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(context, context.getString(Res.getStringID("policy_page_missing")));
        }
    }
}
