package com.android.jsbcmasterapp.newsdetail.adapter;

import static com.android.jsbcmasterapp.policy.AskPoliticsFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.activity.common.WebJSActivity;
import com.android.jsbcmasterapp.model.NewsListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RelatedRecommendAdapterTest {

    /**
     * Builds a test article; with no thumbs the thumbnail list is empty, which the second test
     * relies on for its row without a photo.
     */
    private static NewsListBean article(long id, int type, String title, String from, String... thumbs) {
        NewsListBean bean = new NewsListBean();
        bean.globalId = id;
        bean.title = title;
        bean.articleFrom = from;
        bean.articleType = type;
        bean.thumbnailsJson = Arrays.asList(thumbs);
        return bean;
    }

    /** Related articles show title and source; a tap opens the article through NewsListBean.Route. */
    @Test
    public void rowsShowAndOpenArticles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelatedRecommendAdapter adapter = new RelatedRecommendAdapter(activity);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        assertEquals(0, adapter.getCount());
        // The list is set through the public field with no notify call, and getCount follows it at
        // once, going from 0 to 2.
        adapter.recommendArticles = Arrays.asList(
                article(41, NewsListBean.ARTICLE_TYPE_POLITICS, "Bus lines change on Monday", "JSBC News", "http://127.1.0.1:1/a41.jpg"),
                article(90102, 1, "Delegates arrive from 40 cities", "Xinhua"));
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(1, null, list);
        assertEquals("Delegates arrive from 40 cities", ((TextView) row.findViewById(Res.getWidgetID("news_title"))).getText().toString());
        assertEquals("Xinhua", ((TextView) row.findViewById(Res.getWidgetID("comefrom"))).getText().toString());
        // Passing the row back as the convertView must return that same view, now bound to article
        // 41.
        View recycled = adapter.getView(0, row, list);
        assertSame(row, recycled);
        assertEquals("Bus lines change on Monday", ((TextView) row.findViewById(Res.getWidgetID("news_title"))).getText().toString());

        // The row now holds article 41, a politics article, so the tap opens the politics detail
        // screen with the article's id as a string extra.
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsListBean.POLITICS_DETAIL_ACTIVITY, started.getComponent().getClassName());
        assertEquals("41", started.getStringExtra("globalId"));

        // an ordinary article opens its page of the H5 server, which the stand-in serves
        adapter.getView(1, null, list).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebJSActivity.class.getName(), started.getComponent().getClassName());
        int port = StandIn.start(0).getAddress().getPort();
        try {
            String url = started.getStringExtra("url").replace(":18080/", ":" + port + "/");
            assertTrue(url, url.endsWith("/h5/article/index.html?globalId=90102"));
            try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
                // The \A delimiter reads the whole response as one token, which must contain the
                // article title as its heading.
                assertTrue(page.useDelimiter("\\A").next().contains("<h1>Delegates arrive from 40 cities</h1>"));
            }
        } finally {
            StandIn.stop();
        }
    }

    /** A recycled row whose article has no thumbnail no longer shows the photo of the row's previous article. */
    @Test
    public void recycledRowWithoutThumbnailDropsOldPhoto() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RelatedRecommendAdapter adapter = new RelatedRecommendAdapter(activity);
            adapter.recommendArticles = Arrays.asList(
                    article(1, 1, "Bridge reopens", "JSBC News", "http://" + StandIn.HOST + ":" + port + "/qiniu/files/q1001-1.jpg"),
                    article(2, 1, "Rain expected", "Xinhua"));
            ListView list = new ListView(activity);
            View row = adapter.getView(0, null, list);
            ImageView image = (ImageView) row.findViewById(Res.getWidgetID("news_image"));
            await(() -> !(image.getDrawable() instanceof BitmapDrawable)); // the photo fades in over the default
            adapter.getView(1, row, list);
            // After the same row is rebound to the article without thumbnails, the drawable must
            // be a BitmapDrawable again, so the photo loaded for article 1 is gone.
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
        } finally {
            StandIn.stop();
        }
    }
}
