package com.android.jsbcmasterapp.specialdetail;

import com.android.jsbcmasterapp.model.NewsListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic (专题): the top bean carries the topic's header and in topicList one section entry (isTitle) per child
 * channel, whose own topicList holds that channel's articles.
 */
public class TopicDetailBean extends NewsListBean {
    public String summary;
    public String shareThumbnail;
    public String href;
    public String articleCover;
    public boolean isTitle;
    /** Whether a section shows its articles. */
    public boolean expanded;
    public List<NewsListBean> topicList;
    /** The section headers of the topic, in order (for a section navigation). */
    public List<TopicDetailBean> titleList = new ArrayList<>();

    public TopicDetailBean() {
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void addTitle(TopicDetailBean title) {
        titleList.add(title);
    }
}
