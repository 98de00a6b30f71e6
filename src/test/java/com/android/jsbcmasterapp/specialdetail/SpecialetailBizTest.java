/*
 * Checks that SpecialetailBiz.topicDetail turns a topic served by the StandIn HTTP server into a
 * TopicDetailBean tree, and that an unknown id reports failure. The test points ApiRequest at the
 * server's base URL. The load helper then calls topicDetail and pumps the Robolectric main looper
 * until the callback fills the shared result array. The @After hook stops the server so a later
 * test can start its own.
 */
package com.android.jsbcmasterapp.specialdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.utils.AppSettingConfig;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SpecialetailBizTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    /**
     * Callback output shared with load: slot 0 holds the code and slot 1 the bean. Slot 0 doubles
     * as the done flag, so the callback writes it last.
     */
    private final Object[] result = new Object[2];

    private void load(Application app, String id) throws Exception {
        // Only the code is cleared, which is enough for a second load to wait afresh; the callback
        // overwrites the bean slot every time.
        result[0] = null;
        SpecialetailBiz.getInstance().topicDetail(app, id, (code, msg, bean) -> {
            result[1] = bean;
            result[0] = code;
        });
        // Polls at most 200 times with 50 ms sleeps, about 10 s in all; if no callback comes the
        // loop just ends and the asserts fail on a null code.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            // Runs any tasks posted to the main thread, so a callback delivered there can fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A topic of the stand-in: header, one section per child channel with articles, at most 5 and a "more" marker. */
    @Test
    public void topicFromStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = StandIn.start(0).getAddress().getPort();
        ApiRequest.getInstace().init(app, "http://" + StandIn.HOST + ":" + port + "/api/");
        // The showType values asserted below are computed while this global holds 1.
        AppSettingConfig.imagePos = 1;
        load(app, "t1");
        assertEquals(0, result[0]);
        TopicDetailBean topic = (TopicDetailBean) result[1];
        assertEquals("Yangtze River Delta Forum 2026", topic.title);
        assertEquals("Reports and interviews from the regional forum.", topic.summary);
        assertTrue(topic.articleCover.endsWith("/files/topic-t1-cover.jpg"));
        assertEquals(2, topic.topicList.size()); // the channel without articles has no section
        assertEquals(2, topic.titleList.size());

        TopicDetailBean opening = (TopicDetailBean) topic.topicList.get(0);
        assertTrue(opening.isTitle && opening.expanded);
        assertEquals("Opening day", opening.title);
        assertEquals(901, opening.globalId);
        List<NewsListBean> news = opening.topicList;
        assertEquals(6, news.size());
        assertEquals("Forum opens in Nanjing", news.get(0).title);
        assertEquals(11, news.get(0).showType);    // one picture, text left
        assertEquals(0, news.get(1).showType);     // no picture
        assertEquals(80, news.get(2).showType);    // several pictures
        // The flag sits on the fifth article, index 4, just before the marker at index 5.
        assertTrue(news.get(4).hasMoreTopic);
        assertEquals(90001, news.get(5).showType); // "more"
        // The marker carries the topic id and the section's title rather than an article's.
        assertEquals("t1", news.get(5)._id);
        assertEquals("Opening day", news.get(5).title);

        List<NewsListBean> interviews = ((TopicDetailBean) topic.topicList.get(1)).topicList;
        // Two entries and no hasMoreTopic on the last: a section under the cap of five gets no
        // such flag.
        assertEquals(2, interviews.size());
        assertFalse(interviews.get(1).hasMoreTopic);

        // An unknown id comes back through the same callback as code -1 with a null bean.
        load(app, "no-such-topic");
        assertEquals(-1, result[0]);
        assertNull(result[1]);
    }
}
