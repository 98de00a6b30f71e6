/*
 * Binds related-recommendation items into list rows. getCount reads the public recommendArticles
 * list, which callers assign and which may be null to mean an empty list. getView reuses or
 * inflates an item_news_image row and fills its thumbnail, title and source from the bean at that
 * position. It also sets a click listener that logs through CrashTrail and routes to that bean's
 * target.
 */
package com.android.jsbcmasterapp.newsdetail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.base.MyBaseAdapter;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.utils.ItemColorFilterImageView;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.bumptech.glide.Glide;

import java.util.List;

public class RelatedRecommendAdapter extends MyBaseAdapter {
    // 相关推荐
    public List<NewsListBean> recommendArticles;
    /**
     * These hold the views of the most recently bound row only. getView overwrites them on every
     * call, so they carry nothing from one row to the next.
     */
    private ItemColorFilterImageView news_image;
    private TextView news_title, comefrom;

    public RelatedRecommendAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return recommendArticles == null ? 0 : recommendArticles.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated with a null parent, so layout parameters on the XML root are not
            // applied. A recycled convertView skips this step.
            convertView = LayoutInflater.from(context).inflate(Res.getLayoutID("item_news_image"), null);
        }
        news_image = (ItemColorFilterImageView) getView(convertView, Res.getWidgetID("news_image"));
        news_title = (TextView) getView(convertView, Res.getWidgetID("news_title"));
        comefrom = (TextView) getView(convertView, Res.getWidgetID("comefrom"));

        // Glide加载图片
        final NewsListBean recommendArticlesBean = recommendArticles.get(position);
        // Only the first thumbnail is loaded. When there are no thumbnails, a recycled row drops its
        // pending load and shows the default image, as a new row does.
        if (recommendArticlesBean.thumbnailsJson != null && recommendArticlesBean.thumbnailsJson.size() > 0) {
            Glide.with(context).load(recommendArticlesBean.thumbnailsJson.get(0))
                    .error(Res.getMipMapID("img_default")).placeholder(Res.getMipMapID("img_default"))
                    .into(news_image);
        } else {
            Glide.clear(news_image);
            news_image.setImageResource(Res.getMipMapID("img_default"));
        }
        news_title.setText(recommendArticlesBean.title);
        comefrom.setText(recommendArticlesBean.articleFrom);
        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a recycled row routes to the bean it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RelatedRecommendAdapter.class);
                //传子资讯的某一条的信息
                recommendArticlesBean.Route(context, recommendArticlesBean);
            }
        });
        return convertView;
    }
}
